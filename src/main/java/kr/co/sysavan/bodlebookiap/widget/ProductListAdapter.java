/*
 * Shows store items as one text row each and passes the list's scrolling on to registered
 * listeners. Ownership is read from UserData at bind time and not stored, so callers call refresh
 * after ownership changes. setItems swaps the whole list. Rows are plain TextViews built in code,
 * with no layout file.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.UserData;
import kr.co.sysavan.bodlebookiap.store.StoreItem;

/**
 * The list's rows: each item's title, with a mark when it is owned.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.Holder> {

    public interface ScrollListener {
        /** offset: the first visible row. */
        void onScrolled(int offset, int delta);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    private List<StoreItem> items = new ArrayList<>();
    private final List<ScrollListener> scrollListeners = new ArrayList<>();

    /**
     * Keeps the caller's list object rather than a copy.
     */
    public void setItems(List<StoreItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // One scroll listener is added per attach. It reads scrollListeners on every scroll, so
        // listeners added later are called too. The layout manager must be a LinearLayoutManager.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // NO_POSITION, which is -1, comes back when no row is visible.
                int offset = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
                for (ScrollListener listener : scrollListeners) {
                    listener.onScrolled(offset, dy);
                }
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setTextSize(24);
        // The minimum height is 100 dp turned into pixels, e.g. 200 px at density 2. The padding
        // of 32 is in raw pixels, and the text size of 24 is in sp.
        view.setMinHeight((int) (100 * parent.getResources().getDisplayMetrics().density));
        view.setPadding(32, 0, 32, 0);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        StoreItem item = items.get(position);
        TextView view = (TextView) holder.itemView;
        boolean owned = UserData.getInstance().isOwned(item);
        // Owned rows append a middle dot and the owned string to the title.
        view.setText(owned ? item.title + " · " + view.getContext().getString(R.string.owned) : item.title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
