/*
 * Base for Robolectric tests of MainActivity. setUpDevice resets the shared singletons and config,
 * mounts external storage with room to spare and locates the app folder. Each test then writes
 * preferences or files there and calls start. Helpers read back what the activity shows, from the
 * newest dialog, toasts, the list and started intents, and drive it with keys, button presses and
 * idling of the main looper.
 */
package kr.co.sysavan.bodlebookiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.ssiap.IapManager;
import kr.co.sysavan.sspatcher.storage.ExternalStorage;

/**
 * Starts MainActivity as the app does, on a device with storage, network and a fresh install, and reads what it
 * shows and writes. Each test sets only what its job needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected File folder;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpDevice() throws Exception {
        // Robolectric keeps static state between tests: start each from a new process's.
        for (Class<?> c : new Class<?>[] { EventBus.class, DownloadManager.class, IapManager.class }) {
            // EventBus keeps its default under defaultInstance and the others under instance.
            // Nulling them makes the next getInstance build a new object.
            Field field = c.getDeclaredField(c == EventBus.class ? "defaultInstance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Defaults that each test may override before calling start.
        AppConfig.language = "ko";
        AppConfig.mode = AppConfig.AppMode.BookMode;
        AppConfig.storeId = "test";
        AppFlags.refreshLibrary = false;
        AppFlags.pendingCoupon = null;
        SessionTracker.skipNext = false;
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage with ample room, so no low-space warning appears unless a test registers smaller
        // stats.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        folder = ExternalStorage.getInstance().getFolder();
    }

    protected void pref(String key, int value) {
        // commit writes synchronously, so the value is in place before the test goes on.
        app.getSharedPreferences("bodlebook", 0).edit().putInt(key, value).commit();
    }

    protected int pref(String key) {
        return app.getSharedPreferences("bodlebook", 0).getInt(key, 0);
    }

    protected void write(String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
    }

    protected String events() throws Exception {
        File log = new File(folder, "events.log");
        // An absent log reads as empty, so contains checks fail instead of throwing.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    protected MainActivity start(Intent intent) {
        // setup runs the activity up to visible. controller and activity always point at the
        // latest start.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    protected MainActivity start(String link) {
        // A null link starts with an empty intent that carries no data.
        return start(link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Lets the queue's delays pass: the startup restore waits 1.5 s. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The newest dialog, if this activity's. */
    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is global across starts, so one from an earlier activity is ignored.
        // The dialog's context wraps the activity, hence getBaseContext.
        return dialog != null && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity ? dialog : null;
    }

    protected String message() {
        Dialog dialog = dialog();
        // Null unless an AlertDialog is showing, so a closed or non-alert dialog reads as no
        // message.
        return dialog instanceof AlertDialog && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    protected void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        // Idling lets the steps queued behind the dialog run before the next check.
        idle();
    }

    protected void key(int keyCode) {
        // Sends the down and then the up event, as a real key press does.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    protected int rows() {
        return list().getAdapter().getItemCount();
    }

    protected boolean owned(int id) {
        StoreItem item = UserData.getInstance().findItem(id);
        return UserData.getInstance().isOwned(item);
    }

    protected Intent started() {
        // Each call takes the next started intent off the queue, or returns null when none is
        // left.
        return shadowOf(app).getNextStartedActivity();
    }

    protected <T extends View> T find(View root, Class<T> type) {
        // Depth-first, with the root itself checked first; the first match wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void cancel() {
        // cancel, unlike dismiss, runs the dialog's cancel listener.
        dialog().cancel();
        idle();
    }

    protected static final String GOOGLE_MARKET = "ssbooks.com_bodlebookiaptale.kr_android_googlemarket";
    protected static final int OK = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
