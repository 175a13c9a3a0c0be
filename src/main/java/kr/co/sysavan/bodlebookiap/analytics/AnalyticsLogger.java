/*
 * A singleton that maps app events onto EventLogger. Each named method logs one fixed event name
 * with a single parameter, the item or the tab, while logEvent passes any name straight through.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import kr.co.sysavan.sspatcher.EventLogger;

/**
 * Writes each analytics event through sspatcher's EventLogger.
 */
public class AnalyticsLogger {

    private static AnalyticsLogger instance;

    public static AnalyticsLogger getInstance() {
        if (instance == null) {
            instance = new AnalyticsLogger();
        }
        return instance;
    }

    /**
     * The recommend, kidslock and go_store names match RecommendManager.RecommendEvent values in
     * lower case; for example, RECOMMEND_SHOW corresponds to recommend_show.
     */
    public void logRecommendShow(String item) {
        EventLogger.getInstance().log("recommend_show", "item", item);
    }

    public void logRecommendClick(String item) {
        EventLogger.getInstance().log("recommend_click", "item", item);
    }

    public void logRecommendCancel(String item) {
        EventLogger.getInstance().log("recommend_cancel", "item", item);
    }

    public void logKidsLockShow(String item) {
        EventLogger.getInstance().log("kidslock_show", "item", item);
    }

    public void logKidsLockSuccess(String item) {
        EventLogger.getInstance().log("kidslock_success", "item", item);
    }

    public void logKidsLockFail(String item) {
        EventLogger.getInstance().log("kidslock_fail", "item", item);
    }

    public void logGoStore(String item) {
        EventLogger.getInstance().log("go_store", "item", item);
    }

    public void logScrollToTop(String tab) {
        EventLogger.getInstance().log("scroll_to_top", "tab", tab);
    }

    public void logEvent(String event) {
        EventLogger.getInstance().logEvent(event);
    }

    public void logMenuToggle() {
        EventLogger.getInstance().logEvent("menu_toggle");
    }
}
