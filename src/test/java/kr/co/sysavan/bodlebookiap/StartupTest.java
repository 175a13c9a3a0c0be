package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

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
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8191, 8191, 8191);
        start((String) null);
        assertEquals(app.getString(R.string.network_not_connected), message());
        cancel();
        assertEquals(app.getString(R.string.external_storage_exceed), message());
    }

    @Test
    public void startTabFollowsGiftsAndEveryFifthAlbumVisit() {
        start((String) null);
        assertEquals(0, PurchaseState.getInstance().getState());
        assertEquals(0, pref("tab_albums_count"));
        pref("gifts_claimed", 1);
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
        assertNull(message());
        assertEquals(0, rows());
        idle();
        assertTrue(IapManager.getInstance().isRestored());
        assertEquals(12, rows());
        write("patch.json", "{\"popups\": [{\"name\": \"d\", \"type\": \"Dialog\"}]}");
        start((String) null);
        assertEquals("d", message());
    }

    @Test
    public void forcedUpdateOnlyExits() throws Exception {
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
        write("patch.json", "{\"notice\": {\"version\": 1.0, \"message\": \"same\"}}");
        start((String) null);
        assertNull(message());
        write("patch.json", "{\"notice\": {\"version\": 2.5, \"message\": \"update\"}}");
        start((String) null);
        press(OK);
        assertEquals("market://details?id=kr.co.sysavan.bodlebookiap", started().getDataString());
        start((String) null);
        press(NO);
        assertTrue(dialog() instanceof GiftDialog);
    }
}
