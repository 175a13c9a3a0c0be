/*
 * Parses the catalog and gift ids from assets, then derives from stored counters which items are
 * owned, which daily gifts are handed out or claimed, and whether a review is due. initStore must
 * run first, after AppUtils.setContext, because it initializes prefs and fills giftIds, which
 * reload needs. Claiming a gift posts an ItemPurchasedEvent so that other code learns of the new
 * ownership.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.content.ContentItem;
import kr.co.sysavan.bodlebookiap.gift.GiftItem;
import kr.co.sysavan.bodlebookiap.prefs.PrefsStorage;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.bodlebookiap.store.StoreItemEvents;

/**
 * The store's catalog (assets/store.json) and what the user owns and has claimed, kept in PrefsStorage.
 */
public class UserData {

    public static class GiftStatus {
        /** Gifts still to come, one a day. */
        public int remaining;
    }

    private static UserData instance;

    public final List<StoreItem> items = new ArrayList<>();
    /** The gifts handed out so far: one more each day since the first launch. */
    public final List<GiftItem> gifts = new ArrayList<>();
    public final GiftStatus giftStatus = new GiftStatus();
    /**
     * Gift item ids in their store.json order. The i-th id is handed out on the i-th day.
     */
    private final List<Integer> giftIds = new ArrayList<>();
    private final PrefsStorage prefs = new PrefsStorage();

    public static UserData getInstance() {
        if (instance == null) {
            instance = new UserData();
        }
        return instance;
    }

    public void initStore() {
        Context context = AppUtils.getContext();
        prefs.init(context);
        items.clear();
        giftIds.clear();
        try (InputStream in = context.getAssets().open("store.json")) {
            // Expects items with id, product, package, title and a bundle id array, plus a gifts
            // id array. A missing field or an unreadable asset becomes an IllegalStateException.
            JSONObject root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray list = root.getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                StoreItem item = new StoreItem();
                item.id = json.getInt("id");
                item.productId = json.getString("product");
                item.packageName = json.getString("package");
                item.title = json.getString("title");
                JSONArray bundle = json.getJSONArray("bundle");
                item.bundleIds = new int[bundle.length()];
                for (int j = 0; j < bundle.length(); j++) {
                    item.bundleIds[j] = bundle.getInt(j);
                }
                items.add(item);
            }
            JSONArray giftList = root.getJSONArray("gifts");
            for (int i = 0; i < giftList.length(); i++) {
                giftIds.add(giftList.getInt(i));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("store.json", e);
        }
        reload();
    }

    /**
     * Counts this launch.
     */
    public void load() {
        prefs.putInt("launches", prefs.getInt("launches", 0) + 1);
        reload();
    }

    public void reload() {
        // This is the day number since the Unix epoch in UTC, so days turn over at UTC midnight,
        // not at local midnight.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        int firstDay = prefs.getInt("first_day", today);
        // The first call stores today as first_day, and later calls keep that value.
        prefs.putInt("first_day", firstDay);
        // For example, first_day 100, today 102 and five gift ids give three handed gifts and two
        // remaining. The cap keeps handed at the list size after the last day.
        int handed = Math.min(giftIds.size(), today - firstDay + 1);
        int claimed = prefs.getInt("gifts_claimed", 0);
        gifts.clear();
        for (int i = 0; i < handed; i++) {
            // Gifts are claimed in order, so one counter marks the first claimed many gifts as
            // claimed.
            gifts.add(new GiftItem(giftIds.get(i), i < claimed));
        }
        giftStatus.remaining = giftIds.size() - handed;
    }

    /**
     * A linear search of the catalog, returning null when no item has this id.
     */
    public StoreItem findItem(int id) {
        for (StoreItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The same search by store product id, returning null when nothing matches.
     */
    public StoreItem findItem(String productId) {
        for (StoreItem item : items) {
            if (item.productId.equals(productId)) {
                return item;
            }
        }
        return null;
    }

    public StoreItem getItemById(int id) {
        return findItem(id);
    }

    public boolean isOwned(StoreItem item) {
        // Ownership is stored per item id as owned_<id> set to 1. An absent key means the item is
        // not owned.
        return prefs.getInt("owned_" + item.id, 0) == 1;
    }

    public void setOwned(StoreItem item) {
        prefs.putInt("owned_" + item.id, 1);
    }

    /**
     * Claims the first unclaimed gift: its item becomes owned.
     */
    public void markGiftClaimed() {
        int claimed = prefs.getInt("gifts_claimed", 0);
        // Only a handed-out gift can be claimed. With all of them claimed, this does nothing and
        // posts nothing.
        if (claimed < gifts.size()) {
            prefs.putInt("gifts_claimed", claimed + 1);
            // reload rebuilds gifts before the event is posted, so listeners see the new flags.
            // The posted item is the gift at index claimed, the one just claimed.
            reload();
            EventBus.getDefault().post(new StoreItemEvents.ItemPurchasedEvent(findItem(gifts.get(claimed).itemId)));
        }
    }

    /**
     * Due from the fifth launch on, until shown.
     */
    public boolean isReviewDue() {
        return prefs.getInt("launches", 0) >= 5 && prefs.getInt("review_shown", 0) == 0;
    }

    public void markReviewShown() {
        prefs.putInt("review_shown", 1);
    }

    public List<ContentItem> getDownloadList() {
        List<ContentItem> list = new ArrayList<>();
        for (StoreItem item : items) {
            if (isOwned(item)) {
                // One ContentItem is built per owned item, with downloaded false until
                // DownloadStorage.restore reads the stored flags.
                list.add(new ContentItem(item));
            }
        }
        return list;
    }
}
