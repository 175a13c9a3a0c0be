/*
 * Each test sets device state, preferences or patch files before start, then follows
 * MainActivity's start-up queue one step at a time: warnings, the restore, notices, popups, the
 * daily gift, link gifts and the recommendation. Dialogs are answered with press or cancel, and
 * idle lets delayed steps run. tap feeds touches to the image popup.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import kr.co.sysavan.bodlebookiap.gift.GiftDialog;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssiap.IapManager;
import kr.co.sysavan.sspatcher.view.PopupImageView;

/** The jobs of MainActivity's start: its checks, its queue of dialogs and the tab it opens on. */
public class StartupTest extends AppTestBase {

    @Test
    public void airplaneModeAndMissingStorageWarnOneAtATime() {
        // Both problems are present at once, but only the network warning shows until it is
        // answered.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start((String) null);
        assertEquals(app.getString(R.string.network_not_connected), message());
        press(OK);
        assertEquals(app.getString(R.string.external_storage_not_installed), message());
    }

    @Test
    public void noNetworkAndLowSpaceWarn() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Storage stats small enough to raise the low-space warning.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8191, 8191, 8191);
        start((String) null);
        assertEquals(app.getString(R.string.network_not_connected), message());
        // Canceling advances the queue just as OK does.
        cancel();
        assertEquals(app.getString(R.string.external_storage_exceed), message());
    }

    @Test
    public void startTabFollowsGiftsAndEveryFifthAlbumVisit() {
        start((String) null);
        // A fresh install starts with purchase state 0 and no album count.
        assertEquals(0, PurchaseState.getInstance().getState());
        assertEquals(0, pref("tab_albums_count"));
        pref("gifts_claimed", 1);
        // With gifts claimed and the count at 3, this start raises it to 4 and shows an empty
        // list. The next start resets it to 0 and shows the 12-row store.
        pref("tab_albums_count", 3);
        start((String) null);
        assertEquals(0, rows());
        assertEquals(4, pref("tab_albums_count"));
        start((String) null);
        assertEquals(12, rows());
        assertEquals(0, pref("tab_albums_count"));
    }

    @Test
    public void startupRestoreHoldsTheQueueThenOpensTheStore() throws Exception {
        pref("gifts_claimed", 1);
        start((String) null);
        // The start-up restore holds the queue: no dialog and no rows until its delay passes.
        assertNull(message());
        assertEquals(0, rows());
        idle();
        assertTrue(IapManager.getInstance().isRestored());
        assertEquals(12, rows());
        // A dialog popup from patch.json then shows at once on the next start, without idling.
        write("patch.json", "{\"popups\": [{\"name\": \"d\", \"type\": \"Dialog\"}]}");
        start((String) null);
        assertEquals("d", message());
    }

    @Test
    public void forcedUpdateOnlyExits() throws Exception {
        // A forced notice's only button opens the market, finishes the activity and kills the
        // process.
        write("patch.json", "{\"notice\": {\"version\": 2.5, \"message\": \"update\", \"forced\": true}}");
        start((String) null);
        assertEquals("update", message());
        press(OK);
        assertEquals("market://details?id=kr.co.sysavan.bodlebookiap", started().getDataString());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void updateNoticeOpensTheMarketOrGoesOn() throws Exception {
        // A notice with version 1.0 shows nothing, while one with 2.5 does.
        write("patch.json", "{\"notice\": {\"version\": 1.0, \"message\": \"same\"}}");
        start((String) null);
        assertNull(message());
        write("patch.json", "{\"notice\": {\"version\": 2.5, \"message\": \"update\"}}");
        start((String) null);
        press(OK);
        assertEquals("market://details?id=kr.co.sysavan.bodlebookiap", started().getDataString());
        // Either answer leads on to the gift dialog.
        assertTrue(dialog() instanceof GiftDialog);
        start((String) null);
        press(NO);
        assertTrue(dialog() instanceof GiftDialog);
    }

    @Test
    public void dailyGiftIsClaimedIntoTheLibrary() {
        start((String) null);
        idle();
        assertTrue(dialog() instanceof GiftDialog);
        // The first Button in the gift dialog claims the gift.
        find(dialog().getWindow().getDecorView(), android.widget.Button.class).performClick();
        idle();
        // Item 5 is owned, the list shows it as its one row, refreshLibrary is set and the dialog
        // has closed.
        assertTrue(owned(5));
        assertEquals(1, rows());
        assertTrue(AppFlags.refreshLibrary);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void unclaimedGiftGetsTheFollowUpOnlyInChineseOrJapanese() {
        start((String) null);
        idle();
        // Canceling the gift gives no follow-up in Korean. In Japanese it offers more tomorrow.
        cancel();
        assertNull(message());
        AppConfig.language = "ja";
        start((String) null);
        idle();
        cancel();
        assertEquals(app.getString(R.string.more_gift_tomorrow), message());
    }

    @Test
    public void kakaoGiftLinkDeliversTheGift() {
        start("bodlebook://kakaogift");
        // The gift is owned right at start, before idling. Its message waits until the queued gift
        // dialog is canceled.
        assertTrue(owned(5));
        idle();
        cancel();
        assertEquals("카톡 선물이 지급되었습니다.", message());
    }

    @Test
    public void songShareIsQueuedAtStartAndShownOnResume() {
        pref("gifts_claimed", 1);
        // first_day is yesterday, counted in whole days since the epoch at 86,400,000 ms each.
        pref("first_day", (int) (System.currentTimeMillis() / 86400000L) - 1);
        start("bodlebook://sharesong?result=success");
        // The queued share leaves the purchase state at 0, and item 8 turns owned along with its
        // message.
        assertEquals(0, PurchaseState.getInstance().getState());
        idle();
        cancel();
        assertEquals(app.getString(R.string.sharegiftsuccess), message());
        assertTrue(owned(8));
        press(OK);
        // A different link string counts as new for ShareHelper, so this resume shows the share
        // message again. Replaying the same link would make ShareHelper refuse it.
        activity.setIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("bodlebook://sharesong?result=success&n=2")));
        controller.pause().resume();
        assertEquals(app.getString(R.string.sharegiftsuccess), message());
        assertEquals(0, PurchaseState.getInstance().getState());
    }

    @Test
    public void couponLinkShowsThePageAndItsGiftReloadsTheLibrary() {
        pref("gifts_claimed", 1);
        start("bodlebook://main?coupon=ABC");
        idle();
        SSCouponWebView page = find(dialog().getWindow().getDecorView(), SSCouponWebView.class);
        // The coupon code from the link reaches the page's loaded URL.
        assertTrue(shadowOf((WebView) page).getLastLoadedUrl().contains("code=ABC"));
        // Granting item 3 and then closing the page leaves one row in the list.
        page.gift("3", "");
        idle();
        assertTrue(owned(3));
        page.close();
        idle();
        assertEquals(1, rows());
    }

    @Test
    public void imagePopupClosesByItsAreaOrTheBackKeyAndOpensItsLink() throws Exception {
        pref("gifts_claimed", 1);
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "p.png"));
        // Each popup's top half opens its url and its bottom half closes it. %1$s reuses the name
        // in the url.
        String popup = "{\"name\": \"%s\", \"url\": \"http://example.org/%1$s\", \"image\": \"p.png\", "
                + "\"openArea\": [0, 0, 100, 50], \"closeArea\": [0, 50, 100, 100]}";
        write("patch.json", "{\"popups\": [" + String.format(popup, "a") + "," + String.format(popup, "b") + "," + String.format(popup, "c") + "]}");
        AppConfig.storeId = GOOGLE_MARKET;
        start((String) null);
        idle();
        // A tap at y 75 falls in the close area of popup a.
        tap(50, 75);
        assertNull(find(activity.getWindow().getDecorView(), PopupImageView.class));
        assertTrue(events().contains("\"event\":\"popup_close\",\"name\":\"a\""));
        // Closing the popup lets the queue go on to the recommendation.
        assertEquals(app.getString(R.string.recommend_msg, "해님 달님"), message());
        start((String) null);
        idle();
        // The second start's popup, b, is closed by the back key.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(find(activity.getWindow().getDecorView(), PopupImageView.class));
        assertTrue(events().contains("\"event\":\"popup_close\",\"name\":\"b\""));
        // Resetting recommend_day lets the recommendation show again on this start.
        pref("recommend_day", 0);
        start((String) null);
        idle();
        // y 25 is in the open area, so popup c's url is started and the queue still goes on.
        tap(50, 25);
        assertEquals("http://example.org/c", started().getDataString());
        assertEquals(app.getString(R.string.recommend_msg, "해님 달님"), message());
        // A popup whose image file is absent is skipped, going straight to the recommendation.
        write("patch.json", "{\"popups\": [{\"name\": \"e\", \"image\": \"missing.png\"}]}");
        pref("recommend_day", 0);
        start((String) null);
        idle();
        assertEquals(app.getString(R.string.recommend_msg, "해님 달님"), message());
    }

    @Test
    public void dialogPopupGoesOnWhenClosedAndTheNoticeShowsWhenNoneIsLeft() throws Exception {
        pref("gifts_claimed", 1);
        write("patch.json", "{\"popups\": [{\"name\": \"d\", \"type\": \"Dialog\"}]}");
        AppConfig.storeId = GOOGLE_MARKET;
        start((String) null);
        idle();
        // Declining the dialog popup continues to the recommendation.
        press(NO);
        assertEquals(app.getString(R.string.recommend_msg, "해님 달님"), message());
        // A notice extra on the start intent shows as the message once no popup is left.
        start(new Intent().putExtra("notice", "공지"));
        idle();
        assertEquals("공지", message());
    }

    private void tap(int x, int y) {
        // Only ACTION_UP is sent, straight to the popup view, at the given point.
        find(activity.getWindow().getDecorView(), PopupImageView.class).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
