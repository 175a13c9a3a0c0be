/*
 * Built from a StoreItem: path is always the package name plus .zip, and downloaded starts false
 * until a download or DownloadStorage.restore sets it.
 */
package kr.co.sysavan.bodlebookiap.content;

import kr.co.sysavan.bodlebookiap.store.StoreItem;

/**
 * An owned item's content: its file at path under the content server's URL and in the patcher's folder.
 */
public class ContentItem {

    public final int itemId;
    public final String path;
    public boolean downloaded = false;

    public ContentItem(StoreItem item) {
        this.itemId = item.id;
        this.path = item.packageName + ".zip";
    }
}
