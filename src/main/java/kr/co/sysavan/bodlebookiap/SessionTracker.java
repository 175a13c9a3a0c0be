/*
 * Logs session boundaries by flipping a flag, so successive calls alternate session_start and
 * session_stop. One missed or extra call swaps the two from then on.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;

public class SessionTracker {

    /** Set to leave the next menu toggle unlogged. */
    public static boolean skipNext = false;
    private static boolean started = false;

    /**
     * Called on each resume and pause: logs the session's start or stop.
     */
    public static void track() {
        started = !started;
        AnalyticsLogger.getInstance().logEvent(started ? "session_start" : "session_stop");
    }
}
