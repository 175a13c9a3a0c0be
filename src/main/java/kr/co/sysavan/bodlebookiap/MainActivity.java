/*
 * Runs the app's main screen: the product list with its scroll-to-top button, an option menu with
 * restore, parents and coupon buttons, and a series of startup dialogs and popups shown one at a
 * time. Startup checks in onCreate add Runnables to pendingActions. runNextAction removes and runs
 * the head of that queue only while dialogShowing is false, and each dialog's close path clears
 * the flag and calls runNextAction again, so the dialogs form a chain in queue order. onResume
 * makes the call that starts the chain. startupState picks the first tab given to
 * ScrollToTopController, and EventBus events and deep links in onNewIntent later switch tabs or
 * open a package preview.
 */
package kr.co.sysavan.bodlebookiap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import kr.co.sysavan.BalloonManager;
import kr.co.sysavan.view.CenteredImageContainer;
import kr.co.sysavan.bodlebookiap.locale.LocaleHelper;
import kr.co.sysavan.bodlebookiap.content.ContentItem;
import kr.co.sysavan.bodlebookiap.content.DownloadListener;
import kr.co.sysavan.bodlebookiap.content.DownloadStorage;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.gift.GiftDialog;
import kr.co.sysavan.bodlebookiap.gift.GiftItem;
import kr.co.sysavan.bodlebookiap.tracking.EventSubscriber;
import kr.co.sysavan.bodlebookiap.tracking.ImpressionTracker;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager;
import kr.co.sysavan.bodlebookiap.share.ShareHelper;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.bodlebookiap.store.StoreItemEvents;
import kr.co.sysavan.bodlebookiap.prefs.PrefsStorage;
import kr.co.sysavan.bodlebookiap.promotion.Promotion;
import kr.co.sysavan.bodlebookiap.promotion.PromotionCache;
import kr.co.sysavan.bodlebookiap.promotion.PromotionManager;
import kr.co.sysavan.bodlebookiap.widget.ProductListAdapter;
import kr.co.sysavan.sscoupon.CouponListener;
import kr.co.sysavan.sscoupon.CouponPopup;
import kr.co.sysavan.sscoupon.CouponRequest;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssiap.IapManager;
import kr.co.sysavan.sspatcher.EventLogger;
import kr.co.sysavan.sspatcher.PatcherLog;
import kr.co.sysavan.sspatcher.PatcherManager;
import kr.co.sysavan.sspatcher.storage.ExternalStorage;
import kr.co.sysavan.sspatcher.view.PopupImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String LOG_TAG = "MainActivity";

    /**
     * No URI is registered under DEFAULT_CODE; only PREVIEW_CODE is ever returned by a successful
     * match.
     */
    private static final int DEFAULT_CODE = 0;
    private static final int PREVIEW_CODE = 1;
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("main", "store/preview", PREVIEW_CODE);
    }

    private RecyclerView recyclerView;
    private ProductListAdapter listAdapter;
    private ScrollToTopController scrollToTopController;
    private View scrollToTopButton;
    private MotionLayout optionMenuPanel;
    private ImageButton restoreButton;
    private ImageButton parentsButton;
    private ImageButton couponButton;
    private RelativeLayout overlayLayout;

    /**
     * The content item waiting for storage permission. PermissionRequest.requestStoragePermission
     * sets it, and onRequestPermissionsResult resumes it when the permission is granted. Only one
     * item is held, so a second request made before the result arrives overwrites the first.
     */
    private ContentItem pendingItem;

    /**
     * FIFO queue of deferred UI steps, mostly dialogs. It is appended by queueAction and drained
     * one entry at a time by runNextAction. The same list object is also passed to
     * RecommendManager.initialize in onResume.
     */
    private ArrayList<Runnable> pendingActions = new ArrayList<>();
    /**
     * Set by the first back press and cleared by a 3-second timer. A second back press while it is
     * set exits the app.
     */
    private boolean exitPressed = false;
    /**
     * Set when onKeyDown consumes BACK or MENU and cleared in onKeyUp. While it is set, repeated
     * key-downs from a held key go to the superclass instead of toggling again.
     */
    private boolean keyHandled = false;
    /**
     * Stops the promotion from being queued twice. onGiftDialogDismissed resets it when the
     * promotion popup closes.
     */
    private boolean promotionShown = false;

    /**
     * Tracks whether the option menu panel rests at R.id.end. Only onTransitionCompleted updates
     * it, not toggleOptionMenu.
     */
    private boolean optionMenuOpen = false;
    /**
     * -1 means the start tab is not decided yet. Gift, share and coupon steps force 0, and
     * decideStartState picks 0 or 2 only while it is still -1. onCreate then passes the final
     * value to scrollToTopController.start.
     */
    private int startupState = -1;

    /**
     * Created with the activity, so it posts to the main thread's looper. checkBillingReady uses
     * it to delay the startup restore.
     */
    private Handler handler = new Handler();
    /**
     * A tab value to post as a TabSelectedEvent on the next onResume. onNewIntent sets it to 2
     * before opening a package preview, and -1 means there is nothing to post.
     */
    private int pendingEventType = -1;
    /**
     * The lock that runNextAction checks. While it is true, queued actions wait. Every step that
     * shows something sets it, and every close path has to clear it for the queue to move on.
     */
    private boolean dialogShowing = false;

    /**
     * Used by the queued share-success dialog. Its listeners are confirmListener and
     * cancelListener, so closing it continues the queue.
     */
    private void showDialog(final AlertDialog dialog) {
        dialog.show();
        dialogShowing = true;
    }

    /**
     * Runs when the gift dialog is dismissed. It continues the queue at once unless the language
     * is "zh" or "ja". For those languages it shows a follow-up dialog only if some gift is still
     * unclaimed, and both its button and its dismissal call runNextAction.
     */
    private void showMoreGiftDialog(DialogInterface dialog) {
        dialogShowing = false;
        if (!AppConfig.language.equals("zh") && !AppConfig.language.equals("ja")) {
            runNextAction();
            return;
        }

        boolean allGifted = true;
        for (GiftItem g : UserData.getInstance().gifts) {
            if (!g.isClaimed()) {
                allGifted = false;
                break;
            }
        }
        if (allGifted) {
            runNextAction();
        } else {
            String message = getString(R.string.more_gift_tomorrow);
            String confirm = getString(R.string.more_gift_tomorrow_yes);
            // If either string resource is empty, the method returns with no dialog and without
            // calling runNextAction.
            if (message.isEmpty() || confirm.isEmpty()) {
                return;
            }
            AlertDialog moreGiftDialog = (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(confirm, confirmListener)
                .create();
            moreGiftDialog.setOnDismissListener(dismissListener);
            moreGiftDialog.show();
        }
    }

    /**
     * An empty handler set on the popup overlay. Making the overlay clickable means taps on the
     * dimmed area are consumed instead of reaching the list underneath.
     */
    private static void ignoreClick(View view) {
    }

    private static void openMarket(DialogInterface dialog, int which) {
        PatcherManager.getInstance().openMarket();
    }

    /**
     * The positive button opens the market and then continues the queue. The negative button and a
     * cancel, such as the back key, only continue it.
     */
    private void showConfirmDialog(String msg) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            openMarket(dialog, which);
            confirmListener.onClick(dialog, which);
        };
        (new AlertDialog.Builder(this))
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .show();
        dialogShowing = true;
    }

    /**
     * Logs each recommend or kids-lock event with the current item id. Only RECOMMEND_CANCEL,
     * KIDSLOCK_FAIL and GO_STORE break out of the switch and reach releaseDialogLock. The other
     * cases return and leave dialogShowing unchanged.
     */
    private void onRecommendEvent(RecommendManager.RecommendEvent evt) {
        String itemId = RecommendManager.getInstance().getCurrentItemId();
        switch (evt) {
            case RECOMMEND_SHOW:
                AnalyticsLogger.getInstance().logRecommendShow(itemId);
                return;
            case RECOMMEND_CLICK:
                AnalyticsLogger.getInstance().logRecommendClick(itemId);
                return;
            case RECOMMEND_CANCEL:
                AnalyticsLogger.getInstance().logRecommendCancel(itemId);
                break;
            case KIDSLOCK_SHOW:
                AnalyticsLogger.getInstance().logKidsLockShow(itemId);
                return;
            case KIDSLOCK_SUCCESS:
                AnalyticsLogger.getInstance().logKidsLockSuccess(itemId);
                return;
            case KIDSLOCK_FAIL:
                AnalyticsLogger.getInstance().logKidsLockFail(itemId);
                break;
            case GO_STORE:
                AnalyticsLogger.getInstance().logGoStore(itemId);
                break;
            default:
                return;
        }
        releaseDialogLock();
    }

    /**
     * The dismiss callback goes through onGiftDialogDismissed, which resets promotionShown and
     * continues the queue.
     */
    private void showPromotion(PromotionManager manager, Promotion promotion) {
        manager.showPopup(this, promotion, (dialog) -> onGiftDialogDismissed(dialog));
        dialogShowing = true;
    }

    /**
     * Starts with the button hidden. The scroll listener reads the field scrollToTopButton, which
     * onCreate assigns just before calling this method.
     */
    private void setupScrollToTop(ProductListAdapter adapter) {
        View scrollButton = findViewById(R.id.iv_scroll_to_top);
        scrollButton.setVisibility(View.INVISIBLE);
        scrollButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsLogger.getInstance().logScrollToTop(PurchaseState.getInstance().getCurrentTitle());
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        });
        // Fades the button in for offsets above 5 and hides it otherwise. For example, offset 6
        // while hidden fades it in, and offset 3 hides it. When the button is already visible and
        // should stay visible, nothing is called, so the 500 ms fade does not restart on every
        // scroll.
        adapter.addScrollListener(new ProductListAdapter.ScrollListener() {
            public void onScrolled(int offset, int delta) {
                boolean visible = scrollToTopButton.getVisibility() == View.VISIBLE;
                boolean shouldVisible = offset > 5;
                if (!shouldVisible || !visible) {
                    setScrollToTopVisible(shouldVisible);
                }
            }
        });
    }

    /**
     * Shows a patcher image popup as a full-screen overlay inside R.id.test_activity, not as a
     * Dialog. If no view can be built, it logs a "popup_fail" event and moves on to the next
     * queued action. The close area, the open area and the back key each remove the overlay, clear
     * dialogShowing and continue the queue.
     */
    private void showPopup(PatcherManager.Popup popup) {
        PopupImageView popupView = PatcherManager.getInstance().createImagePopupView(popup);
        if(popupView == null) {
            EventLogger.getInstance().log("err", "type", "popup_fail", "msg1", popup.name);
            runNextAction();
            return;
        }

        // Either click area may be null in the config. In that case the popup has no such tap
        // target, and the back key is still a way to close it.
        if (popup.config.openArea != null) {
            popupView.setAreaClickListener(popup.config.openArea, view -> openUrlFromPopup(popup, popup.url, view));
        }
        if (popup.config.closeArea != null) {
            popupView.setAreaClickListener(popup.config.closeArea, new View.OnClickListener() {
                public void onClick(View view) {
                    popup.onClosed();
                    closePopup();
                    dialogShowing = false;
                    runNextAction();
                }
            });
        }

        // The key listener only receives events while the overlay has focus, which the
        // requestFocus at the end of this method gives it.
        overlayLayout = new RelativeLayout(this);
        overlayLayout.setOnKeyListener((view, keyCode, event) -> onPopupKey(popup, view, keyCode, event));

        RelativeLayout parent = this.findViewById(R.id.test_activity);
        parent.addView(overlayLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        dialogShowing = true;
        popup.onShown();

        // A full-size dark layer with alpha 166 of 255, about 65% black, between the list and the
        // popup image.
        View popupDim = new View(this);
        popupDim.setBackgroundColor(Color.argb(166, 0, 0, 0));
        this.overlayLayout.addView(popupDim, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)popupView.getLayoutParams();
        // If width and height are equal, for example both MATCH_PARENT, the view is wrapped in a
        // CenteredImageContainer. Otherwise it is centered with the CENTER_IN_PARENT rule on its
        // own layout params.
        if (lp.width == lp.height) {
            this.overlayLayout.addView(new CenteredImageContainer(this).wrap(popupView));
        } else {
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.overlayLayout.addView(popupView, lp);
        }

        // Focus lets the overlay receive key events, so the back key reaches onPopupKey instead of
        // the activity.
        this.overlayLayout.setFocusableInTouchMode(true);
        this.overlayLayout.setFocusable(true);
        this.overlayLayout.setOnClickListener(MainActivity::ignoreClick);
        this.overlayLayout.requestFocus();
    }

    /**
     * The popup is closed and the queue advanced before the URL is opened. That way a failing
     * intent, which is caught and only printed, still leaves the queue moving.
     */
    private void openUrlFromPopup(PatcherManager.Popup popup, String url, View view) {
        popup.onClicked();
        closePopup();
        dialogShowing = false;
        runNextAction();
        // FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_SINGLE_TOP apply to whatever activity handles
        // the ACTION_VIEW URI.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts only to the ACTION_DOWN of BACK, so the matching ACTION_UP does not close a second
     * time. It returns true to consume the key, and false for every other key so they pass
     * through.
     */
    private boolean onPopupKey(PatcherManager.Popup popup, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            popup.onClosed();
            closePopup();
            dialogShowing = false;
            runNextAction();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shared by most dialog buttons. It clears the lock and shows the next queued step.
     */
    private DialogInterface.OnClickListener confirmListener = (dialog, which) -> {
        dialogShowing = false;
        runNextAction();
    };
    /**
     * Lets a dialog cancelled by the back key or an outside touch continue the queue the same way
     * a button press does.
     */
    private DialogInterface.OnCancelListener cancelListener = (dialog) -> onCancelDialog(dialog);
    /**
     * Used where continuing must happen however the dialog closes. It is also used on the
     * follow-up gift dialog, whose button calls confirmListener too, so runNextAction runs twice
     * there.
     */
    private DialogInterface.OnDismissListener dismissListener = (dialog) -> {
        dialogShowing = false;
        runNextAction();
    };

    /**
     * Confirming opens the market first. Both confirming and cancelling then send the task to the
     * back, finish the activity and kill the process. Neither path clears dialogShowing or
     * advances the queue.
     */
    private void showExitDialog(String msg) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PatcherManager.getInstance().openMarket();
                moveTaskToBack(true);
                finish();
                Process.killProcess(Process.myPid());
            }
        };
        (new AlertDialog.Builder(this))
                .setMessage(msg)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        moveTaskToBack(true);
                        finish();
                        Process.killProcess(Process.myPid());
                    }
                })
                .setPositiveButton(R.string.confirm, listener)
                .show();
    }

    /**
     * The coupon web view opens outside the queue. It does not set or clear dialogShowing.
     */
    private void onCouponClick(View view) {
        BalloonManager.getInstance().show(R.raw.balloon);
        openCouponWebView();
    }

    /**
     * Only starts the MotionLayout animation. optionMenuOpen changes later, in
     * onTransitionCompleted.
     */
    private void toggleOptionMenu(boolean isOpen) {
        if (isOpen) {
            optionMenuPanel.transitionToEnd();
        } else {
            optionMenuPanel.transitionToStart();
        }
    }

    private void onCancelDialog(DialogInterface dialog) {
        dialogShowing = false;
        runNextAction();
    }

    /**
     * Logs a "go_notice" JSON event, then opens AboutActivity with the app URL. If building the
     * JSON throws, logging is skipped and the activity still opens.
     */
    private void onParentsClick(View v) {
        try{
            JSONObject root = new JSONObject();
            root.put("event", "go_notice");
            root.put("time", EventLogger.currentTime());
            EventLogger.getInstance().logJson(root.toString());
        }
        catch(JSONException e){}

        BalloonManager.getInstance().show(R.raw.balloon);

        Intent intent = new Intent(this, AboutActivity.class);
        intent.putExtra("url", AppConfig.getUrl());
        startActivity(intent);
    }

    /**
     * Called with resume=true from onCreate and with false from onResume. It returns early unless
     * ShareHelper.canShareSong is true, and otherwise marks the gift claimed. With resume=true the
     * dialog is queued, its buttons continue the queue, and the start tab is forced to 0. With
     * false the state and list are switched to 0 and the dialog is shown at once, outside the
     * queue.
     */
    private void showShareSuccess(boolean resume) {
        if (!ShareHelper.canShareSong(MainActivity.this)) {
            return;
        }

        AnalyticsLogger.getInstance().logEvent("sharesong_success");
        UserData.getInstance().markGiftClaimed();

        // A null button listener just dismisses. The immediate, unqueued dialog therefore does
        // nothing to the queue when closed.
        DialogInterface.OnClickListener listener = resume ? confirmListener : null;
        DialogInterface.OnCancelListener cancelListener = resume ? this.cancelListener : null;
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setMessage(R.string.sharegiftsuccess)
                .setPositiveButton(R.string.confirm, listener)
                .setOnCancelListener(cancelListener)
                .create();

        if (resume) {
            queueAction(() -> showDialog(dialog));
            startupState = 0;
        }
        else {
            // State 0 is set before scrollToTopController.start(this, 0, false), so the list
            // restarts on the same value.
            PurchaseState.getInstance().setState(0);
            scrollToTopController.start(this, 0, false);
            dialog.show();
        }
    }

    /**
     * Runs when the promotion popup closes. Resetting promotionShown lets a later refreshPromotion
     * queue a promotion again.
     */
    private void onGiftDialogDismissed(DialogInterface dialog) {
        promotionShown = false;
        dialogShowing = false;
        runNextAction();
    }

    /**
     * Logs "restore_btn", runs a user-initiated restore, which restarts the list in state 2 and
     * shows a result message, and closes the option menu.
     */
    private void onRestoreClick(View view) {
        try{
            JSONObject root = new JSONObject();
            root.put("event", "restore_btn");
            root.put("time", EventLogger.currentTime());
            EventLogger.getInstance().logJson(root.toString());
        }
        catch(JSONException e){}
        BalloonManager.getInstance().show(R.raw.balloon);
        restorePurchases(false);
        toggleOptionMenu(false);
    }

    /**
     * Hiding is instant, while showing fades alpha from 0 to 1 over 500 ms.
     */
    private void setScrollToTopVisible(boolean shouldVisible) {
        scrollToTopButton.setVisibility(shouldVisible ? View.VISIBLE : View.INVISIBLE);
        if (shouldVisible) {
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setDuration(500);
            scrollToTopButton.startAnimation(alpha);
        }
    }

    /**
     * If purchases are not restored yet, it queues a step that waits 1500 ms and then runs a
     * startup restore. That step neither sets the lock nor calls runNextAction. The queue resumes
     * when the restore listener's finishRestore calls it. If purchases are already restored, the
     * state passes through 0 to 2 and a tab event for state 2 is posted at once.
     */
    private void checkBillingReady() {
        if (!IapManager.getInstance().isRestored()) {
            queueAction(new Runnable() {
                public void run() {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            restorePurchases(true);
                        }
                    }, 1500L);
                }
            });
        }
        else {
            // The same 0-then-2 sequence that restorePurchases uses when a restore completes.
            PurchaseState.getInstance().setState(0);
            PurchaseState.getInstance().setState(2);
            EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(this, PurchaseState.getInstance().getState()));
        }
    }

    /**
     * Returns true for an empty gift list, since the loop finds nothing unclaimed.
     */
    private boolean allGiftsClaimed() {
        for(GiftItem g : UserData.getInstance().gifts) {
            if(!g.isClaimed()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Queues the review dialog only when UserData says a review is due. "Later" continues the
     * queue. "Rate" opens the market and clears the lock but does not call runNextAction, so the
     * queue waits for the next call, such as the one at the end of onResume.
     */
    private void showReviewDialog() {
        if (!UserData.getInstance().isReviewDue()) {
            return;
        }

        // Marked before queueing, so a later onResume cannot queue the dialog a second time while
        // the first is still waiting.
        UserData.getInstance().markReviewShown();

        queueAction(new Runnable() {
            public void run() {
                EventLogger.getInstance().logEvent("show_review_dlg");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        EventLogger.getInstance().logEvent("show_review_dlg_yes");
                        PatcherManager.getInstance().openMarket();
                        dialogShowing = false;
                    }
                };
                builder.setTitle("").setMessage(R.string.review_dlg_msg)
                        .setPositiveButton(R.string.review_dlg_rate, listener)
                        .setNegativeButton(R.string.review_dlg_later, confirmListener);
                builder.create().show();
                dialogShowing = true;
            }
        });
    }

    /**
     * Runs only when ShareHelper reports a pending gift. The gift is marked claimed at queue time,
     * not when the user sees the message. The start tab is forced to 0.
     */
    private void showGiftDeliveredDialog() {
        if (!ShareHelper.hasPendingGift(this)) {
            return;
        }

        UserData.getInstance().markGiftClaimed();

        queueAction(new Runnable() {
            public void run() {
                (new AlertDialog.Builder(MainActivity.this))
                        .setMessage("카톡 선물이 지급되었습니다.")
                        .setPositiveButton(R.string.confirm, confirmListener)
                        .setOnCancelListener(cancelListener)
                        .show();
                dialogShowing = true;
            }
        });
        startupState = 0;
    }

    /**
     * Shows a coupon that AppFlags.load took from the launch intent. Only the showing is queued.
     * The tab-0 event at the end of this method is posted immediately.
     */
    private void showCouponRedeemPopup() {
        if(AppFlags.pendingCoupon == null) {
            return;
        }

        queueAction(new Runnable() {
            public void run() {
                // The coupon is taken and the static field cleared together, so a later queued run
                // or a new activity does not show the same coupon again.
                CouponRequest coupon = AppFlags.pendingCoupon;
                AppFlags.pendingCoupon = null;
                coupon.setListener(new CouponListener() {
                    // Becomes true once any received gift matches a store item. onClosed then
                    // posts a tab-0 event so the list reloads before the queue continues.
                    boolean doReload = false;

                    @Override
                    public void onClosed() {
                        if (doReload) {
                            EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(MainActivity.this, 0));
                        }
                        dialogShowing = false;
                        runNextAction();
                    }

                    @Override
                    public boolean onCustomEvent(SSCouponWebView view, String event, String data) {
                        return false;
                    }

                    @Override
                    public boolean onGiftReceived(SSCouponWebView view, CouponPopup.Gift gift, String message) {
                        // gift.itemId is parsed as a decimal int and looked up in the store.
                        // Unknown ids are only logged. Returning false in every case leaves the
                        // coupon popup's own handling unchanged.
                        int itemId = Integer.parseInt(gift.itemId);
                        StoreItem item = UserData.getInstance().findItem(itemId);
                        if (item != null) {
                            PatcherLog.info(LOG_TAG, "added coupongift " + item.packageName);
                            EventBus.getDefault().post(new StoreItemEvents.ItemPurchasedEvent(item));
                            doReload = true;
                        }
                        else {
                            Log.e(LOG_TAG, "Error! Invalid Store Item id");
                        }
                        return false;
                    }
                });
                CouponPopup.show(MainActivity.this, coupon);
                dialogShowing = true;
            }
        });
        EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(MainActivity.this, 0));
    }

    /**
     * Binds the option menu panel and its buttons. The parents and coupon buttons are null-checked
     * because the layout may leave them out. The restore button is used without a check.
     */
    private void setupOptionMenu() {
        this.optionMenuPanel = this.findViewById(R.id.option_menu_panel);
        this.optionMenuPanel.setTransitionListener(new MotionLayout.TransitionListener() {
            @Override
            public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
            }

            @Override
            public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
            }

            @Override
            public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
            }

            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
                // Logs only real open/close changes. For example, closed and completing at
                // R.id.end logs, while completing at the start while already closed does not. One
                // log is skipped when SessionTracker.skipNext is set, which the back key does
                // before closing the menu.
                if(optionMenuOpen != (currentId == R.id.end)) {
                    if(SessionTracker.skipNext) {
                        SessionTracker.skipNext = false;
                    }
                    else {
                        AnalyticsLogger.getInstance().logMenuToggle();
                    }
                }
                optionMenuOpen = currentId == R.id.end;
            }
        });
        this.restoreButton = this.findViewById(R.id.btn_restore);
        this.restoreButton.setOnClickListener( this::onRestoreClick );

        this.parentsButton = this.findViewById(R.id.btn_parents);
        if(this.parentsButton != null) {
            this.parentsButton.setOnClickListener( this::onParentsClick );
        }

        this.couponButton = this.findViewById(R.id.btn_coupon);
        if(this.couponButton != null) {
            this.couponButton.setOnClickListener( this::onCouponClick );
        }
    }

    /**
     * Called from every onResume. It refreshes the promotion cache, then tries to queue a
     * promotion.
     */
    private void refreshPromotion() {
        PromotionCache.getInstance().refresh();
        showPromotionIfNeeded();
    }

    /**
     * Removes the popup overlay and all its children from the root layout. With no overlay it only
     * resets the field, so calling it twice does nothing more.
     */
    private void closePopup() {
        RelativeLayout parent = this.findViewById(R.id.test_activity);
        if (this.overlayLayout != null) {
            this.overlayLayout.setVisibility(View.GONE);
            this.overlayLayout.removeAllViews();
            parent.removeView(this.overlayLayout);
        }

        this.overlayLayout = null;
    }

    /**
     * The confirm button has no listener, so closing the dialog in any way reaches
     * dismissListener, which continues the queue.
     */
    private void showNoticeDialog() {
        (new AlertDialog.Builder(this))
                .setTitle(getString(R.string.app_name))
                .setMessage(AppFlags.noticeMessage)
                .setPositiveButton(R.string.sspatcher_dlg_confirm, null)
                .setOnDismissListener(dismissListener)
                .show();
    }

    /**
     * Attaches the activity to PatcherManager and queues one step that shows the next patcher
     * popup. Image popups go to showPopup. Other types show PatcherManager's dialog, where a false
     * result clears the lock and continues. With no popup, a non-empty notice message is shown
     * instead, and otherwise the queue simply continues.
     */
    private void showStartupPopup() {
        PatcherManager.getInstance().attach(this);
        queueAction(new Runnable() {
            // A plain method on the anonymous Runnable, reached through the result-listener
            // lambda. A true result leaves dialogShowing as it is.
            public void onResult(boolean result) {
                if(!result) {
                    dialogShowing = false;
                    runNextAction();
                }
            }
            public void run() {
                // Each queued run shows at most one popup. Showing more would require queueing
                // again.
                PatcherManager.Popup popup = PatcherManager.getInstance().nextPopup(false);
                if (popup == null) {
                    if (AppFlags.noticeMessage != null && AppFlags.noticeMessage.length() > 0) {
                        showNoticeDialog();
                    }
                    else {
                        runNextAction();
                    }
                    return;
                }

                if (popup.config.type == PatcherManager.PopupType.Image) {
                    showPopup(popup);
                }
                else {
                    PatcherManager.getInstance().setResultListener(result -> onResult(result));
                    PatcherManager.getInstance().createPopupDialog(popup).show();
                    dialogShowing = true;
                    popup.onShown();
                }
            }
        });
    }

    /**
     * Queues at most one promotion, and only when all these hold: language "ko", SongMode, the
     * GoogleStoreV3 store, PromotionManager enabled, a non-empty manager with a non-null
     * promotion, and none already queued or shown.
     */
    private void showPromotionIfNeeded() {
        if (!AppConfig.language.equals("ko")) {
            return;
        }
        if (AppConfig.mode != AppConfig.AppMode.SongMode) {
            return;
        }

        if (AppConfig.store != IapManager.StoreType.GoogleStoreV3) {
            return;
        }

        PromotionManager manager = PromotionManager.getInstance(this.getApplication());
        if (!PromotionManager.isEnabled(this)) {
            return;
        }
        manager.refresh();

        if (manager.isEmpty()) {
            return;
        }

        Promotion promotion = manager.getPromotion();
        if (promotion == null) {
            return;
        }

        // Set before queueing, so repeated onResume calls do not add duplicates while one is
        // waiting.
        if (promotionShown) {
            return;
        }
        promotionShown = true;

        queueAction(() -> showPromotion(manager, promotion));
    }

    /**
     * Returns true whenever an update notice object exists, even if it is not queued. It queues a
     * dialog only for a non-empty message whose version is above both -1 and AppConfig.minVersion.
     * For example, version 2.0 against minVersion 1.5 queues it, while 1.5 against 1.5 does not.
     */
    private boolean showServerNotice() {
        PatcherManager.UpdateNotice notice = PatcherManager.getInstance().getUpdateNotice();
        if (notice == null) {
            return false;
        }

        if (notice.version > -1.0D && notice.version > AppConfig.minVersion && notice.message.length() > 0) {
            String message = notice.message;
            Runnable runnable;
            // A forced notice can only end the app. After a non-forced one, confirmed or
            // cancelled, the queue goes on.
            if (notice.forced) {
                runnable = () -> showExitDialog(message);
            } else {
                runnable = () -> showConfirmDialog(message);
            }
            queueAction(runnable);
        }
        return true;
    }

    /**
     * Persists a counter under "tab_albums_count" and returns true on every fifth call, resetting
     * it to 0. For example, stored 4 becomes 5, 5 % 5 == 0, so 0 is stored and true is returned.
     * Stored 2 becomes 3, which is stored, and false is returned.
     */
    private boolean countTabAlbumsVisit() {
        PrefsStorage storage = new PrefsStorage();
        storage.init(this);

        int count = storage.getInt("tab_albums_count", 0);
        boolean shouldRecommendPlay = false;

        count++;
        if (count % 5 == 0) {
            count = 0;
            shouldRecommendPlay = true;
        }

        storage.putInt("tab_albums_count", count);
        return shouldRecommendPlay;
    }

    /**
     * Runs only while startupState is still -1. It chooses 0 if any gift is unclaimed, or if gifts
     * remain and this is not a fifth visit, and 2 otherwise.
     */
    private void decideStartState() {
        if (startupState != -1) {
            return;
        }

        // Because of short-circuiting, the visit counter advances only when every gift is claimed
        // and remaining > 0. For example, with all gifts claimed, remaining 3 and stored count 4,
        // the counter returns true, so the state becomes 2. With remaining 0 the state becomes 2
        // and the counter is not touched.
        if (!allGiftsClaimed() || (UserData.getInstance().giftStatus.remaining > 0 && !countTabAlbumsVisit())) {
            startupState = 0;
        }
        else {
            startupState = 2;
        }
    }

    /**
     * The store data is initialized and the purchase listener is set before IapManager.init runs.
     */
    private void initPurchase() {
        UserData.getInstance().initStore();
        IapManager.getInstance().setPurchaseListener(new StoreItemEvents.StoreItemListener(this, StoreItemEvents.getInstance()));
        IapManager.getInstance().init(this);
    }

    /**
     * Queues at most one storage warning: "not installed" when external storage is unavailable,
     * which returns early, or "exceed" when it is available but low on space.
     */
    private void checkExternalStorage() {
        if(!ExternalStorage.getInstance().isAvailable()) {
            queueAction(new Runnable() {
                public void run() {
                    (new AlertDialog.Builder(MainActivity.this))
                            .setMessage(getString(R.string.external_storage_not_installed))
                            .setPositiveButton(R.string.confirm, confirmListener)
                            .setOnCancelListener(cancelListener)
                            .show();
                    dialogShowing = true;
                }
            });

            return;
        }

        // The threshold 33554432 is 32 × 1024 × 1024 in the units getFreeSpace returns.
        if(ExternalStorage.getInstance().getFreeSpace() < 33554432L) {
            queueAction(new Runnable() {
                public void run() {
                    (new AlertDialog.Builder(MainActivity.this))
                            .setMessage(getString(R.string.external_storage_exceed))
                            .setPositiveButton(R.string.confirm, confirmListener)
                            .setOnCancelListener(cancelListener)
                            .show();
                    dialogShowing = true;
                }
            });
        }
    }

    /**
     * Opened from the coupon button outside the queue, so neither close nor gift touches
     * dialogShowing. The provider is fixed as "sysavan" and debug is off.
     */
    private void openCouponWebView() {
        CouponRequest coupon = new CouponRequest();
        coupon.setDebug(false);
        coupon.setProvider("sysavan");
        coupon.setListener(new CouponListener() {
            boolean doReload = false;

            @Override
            public void onClosed() {
                if (doReload) {
                    EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(MainActivity.this, 0));
                }
            }

            @Override
            public boolean onCustomEvent(SSCouponWebView view, String event, String data) {
                return false;
            }

            @Override
            public boolean onGiftReceived(SSCouponWebView view, CouponPopup.Gift gift, String message) {
                int itemId = Integer.parseInt(gift.itemId);
                StoreItem item = UserData.getInstance().findItem(itemId);
                if (item != null) {
                    EventBus.getDefault().post(new StoreItemEvents.ItemPurchasedEvent(item));
                    doReload = true;
                }
                // Posts a tab-0 event on every received gift, even when the item id is unknown.
                // onClosed posts another one if any item matched.
                EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(MainActivity.this, 0));
                return false;
            }
        });
        CouponPopup.show(this, coupon);
    }

    /**
     * An EventBus message asking the activity to get storage permission before handling the given
     * item. onEvent passes it to requestStoragePermission.
     */
    public static class PermissionRequest {

        private ContentItem item;

        public PermissionRequest(ContentItem item) {
            this.item = item;
        }

        /**
         * Stores the item on the activity and requests WRITE_EXTERNAL_STORAGE with request code 0,
         * the only code onRequestPermissionsResult acts on.
         */
        private void requestStoragePermission(MainActivity activity) {
            activity.pendingItem = item;
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
        }
    }

    /**
     * Marks DownloadManager ready. If nothing is downloading and items are pending, it takes the
     * next one and enqueues it, showing a toast only when enqueue accepts it.
     */
    private static void ensureDownloadData() {
        DownloadManager.getInstance().setReady(true);
        if(DownloadManager.getInstance().getCurrent() == null && DownloadManager.getInstance().hasPending()) {
            ContentItem item = DownloadManager.getInstance().next();
            if( DownloadManager.getInstance().enqueue(item)) {
                AppUtils.showToastResource(R.string.download_data);
            }
        }
    }

    /**
     * Does nothing before onCreate has created the adapter.
     */
    public void refreshList() {
        if (listAdapter != null) {
            listAdapter.refresh();
        }
    }

    /**
     * Synchronized on the activity, the same monitor as runNextAction. It only appends and never
     * runs anything, so queued steps wait for the next runNextAction.
     */
    protected synchronized void queueAction(Runnable runnable) { pendingActions.add(runnable); }

    /**
     * startup=true shows a "ready to start" progress message and leaves the list alone.
     * startup=false restarts the list in state 2 and shows the purchase-history message. Phase 1
     * is set before the restore begins. Every outcome ends in state 2, a tab event and
     * runNextAction.
     */
    public void restorePurchases(boolean startup) {
        int strId = startup ? R.string.info_ready_to_start : R.string.ssiap_check_bought_history;
        if (!startup) {
            scrollToTopController.start(this, 2, false);
        }

        // A static field on IapManager.Progress, written here so the progress UI shows this text
        // during the restore.
        IapManager.Progress.message = getString(strId);
        PurchaseState.getInstance().setPhase(1);
        IapManager.getInstance().restore(new IapManager.RestoreListener() {
            // Shared completion for successful and startup restores. It calls completeRestore,
            // moves the state through 0 to 2, posts the tab event and continues the queue.
            private void finishRestore() {
                IapManager.getInstance().completeRestore();
                PurchaseState.getInstance().setState(0);
                PurchaseState.getInstance().setState(2);
                EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(MainActivity.this, PurchaseState.getInstance().getState()));
                runNextAction();
            }

            // Returns the full-success text as soon as any restored id maps to a store item with a
            // bundled item not yet owned. Otherwise, including for a null or empty set, it returns
            // the no-history text. For example, if restored item A bundles ids 7 and 8 and only 7
            // is owned, the full-success text is returned.
            private String findRestoredMessage(Set<String> restoredIds) {
                if (restoredIds != null && restoredIds.size() > 0) {
                    UserData data = UserData.getInstance();
                    for (String restoredId : restoredIds) {
                        StoreItem item = data.findItem(restoredId);
                        if (item == null) {
                            continue;
                        }

                        // a restored item with a bundled item that is not owned yet
                        for (int bundleId : item.bundleIds) {
                            if (!data.isOwned(data.getItemById(bundleId))) {
                                return getString(R.string.restore_all_success);
                            }
                        }
                    }
                }
                return getString(R.string.restore_all_success_but_nohistory);
            }

            @Override
            public boolean onResult(IapManager.RestoreResult res) {
                // With startup=false and a success result, this runs only after the user closes
                // the message shown by showMessage.
                Runnable done = () -> finishRestore();
                if (res == IapManager.RestoreResult.SUCCESS || res == IapManager.RestoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                    if (startup) {
                        runOnUiThread(done);
                        return false;
                    } else {
                        IapManager.getInstance().showMessage(findRestoredMessage(IapManager.getInstance().getPurchasedIds()), done);
                        return false;
                    }
                } else if (startup) {
                    runOnUiThread(done);
                    return false;
                } else {
                    // A failed user-initiated restore skips completeRestore and returns true. This
                    // is the only branch that returns true.
                    PurchaseState.getInstance().setState(0);
                    PurchaseState.getInstance().setState(2);
                    EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(MainActivity.this, PurchaseState.getInstance().getState()));
                    runNextAction();
                    return true;
                }
            }
        });
    }

    /**
     * Runs only when GiftDialog.shouldShow is true. Setting startupState to 0 before
     * decideStartState runs in onCreate means decideStartState leaves it alone.
     */
    void showGiftPopup() {
        if (!GiftDialog.shouldShow()) {
            return;
        }
        startupState = 0;
        // The queued step shows the gift dialog, sets the lock, switches the state to 0 and
        // restarts the list. The dialog's dismissal runs showMoreGiftDialog.
        queueAction(new Runnable() {
            public void run() {
                GiftDialog dlg = new GiftDialog(MainActivity.this);
                dlg.setOnDismissListener(giftDismissListener);
                dlg.show();
                dialogShowing = true;
                PurchaseState.getInstance().setState(0);
                scrollToTopController.start(dlg.getContext(), 0, false);
            }
        });
    }

    /**
     * Queues a warning when the network state is None or Airplane. onCreate calls this first, so
     * this warning is the head of the queue.
     */
    public void checkNetwork() {
        PatcherManager.NetworkState netstate = AppUtils.getNetworkState();
        if (netstate == PatcherManager.NetworkState.None || netstate == PatcherManager.NetworkState.Airplane) {
            queueAction(new Runnable() {
                public void run() {
                    (new AlertDialog.Builder(MainActivity.this))
                            .setMessage(getString(R.string.network_not_connected))
                            .setPositiveButton(getString(R.string.confirm), confirmListener)
                            .setOnCancelListener(cancelListener)
                            .show();
                    dialogShowing = true;
                }
            });
        }
    }

    /**
     * A field initializer, so it is set during construction, well before the queued gift dialog
     * uses it.
     */
    private DialogInterface.OnDismissListener giftDismissListener = (di) -> showMoreGiftDialog(di);

    /**
     * Public way for other code, such as the recommend event handler, to free the lock and show
     * the next queued step.
     */
    public void releaseDialogLock() {
        dialogShowing = false;
        runNextAction();
    }

    /**
     * Pointer id 0 is the first finger down. A touch from a second finger, or from a finger that
     * stays after the first lifts, is consumed without dispatch.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // only the first pointer is dispatched
            if (event.getPointerId(event.getActionIndex()) != 0) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        } catch (Exception ex) {
            // Any exception during dispatch is logged and the event is reported as consumed
            // instead of propagating.
            PatcherLog.error(LOG_TAG, "", ex);
            return true;
        }
    }

    /**
     * Does nothing if the queue is empty or a dialog holds the lock. For example, with queue
     * [network, storage] and no lock, the network step runs and sets the lock. Its confirm clears
     * the lock and calls this again, and the storage step runs. A step that neither sets the lock
     * nor calls this again leaves the rest waiting.
     */
    protected synchronized void runNextAction() {
        if (pendingActions.isEmpty()) {
            return;
        }
        if(dialogShowing) {
            return;
        }
        // The head is removed before it runs, so a runNextAction call made inside run() sees only
        // the remaining steps.
        pendingActions.remove(0).run();
    }

    /**
     * Runs only when AppFlags.refreshLibrary is set. It saves the current download item, then
     * after 500 ms starts the next pending download through ensureDownloadData.
     */
    public void checkDownloadAndPrepare() {
        AppUtils.getNetworkState();
        if(!AppFlags.refreshLibrary) {
           return;
        }

        ContentItem current = DownloadManager.getInstance().getCurrent();
        if(current != null) {
            DownloadManager.getInstance().saveItem(current);
        }

        new Handler().postDelayed(() -> ensureDownloadData(), 500L);
    }

    /**
     * Called from onPause when the state is 0, so the current download item is persisted before
     * the activity leaves the foreground.
     */
    public void saveLibraryItem() {
        ContentItem it = DownloadManager.getInstance().getCurrent();
        if (it != null) {
            DownloadManager.getInstance().saveItem(it);
        }
    }

    /**
     * Points AppUtils back at the application context after a configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.setContext(getApplication());
    }

    /**
     * Launch flags are loaded first, because later steps read AppFlags. Startup checks only add to
     * the queue, and nothing is shown until onResume calls runNextAction. startupState has to be
     * final before scrollToTopController.start, so the gift, share and coupon steps come before
     * the list setup.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFlags.load(getIntent());

        // After process recreation, saved user data and the download list are reloaded before any
        // view is built.
        if(savedInstanceState != null) {
            UserData.getInstance().reload();
            DownloadStorage.restore(getApplicationContext(), UserData.getInstance().getDownloadList());
        }

        setContentView(R.layout.activity_main);
        AppUtils.setContext(this.getApplication());
        // The queue order follows from these calls: network, storage, server notice, then billing
        // restore, gift popup, delivered gift, share success, coupon, and last the patcher startup
        // popup.
        this.checkNetwork();
        this.checkExternalStorage();
        this.initPurchase();
        this.showServerNotice();

        EventBus bus = EventBus.getDefault();
        DownloadListener listener = DownloadListener.getInstance();
        StoreItemEvents storeItemEvents = StoreItemEvents.getInstance();
        EventSubscriber eventSubscriber = EventSubscriber.getInstance();

        // The shared singletons may already be registered by an earlier activity instance. The
        // checks avoid EventBus's exception for registering the same subscriber twice.
        if(!bus.isRegistered(listener)) { bus.register(listener); }
        if(!bus.isRegistered(storeItemEvents)) { bus.register(storeItemEvents); }
        if(!bus.isRegistered(eventSubscriber)) { bus.register(eventSubscriber); }
        // Registered without a check because onDestroy unregisters this instance.
        bus.register(this);

        if(!AppConfig.skipBilling) { checkBillingReady(); }
        // Forces the first tab to 0 when the launch intent asks for it. decideStartState then
        // keeps that value.
        if(AppFlags.startupForced && startupState == -1) { startupState = 0; }

        this.showGiftPopup();
        this.decideStartState();
        this.showGiftDeliveredDialog();
        this.showShareSuccess(true);
        this.showCouponRedeemPopup();
        this.setupOptionMenu();

        this.recyclerView = this.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        this.listAdapter = new ProductListAdapter();
        // The controller gets the adapter, this activity and a callback that scrolls the list back
        // to position 0.
        this.scrollToTopController = new ScrollToTopController(this.listAdapter, this, new View.OnClickListener() {
            public void onClick(View v) {
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        });
        // Uses the startupState settled by the gift, delivered-gift and share-success steps above.
        this.scrollToTopController.start(this, startupState, false);

        // A null item animator turns off RecyclerView's change animations, so adapter refreshes
        // redraw without animation.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(listAdapter);

        LifecycleManager.getInstance().register(this);

        UserData.getInstance().load();

        if (AppConfig.language.equals("zh")) {
            LocaleHelper.apply(this);
        }

        // Assigned before setupScrollToTop, whose scroll listener reads this field.
        this.scrollToTopButton = findViewById(R.id.iv_scroll_to_top);
        this.setupScrollToTop(listAdapter);
        // Queued last, so patcher popups appear after every other startup dialog.
        this.showStartupPopup();
    }

    /**
     * Only this activity and its controller are unregistered. The shared listeners registered in
     * onCreate stay on the bus.
     */
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(this.scrollToTopController);
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        SessionTracker.track();
        // Only state 0 saves the current download item on pause.
        if (PurchaseState.getInstance().getState() == 0) {
            saveLibraryItem();
        }
        LifecycleManager.getInstance().pause();
    }

    /**
     * Each resume refreshes promotions and may queue review and share-success dialogs, then calls
     * runNextAction. On the first resume that call starts the chain onCreate queued. On later
     * resumes it runs anything added meanwhile.
     */
    protected void onResume() {
        super.onResume();

        SessionTracker.track();
        refreshPromotion();
        ImpressionTracker.track(this);

        // A tab saved by onNewIntent takes priority. In that case the download check is skipped
        // for this resume.
        if (pendingEventType >= 0) {
            EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(this, pendingEventType));
            pendingEventType = -1;
        }
        else if (PurchaseState.getInstance().getState() == 0) {
            checkDownloadAndPrepare();
        }

        // The recommend manager is set up for one store id only, and it is handed the same
        // pendingActions list.
        if (AppConfig.storeId.equalsIgnoreCase("ssbooks.com_bodlebookiaptale.kr_android_googlemarket")) {
            RecommendManager recommendManager = RecommendManager.getInstance();
            recommendManager.initialize(this, pendingActions);
            recommendManager.setListener( evt -> onRecommendEvent(evt));
        }

        this.showReviewDialog();
        this.showShareSuccess(false);
        LifecycleManager.getInstance().resume();

        this.runNextAction();
    }

    /**
     * Handles deep links that open a package preview. Outside SongMode, or with a different
     * scheme, it uses uriMatcher with the "item_id" parameter. For the unified scheme in SongMode
     * it needs mode=songstore and an "item" parameter. Either way pendingEventType is set to 2, so
     * returning from the preview selects tab 2.
     */
    public void onNewIntent(Intent intent) {
        PatcherLog.debug(LOG_TAG, "onNewIntent()");
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String scheme = getString(R.string.url_scheme_unified);
        // A URI whose match is NO_MATCH or DEFAULT_CODE falls through the switch and does nothing.
        if (AppConfig.mode != AppConfig.AppMode.SongMode || !scheme.equals(data.getScheme())) {
            switch (uriMatcher.match(data)) {
                case DEFAULT_CODE:
                    break;
                case PREVIEW_CODE:
                    // A missing or non-numeric item_id makes parseInt throw NumberFormatException,
                    // which ends handling without opening anything.
                    String itemId = data.getQueryParameter("item_id");
                    StoreItem item;
                    try {
                        item = UserData.getInstance().findItem(Integer.parseInt(itemId));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (item == null) {
                        return;
                    }
                    this.pendingEventType = 2;
                    PackagePreviewActivity.open(this, item.packageName);
                    break;
            }
        }
        else {
            // Any parse or lookup failure here is only logged.
            if ("songstore".equals(data.getQueryParameter("mode"))) {
                try {
                    int itemId = Integer.parseInt(data.getQueryParameter("item"));
                    StoreItem item = UserData.getInstance().findItem(itemId);
                    if (item != null) {
                        this.pendingEventType = 2;
                        PackagePreviewActivity.open(this, item.packageName);
                    }
                }
                catch (Exception e) {
                    Log.e(LOG_TAG,"",e);
                }
            }
        }
    }

    /**
     * BACK closes the option menu if it is open. Otherwise the first press shows a toast and a
     * second press within 3 seconds exits. For example, presses at 0 s and 2 s exit, while presses
     * at 0 s and 4 s only show the toast twice. MENU opens the closed menu. keyHandled makes
     * repeats go to the superclass until the key is released.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(this.keyHandled) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(this.optionMenuPanel == null || !this.optionMenuOpen) {
                // Exit ends the LifecycleManager session, then moves the task back, finishes and
                // kills the process.
                if (!exitPressed) {
                    exitPressed = true;
                    AppUtils.showToast(getResources().getString(R.string.exit_program));
                    (new CountDownTimer(3000L, 3000L) {
                        public void onTick(long millisUntilFinished) { }
                        public void onFinish() {
                            exitPressed = false;
                        }
                    }).start();

                } else {
                    LifecycleManager.getInstance().exit();
                    moveTaskToBack(true);
                    finish();
                    Process.killProcess(Process.myPid());
                }
            }
            else {
                // Set before closing so the transition listener skips logging this back-key close.
                SessionTracker.skipNext = true;
                this.toggleOptionMenu(false);
            }
            // Both branches set keyHandled, so a held BACK key does not count as a second press.
            this.keyHandled = true;
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            if(this.optionMenuPanel != null && !this.optionMenuOpen) {
                this.optionMenuPanel.transitionToEnd();
            }
            this.keyHandled = true;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Releasing any key re-arms onKeyDown's handling of BACK and MENU.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        this.keyHandled = false;
        return super.onKeyUp(keyCode, event);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Receives PermissionRequest events posted on the EventBus. Onward handling runs in
     * onRequestPermissionsResult.
     */
    @Subscribe
    public void onEvent(PermissionRequest request) {
        request.requestStoragePermission(this);
    }

    /**
     * Only request code 0, the storage request, is handled. A denial does nothing, and pendingItem
     * stays set.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + Arrays.toString(permissions) + "], grantResults = [" + Arrays.toString(grantResults) + "]");
        if (requestCode != 0) {
            return;
        }
        // Checks only the first result, the single permission that requestStoragePermission asks
        // for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DownloadManager.getInstance().resume(this.pendingItem);
            this.refreshList();
        }
    }
}
