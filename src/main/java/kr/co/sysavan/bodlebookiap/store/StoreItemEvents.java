/*
 * Turns store purchases into ownership. StoreItemListener maps a reported product id to an item
 * and hands an ItemPurchasedEvent to the shared StoreItemEvents on the UI thread. onEvent, which
 * is also an event-bus subscriber, marks the item and each bundled item owned, queues downloads
 * for the new ones and flags the library for refresh.
 */
package kr.co.sysavan.bodlebookiap.store;

import android.app.Activity;

import org.greenrobot.eventbus.Subscribe;

import kr.co.sysavan.bodlebookiap.AppFlags;
import kr.co.sysavan.bodlebookiap.DownloadManager;
import kr.co.sysavan.bodlebookiap.UserData;
import kr.co.sysavan.bodlebookiap.content.ContentItem;
import kr.co.sysavan.ssiap.IapManager;

public class StoreItemEvents {

    public static class ItemPurchasedEvent {
        public final StoreItem item;

        public ItemPurchasedEvent(StoreItem item) {
            this.item = item;
        }
    }

    /**
     * Turns a product id that the store reports bought into an ItemPurchasedEvent, on the UI thread.
     */
    public static class StoreItemListener implements IapManager.PurchaseListener {
        private final Activity activity;
        private final StoreItemEvents events;

        public StoreItemListener(Activity activity, StoreItemEvents events) {
            this.activity = activity;
            this.events = events;
        }

        @Override
        public void onPurchased(String productId) {
            StoreItem item = UserData.getInstance().findItem(productId);
            // Unknown product ids are dropped without an event.
            if (item != null) {
                // The event goes straight to onEvent, not through the event bus.
                activity.runOnUiThread(() -> events.onEvent(new ItemPurchasedEvent(item)));
            }
        }
    }

    private static StoreItemEvents instance;

    public static StoreItemEvents getInstance() {
        if (instance == null) {
            instance = new StoreItemEvents();
        }
        return instance;
    }

    /**
     * The item and its bundle become owned; the content of each new one is queued for download.
     */
    @Subscribe
    public void onEvent(ItemPurchasedEvent event) {
        own(event.item);
        // bundleIds must not be null. An item that lists itself is skipped here, because own
        // ignores items that are already owned.
        for (int id : event.item.bundleIds) {
            own(UserData.getInstance().getItemById(id));
        }
        // Set even when nothing new was owned.
        AppFlags.refreshLibrary = true;
    }

    private void own(StoreItem item) {
        // Checking first keeps a purchase that is reported again from queuing the same download
        // twice.
        if (!UserData.getInstance().isOwned(item)) {
            UserData.getInstance().setOwned(item);
            DownloadManager.getInstance().add(new ContentItem(item));
        }
    }
}
