/*
 * A singleton that refresh fills by parsing the cached promotions file from the patcher's folder,
 * which PromotionManager then filters by date.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.sspatcher.PatcherLog;
import kr.co.sysavan.sspatcher.storage.ExternalStorage;

/**
 * The promotions that the promotion server sent, read from promotions.json in the patcher's folder:
 * [{"id", "item", "message", "start", "end"}].
 */
public class PromotionCache {

    private static PromotionCache instance;

    public final List<Promotion> promotions = new ArrayList<>();

    public static PromotionCache getInstance() {
        if (instance == null) {
            instance = new PromotionCache();
        }
        return instance;
    }

    public void refresh() {
        // The list is cleared first, so a missing file leaves it empty rather than holding the
        // previous contents.
        promotions.clear();
        File file = new File(ExternalStorage.getInstance().getFolder(), "promotions.json");
        if (!file.exists()) {
            return;
        }
        try {
            // The file is decoded as UTF-8, and its top level must be a JSON array.
            JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                Promotion promotion = new Promotion();
                promotion.id = json.getInt("id");
                promotion.itemId = json.getInt("item");
                promotion.message = json.getString("message");
                promotion.start = json.getString("start");
                promotion.end = json.getString("end");
                // Entries are added as they parse, so a bad entry keeps the earlier ones but drops
                // itself and all after it. The error is only logged.
                promotions.add(promotion);
            }
        } catch (IOException | JSONException e) {
            PatcherLog.error("PromotionCache", "promotions.json", e);
        }
    }
}
