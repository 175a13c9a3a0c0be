/*
 * Holds app-wide settings as mutable static fields that other classes read directly, and derives
 * the notice page address from the content server's base URL.
 */
package kr.co.sysavan.bodlebookiap;

import java.util.Locale;

import kr.co.sysavan.ssiap.IapManager;

public class AppConfig {

    public enum AppMode { BookMode, SongMode }

    public static String language = Locale.getDefault().getLanguage();
    public static boolean skipBilling = false;
    public static String storeId = "ssbooks.com_bodlebookiaptale.kr_android_googlemarket";
    public static AppMode mode = AppMode.BookMode;
    public static IapManager.StoreType store = IapManager.StoreType.GoogleStoreV3;
    public static double minVersion = 1.0;
    /**
     * The content server's base URL: an item's content lies at its path under it. It points at this machine.
     */
    public static String contentUrl = "http://localhost:8080/";

    /**
     * The parents' notice page.
     */
    public static String getUrl() {
        // This is plain concatenation, so contentUrl must end with a slash. DownloadManager builds
        // item URLs from it the same way.
        return contentUrl + "notice.html";
    }
}
