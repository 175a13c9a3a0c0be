/*
 * Persists each content item's downloaded flag under downloaded_<itemId> as 1 or 0, and copies
 * stored flags back onto a list of items. Each call opens a fresh PrefsStorage.
 */
package kr.co.sysavan.bodlebookiap.content;

import android.content.Context;

import java.util.List;

import kr.co.sysavan.bodlebookiap.prefs.PrefsStorage;

/**
 * Keeps which content is downloaded.
 */
public class DownloadStorage {

    private static PrefsStorage prefs(Context context) {
        PrefsStorage prefs = new PrefsStorage();
        prefs.init(context);
        return prefs;
    }

    public static void save(Context context, ContentItem item) {
        prefs(context).putInt("downloaded_" + item.itemId, item.downloaded ? 1 : 0);
    }

    public static void restore(Context context, List<ContentItem> items) {
        PrefsStorage prefs = prefs(context);
        for (ContentItem item : items) {
            // An item with no stored key gets false, overwriting whatever flag it held.
            item.downloaded = prefs.getInt("downloaded_" + item.itemId, 0) == 1;
        }
    }
}
