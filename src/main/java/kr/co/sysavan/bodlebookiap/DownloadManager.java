/*
 * Runs content downloads: items wait in a FIFO queue, enqueue checks the storage permission, and
 * resume starts a thread that streams one file to disk. The volatile ready flag, set through
 * LifecycleManager, gates the copy loop. When a copy ends with ready still set, the item is posted
 * on EventBus so that DownloadListener can store it and pull the next queued item.
 */
package kr.co.sysavan.bodlebookiap;

import android.Manifest;
import android.content.pm.PackageManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import kr.co.sysavan.bodlebookiap.content.ContentItem;
import kr.co.sysavan.bodlebookiap.content.DownloadStorage;
import kr.co.sysavan.sspatcher.PatcherLog;
import kr.co.sysavan.sspatcher.storage.ExternalStorage;

/**
 * Downloads queued content one item at a time, on a worker thread, from AppConfig.contentUrl into the
 * patcher's folder. A finished item is posted on EventBus, where DownloadListener takes it.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * The queue is read and written only inside methods synchronized on this object, because both
     * download threads and the main thread reach it.
     */
    private final LinkedList<ContentItem> queue = new LinkedList<>();
    private ContentItem current;
    /**
     * ready starts false, so no bytes are copied until setReady(true) is called.
     */
    private volatile boolean ready = false;

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized ContentItem getCurrent() {
        return current;
    }

    public synchronized boolean hasPending() {
        return !queue.isEmpty();
    }

    public synchronized ContentItem next() {
        return queue.poll();
    }

    public synchronized void add(ContentItem item) {
        queue.add(item);
    }

    /**
     * While not ready, a running download stops and no next one starts.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void saveItem(ContentItem item) {
        DownloadStorage.save(AppUtils.getContext(), item);
    }

    /**
     * Starts the item, or asks for the storage permission that it needs first.
     */
    public boolean enqueue(ContentItem item) {
        if (AppUtils.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The item is neither started nor queued. It travels only inside the posted
            // PermissionRequest.
            EventBus.getDefault().post(new MainActivity.PermissionRequest(item));
            return false;
        }
        resume(item);
        return true;
    }

    public synchronized void resume(ContentItem item) {
        current = item;
        // Each call starts its own thread whether or not another one is running, and current
        // tracks only the newest item.
        new Thread(() -> download(item)).start();
    }

    private void download(ContentItem item) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.contentUrl + item.path).openConnection();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(ExternalStorage.getInstance().getFolder(), item.path))) {
                byte[] buffer = new byte[8192];
                int n;
                // ready is checked before every read, so clearing it stops the copy before the
                // next chunk. Because the output file is opened before the loop, a stopped or
                // never-started copy leaves a partial or empty file behind.
                while (ready && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // A copy stopped by ready counts as not downloaded. On IOException the flag keeps its
            // earlier value.
            item.downloaded = ready;
        } catch (IOException e) {
            PatcherLog.error("DownloadManager", item.path, e);
        }
        synchronized (this) {
            // current is cleared only if no later resume has replaced it in the meantime.
            if (current == item) {
                current = null;
            }
        }
        if (item.downloaded) {
            EventBus.getDefault().post(item);
        }
    }
}
