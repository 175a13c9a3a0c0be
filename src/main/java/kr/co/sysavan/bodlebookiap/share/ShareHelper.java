/*
 * Checks the data of the intent that opened an activity for a successful song share or a gift
 * link, and lets each link count once. The host and query tests run first, and firstUse runs only
 * when they pass, since it records the link as a side effect.
 */
package kr.co.sysavan.bodlebookiap.share;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import kr.co.sysavan.bodlebookiap.prefs.PrefsStorage;

/**
 * Reads the link that opened the app: <scheme>://sharesong?result=success when a song share came back
 * successful, <scheme>://kakaogift for a KakaoTalk gift. Each link counts once: prefs remember it.
 */
public class ShareHelper {

    public static boolean canShareSong(Context context) {
        // The context must be an Activity, since it is cast to read its intent.
        Uri data = ((Activity) context).getIntent().getData();
        return data != null && "sharesong".equals(data.getHost()) && "success".equals(data.getQueryParameter("result"))
                && firstUse(context, "sharesong_link", data);
    }

    public static boolean hasPendingGift(Context context) {
        Uri data = ((Activity) context).getIntent().getData();
        return data != null && "kakaogift".equals(data.getHost()) && firstUse(context, "kakaogift_link", data);
    }

    private static boolean firstUse(Context context, String key, Uri link) {
        PrefsStorage prefs = new PrefsStorage();
        prefs.init(context);
        // A second call with the same link returns false, so callers must act on the first true.
        // One int per key means only a repeat of the latest link is refused.
        if (prefs.getInt(key, 0) == link.hashCode()) {
            return false;
        }
        prefs.putInt(key, link.hashCode());
        return true;
    }
}
