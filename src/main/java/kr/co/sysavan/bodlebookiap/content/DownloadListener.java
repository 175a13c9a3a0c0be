/*
 * Handles each item that DownloadManager posts on the main thread: it stores the item's flag, then
 * starts the next queued item only when nothing is running.
 */
package kr.co.sysavan.bodlebookiap.content;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import kr.co.sysavan.bodlebookiap.DownloadManager;

/**
 * Takes each finished download: saves it as done and starts the next one.
 */
public class DownloadListener {

    private static DownloadListener instance;

    public static DownloadListener getInstance() {
        if (instance == null) {
            instance = new DownloadListener();
        }
        return instance;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloaded(ContentItem item) {
        DownloadManager manager = DownloadManager.getInstance();
        manager.saveItem(item);
        if (manager.getCurrent() == null && manager.hasPending()) {
            // Only completed copies are posted, so a failed or stopped download does not start the
            // next one. next removes the item first, so if enqueue lacks the permission, that item
            // leaves the queue.
            manager.enqueue(manager.next());
        }
    }
}
