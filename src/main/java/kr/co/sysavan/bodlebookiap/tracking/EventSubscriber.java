/*
 * A single shared subscriber that, once registered on an event bus, writes each TabSelectedEvent
 * as a tab_selected log entry with the tab in text form. The instance is created on the first
 * getInstance call.
 */
package kr.co.sysavan.bodlebookiap.tracking;

import org.greenrobot.eventbus.Subscribe;

import kr.co.sysavan.bodlebookiap.ScrollToTopController;
import kr.co.sysavan.sspatcher.EventLogger;

/**
 * Logs each tab selection.
 */
public class EventSubscriber {

    private static EventSubscriber instance;

    public static EventSubscriber getInstance() {
        if (instance == null) {
            instance = new EventSubscriber();
        }
        return instance;
    }

    @Subscribe
    public void onEvent(ScrollToTopController.TabSelectedEvent event) {
        EventLogger.getInstance().log("tab_selected", "tab", String.valueOf(event.tab));
    }
}
