/*
 * Rebuilds the product list for a chosen tab: start records the tab in PurchaseState, filters
 * UserData's catalog into the adapter and then calls the scroll listener. The constructor
 * subscribes to EventBus, so a posted TabSelectedEvent, such as GiftDialog's, switches the tab
 * from anywhere.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.bodlebookiap.widget.ProductListAdapter;

/**
 * Switches the list between its tabs: 0 the owned items, 2 all items.
 */
public class ScrollToTopController {

    public static class TabSelectedEvent {
        public final Activity activity;
        public final int tab;

        public TabSelectedEvent(Activity activity, int tab) {
            this.activity = activity;
            this.tab = tab;
        }
    }

    private final ProductListAdapter adapter;
    private final View.OnClickListener scrollToTop;

    public ScrollToTopController(ProductListAdapter adapter, Activity activity, View.OnClickListener scrollToTop) {
        this.adapter = adapter;
        this.scrollToTop = scrollToTop;
        EventBus.getDefault().register(this);
    }

    public void start(Context context, int tab, boolean animate) {
        PurchaseState.getInstance().setState(tab);
        List<StoreItem> rows = new ArrayList<>();
        for (StoreItem item : UserData.getInstance().items) {
            // Tab 0 keeps owned items only, and any other tab keeps all of them. For example, four
            // items with one owned give one row on tab 0 and four rows on tab 2.
            if (tab != 0 || UserData.getInstance().isOwned(item)) {
                rows.add(item);
            }
        }
        adapter.setItems(rows);
        // The listener is called with a null View, so it must not use its argument.
        scrollToTop.onClick(null);
    }

    @Subscribe
    public void onEvent(TabSelectedEvent event) {
        start(event.activity, event.tab, false);
    }
}
