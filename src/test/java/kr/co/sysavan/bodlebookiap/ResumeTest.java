/*
 * Each test prepares preferences, files or a local content server, starts MainActivity and then
 * drives what follows a start: a new intent, a pause and resume, or a dialog answer. Checks go by
 * the started intent, the shown message, ownership, list rows, preferences and the event log.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs that come with a link, a resume or a day's first start: previews, promotions, recommendations, reviews, downloads. */
public class ResumeTest extends AppTestBase {

    @Test
    public void previewLinksOpenTheItemThenTheStoreOnReturn() {
        pref("gifts_claimed", 1);
        // Item 3 is already owned, so the preview title carries the owned mark.
        pref("owned_3", 1);
        start((String) null);
        idle();
        controller.newIntent(new Intent());
        EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(activity, 0));
        // The preview link starts PackagePreviewActivity, and building that activity from the
        // intent shows the item's title.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebook://main/store/preview?item_id=3")));
        Intent preview = started();
        TextView text = find(Robolectric.buildActivity(PackagePreviewActivity.class, preview).setup().get().getWindow().getDecorView(), TextView.class);
        assertEquals("토끼와 거북이 · 보유", text.getText().toString());
        // On return, the store's 12 rows are in view.
        controller.pause().resume();
        assertEquals(12, rows());
        AppConfig.mode = AppConfig.AppMode.SongMode;
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebook://main?mode=songstore&item=4")));
        // In song mode, the songstore link opens the item's package, here that of item 4.
        assertEquals("kr.co.sysavan.book04", started().getStringExtra("package"));
    }

    @Test
    public void songModePromotionGivesItsGiftOnce() throws Exception {
        pref("gifts_claimed", 1);
        AppConfig.mode = AppConfig.AppMode.SongMode;
        // The date range spans the test's clock, so the promotion is live.
        write("promotions.json", "[{\"id\": 1, \"item\": 9, \"message\": \"선물\", \"start\": \"2000-01-01\", \"end\": \"2999-12-31\"}]");
        start((String) null);
        idle();
        assertEquals("선물", message());
        press(OK);
        assertTrue(owned(9));
        // After the gift has been given, a resume shows nothing again.
        controller.pause().resume();
        idle();
        assertNull(message());
    }

    @Test
    public void recommendationGoesToTheStoreAfterTheParentsSum() throws Exception {
        pref("gifts_claimed", 1);
        AppConfig.storeId = GOOGLE_MARKET;
        start((String) null);
        idle();
        assertEquals(app.getString(R.string.recommend_msg, "해님 달님"), message());
        press(OK);
        // The lock asks for a sum. The two numbers are read from the message and their total is
        // typed in.
        Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(message());
        assertTrue(sum.find());
        find(dialog().getWindow().getDecorView(), EditText.class).setText(String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2))));
        press(OK);
        assertEquals("kr.co.sysavan.book01", started().getStringExtra("package"));
        // Each step logs its event with the recommended package as the item.
        for (String event : new String[] { "recommend_show", "recommend_click", "kidslock_show", "kidslock_success", "go_store" }) {
            assertTrue(event, events().contains("\"event\":\"" + event + "\",\"item\":\"kr.co.sysavan.book01\""));
        }
    }

    @Test
    public void reviewDialogOnTheFifthLaunchRatesInTheMarket() throws Exception {
        pref("gifts_claimed", 1);
        // Four earlier launches make this start the fifth.
        pref("launches", 4);
        start((String) null);
        idle();
        assertEquals(app.getString(R.string.review_dlg_msg), message());
        press(OK);
        assertEquals("market://details?id=kr.co.sysavan.bodlebookiap", started().getDataString());
        assertTrue(events().contains("show_review_dlg_yes"));
    }

    @Test
    public void claimedGiftDownloadsOnResume() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HttpServer server = claimGiftAndResume();
        assertEquals(app.getString(R.string.download_data), ShadowToast.getTextOfLatestToast());
        // Item 5 is the day's gift, as dailyGiftIsClaimedIntoTheLibrary shows.
        awaitDownload(5);
        server.stop(0);
    }

    @Test
    public void downloadWaitsForTheStoragePermission() throws Exception {
        HttpServer server = claimGiftAndResume();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // -1 and 0 are PackageManager's denied and granted results. Denial leaves nothing
        // downloading.
        activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1 });
        assertNull(DownloadManager.getInstance().getCurrent());
        activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        awaitDownload(5);
        server.stop(0);
        // After destroy, the activity is off the bus, so a tab event no longer changes its list.
        controller.destroy();
        EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(activity, 2));
        assertFalse(EventBus.getDefault().isRegistered(activity));
        assertEquals(1, rows());
    }

    /** The content server, on this machine; the day's gift claimed into the library, then a resume. */
    private HttpServer claimGiftAndResume() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for contentUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The length 4 matches the four bytes of the body.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("book".getBytes());
            exchange.close();
        });
        server.start();
        AppConfig.contentUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        start((String) null);
        idle();
        // The gift dialog's first button claims the gift.
        find(dialog().getWindow().getDecorView(), Button.class).performClick();
        idle();
        controller.pause().resume();
        idle();
        return server;
    }

    private void awaitDownload(int id) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s of real time, running the main looper between
        // tries so that posted work completes.
        for (int i = 0; i < 100 && pref("downloaded_" + id) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, pref("downloaded_" + id));
        // The served body must land in the package's zip file in the app folder.
        assertEquals("book", new String(java.nio.file.Files.readAllBytes(new java.io.File(folder, "kr.co.sysavan.book05.zip").toPath())));
    }
}
