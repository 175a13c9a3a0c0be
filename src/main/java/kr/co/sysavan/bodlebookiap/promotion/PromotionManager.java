/*
 * refresh chooses the first cached promotion that covers today and was not given yet, and
 * showPopup gives it. Giving writes promotion_<id> in the shared prefs and posts an
 * ItemPurchasedEvent for the item. getInstance re-initializes prefs with the Application on every
 * call.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.sysavan.bodlebookiap.AppUtils;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.UserData;
import kr.co.sysavan.bodlebookiap.prefs.PrefsStorage;
import kr.co.sysavan.bodlebookiap.store.StoreItemEvents;
import kr.co.sysavan.sspatcher.PatcherManager;

/**
 * Picks the promotion running today whose gift was not given yet, and gives it through its popup.
 */
public class PromotionManager {

    private static PromotionManager instance;

    private final PrefsStorage prefs = new PrefsStorage();
    private Promotion promotion;

    public static PromotionManager getInstance(Application application) {
        if (instance == null) {
            instance = new PromotionManager();
        }
        instance.prefs.init(application);
        return instance;
    }

    /**
     * Promotions come from the promotion server: only with a network.
     */
    public static boolean isEnabled(Context context) {
        // The state is read through AppUtils, so AppUtils.setContext must have run. Airplane mode
        // or no connection disables promotions.
        PatcherManager.NetworkState state = AppUtils.getNetworkState();
        return state == PatcherManager.NetworkState.Wifi || state == PatcherManager.NetworkState.Mobile;
    }

    public void refresh() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        promotion = null;
        for (Promotion p : PromotionCache.getInstance().promotions) {
            // Both bounds are inclusive and compared as strings, which follows day order because
            // yyyy-MM-dd is fixed width with zero padding. today uses the device's local time
            // zone.
            if (p.start.compareTo(today) <= 0 && today.compareTo(p.end) <= 0 && prefs.getInt("promotion_" + p.id, 0) == 0) {
                promotion = p;
                break;
            }
        }
    }

    public boolean isEmpty() {
        // This checks the whole cache, so it can be false while getPromotion returns null, when
        // every cached promotion is out of range or already given.
        return PromotionCache.getInstance().promotions.isEmpty();
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void showPopup(Activity activity, Promotion promotion, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(promotion.message)
                .setPositiveButton(R.string.gift_receive, (dialog, which) -> {
                    // The given mark is written before the event is posted. refresh must run again
                    // for getPromotion to move past this promotion.
                    prefs.putInt("promotion_" + promotion.id, 1);
                    EventBus.getDefault().post(new StoreItemEvents.ItemPurchasedEvent(UserData.getInstance().findItem(promotion.itemId)));
                })
                .setOnDismissListener(listener)
                .show();
    }
}
