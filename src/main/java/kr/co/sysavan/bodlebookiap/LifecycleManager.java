/*
 * Ties downloads to the activity lifecycle: resume lets DownloadManager copy, exit stops it, and
 * pause or exit store the running item's flag. register must come before pause or exit, since the
 * stored activity is the Context used for saving.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;

import kr.co.sysavan.bodlebookiap.content.ContentItem;
import kr.co.sysavan.bodlebookiap.content.DownloadStorage;

public class LifecycleManager {

    private static LifecycleManager instance;

    private Activity activity;

    public static LifecycleManager getInstance() {
        if (instance == null) {
            instance = new LifecycleManager();
        }
        return instance;
    }

    public void register(Activity activity) {
        this.activity = activity;
    }

    /**
     * Saves the current download; it goes on in the background.
     */
    public void pause() {
        ContentItem item = DownloadManager.getInstance().getCurrent();
        if (item != null) {
            DownloadStorage.save(activity, item);
        }
    }

    public void resume() {
        DownloadManager.getInstance().setReady(true);
    }

    /**
     * Stops the download and saves it.
     */
    public void exit() {
        DownloadManager.getInstance().setReady(false);
        // The flag is saved as it stands right now, while the download thread may still be winding
        // down, so a stopped item is stored as not downloaded.
        pause();
    }
}
