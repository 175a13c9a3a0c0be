/*
 * Logs an impression that names the activity's class by its simple name, without the package.
 */
package kr.co.sysavan.bodlebookiap.tracking;

import android.app.Activity;

import kr.co.sysavan.sspatcher.EventLogger;

public class ImpressionTracker {

    public static void track(Activity activity) {
        EventLogger.getInstance().log("impression", "screen", activity.getClass().getSimpleName());
    }
}
