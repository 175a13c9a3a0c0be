// Stand-in for the maker's ssiap billing SDK (Google Play billing can't be had here). It answers unpaid: the
// store holds no purchases, unless a test's own call adds ids to getPurchasedIds(); a restore without a
// network fails.
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class IapManager {

    public enum RestoreResult { SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM, FAIL }

    public enum StoreType { GoogleStoreV3 }

    public interface RestoreListener {
        boolean onResult(RestoreResult result);
    }

    public interface PurchaseListener {
        void onPurchased(String productId);
    }

    public static class Progress {
        public static String message;
    }

    private static IapManager instance;

    private Activity activity;
    private PurchaseListener purchaseListener;
    private boolean restored = false;
    private final Set<String> purchasedIds = new LinkedHashSet<>();

    public static IapManager getInstance() {
        if (instance == null) {
            instance = new IapManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void setPurchaseListener(PurchaseListener listener) {
        this.purchaseListener = listener;
    }

    public boolean isRestored() {
        return restored;
    }

    public void completeRestore() {
        restored = true;
    }

    public Set<String> getPurchasedIds() {
        return purchasedIds;
    }

    public void restore(RestoreListener listener) {
        AlertDialog progress = new AlertDialog.Builder(activity).setMessage(Progress.message).setCancelable(false).show();
        new Handler(Looper.getMainLooper()).post(() -> {
            progress.dismiss();
            NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                listener.onResult(RestoreResult.FAIL);
                return;
            }
            listener.onResult(purchasedIds.isEmpty() ? RestoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM : RestoreResult.SUCCESS);
            for (String id : purchasedIds) {
                purchaseListener.onPurchased(id);
            }
        });
    }

    public void showMessage(String message, Runnable onClosed) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> onClosed.run())
                .show();
    }
}
