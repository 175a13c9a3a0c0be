/*
 * Drives MainActivity after a finished start. Each test begins from the @Before state, with gifts
 * marked claimed and the start-up queue idled away. It then uses the scroll button, hardware keys
 * or menu buttons and checks the screen, dialogs, toasts, started intents and the event log.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssiap.IapManager;

/** The jobs of the list's scroll button, the keys and the option menu's buttons, once the start is over. */
public class MenuTest extends AppTestBase {

    @Before
    public void startOnTheStore() {
        // Without this, the day's gift dialog would open, as dailyGiftIsClaimedIntoTheLibrary
        // shows.
        pref("gifts_claimed", 1);
        start((String) null);
        idle();
    }

    @Test
    public void scrollToTopShowsPastTheFifthRowAndScrollsBack() throws Exception {
        View top = activity.findViewById(R.id.iv_scroll_to_top);
        assertEquals(View.INVISIBLE, top.getVisibility());
        // Row 11 lies past the fifth row, the point where the button appears.
        list().scrollToPosition(11);
        idle();
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        idle();
        assertEquals(View.INVISIBLE, top.getVisibility());
        // Matches the raw text of the logged event together with its tab.
        assertTrue(events().contains("\"event\":\"scroll_to_top\",\"tab\":\"store\""));
    }

    @Test
    public void menuKeyOpensTheMenuAndBackClosesItUnlogged() throws Exception {
        key(KeyEvent.KEYCODE_MENU);
        draw();
        // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
        // counts the occurrences: one toggle gives two pieces.
        assertEquals(1, events().split("menu_toggle", -1).length - 1);
        // The first back only closes the menu, with no new log entry and no exit toast.
        key(KeyEvent.KEYCODE_BACK);
        draw();
        assertEquals(1, events().split("menu_toggle", -1).length - 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        // With the menu closed, back asks for the exit confirmation.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(app.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceWithinThreeSecondsEnds() {
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(app.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
        // 3.1 s passes the three-second window, so the next back counts as a first press again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreButtonTellsWhetherPurchasesCameBack() throws Exception {
        activity.findViewById(R.id.btn_restore).performClick();
        assertEquals(app.getString(R.string.ssiap_check_bought_history), message());
        idle();
        assertEquals(app.getString(R.string.restore_all_success_but_nohistory), message());
        press(OK);
        // Adding a product to the store's purchased ids makes the second restore find history.
        // Owning that product gives item 4.
        IapManager.getInstance().getPurchasedIds().add("set01");
        activity.findViewById(R.id.btn_restore).performClick();
        idle();
        assertEquals(app.getString(R.string.restore_all_success), message());
        assertTrue(owned(4));
        assertTrue(events().contains("restore_btn"));
    }

    @Test
    public void failedRestoreShowsTheStoreWithoutAMessage() {
        // The tab is chosen before the network goes away, so the failed restore leaves the 12-row
        // store in view.
        org.greenrobot.eventbus.EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(activity, 0));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_restore).performClick();
        idle();
        assertNull(message());
        assertEquals(12, rows());
    }

    @Test
    public void parentsButtonOpensTheNoticeAndLogsIt() throws Exception {
        activity.findViewById(R.id.btn_parents).performClick();
        android.content.Intent intent = started();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The notice page gets the configured url as an extra.
        assertEquals(AppConfig.getUrl(), intent.getStringExtra("url"));
        assertTrue(events().contains("go_notice"));
    }

    @Test
    public void couponButtonGiftIsOwnedAndShownInTheLibrary() {
        activity.findViewById(R.id.btn_coupon).performClick();
        // Simulates the coupon page granting item 7.
        find(dialog().getWindow().getDecorView(), SSCouponWebView.class).gift("7", "");
        idle();
        assertTrue(owned(7));
        // The list then shows one row, the owned item.
        assertEquals(1, rows());
    }

    /** MotionLayout moves only while it draws, by the clock. */
    private void draw() throws Exception {
        View panel = activity.findViewById(R.id.option_menu_panel);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888));
        // Six frames 100 ms apart in real time give the transition about 0.6 s of clock in which
        // to move.
        for (int i = 0; i < 6; i++) {
            panel.draw(canvas);
            Thread.sleep(100);
            idle();
        }
    }
}
