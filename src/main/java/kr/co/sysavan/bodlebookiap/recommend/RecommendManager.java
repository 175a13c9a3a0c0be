/*
 * initialize offers at most one recommendation per UTC day by queueing a runnable that shows the
 * recommend dialog for the first unowned catalog item. Viewing leads to a sum check, and only the
 * right answer opens the item's preview. Each step reports a RecommendEvent to the listener, which
 * must be set before a queued runnable runs.
 */
package kr.co.sysavan.bodlebookiap.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Random;

import kr.co.sysavan.bodlebookiap.PackagePreviewActivity;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.UserData;
import kr.co.sysavan.bodlebookiap.prefs.PrefsStorage;
import kr.co.sysavan.bodlebookiap.store.StoreItem;

/**
 * Once a day, recommends an item the user does not own. Going to the store needs a parents' check: a sum.
 */
public class RecommendManager {

    public enum RecommendEvent { RECOMMEND_SHOW, RECOMMEND_CLICK, RECOMMEND_CANCEL, KIDSLOCK_SHOW, KIDSLOCK_SUCCESS, KIDSLOCK_FAIL, GO_STORE }

    public interface Listener {
        void onEvent(RecommendEvent event);
    }

    private static RecommendManager instance;

    private Listener listener;
    private StoreItem current;

    public static RecommendManager getInstance() {
        if (instance == null) {
            instance = new RecommendManager();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getCurrentItemId() {
        return current == null ? null : current.packageName;
    }

    public void initialize(Activity activity, ArrayList<Runnable> queue) {
        PrefsStorage prefs = new PrefsStorage();
        prefs.init(activity);
        int today = (int) (System.currentTimeMillis() / 86400000L);
        // recommend_day holds the UTC day number of the last recommendation. Its default of -1
        // never matches a real day.
        if (prefs.getInt("recommend_day", -1) == today) {
            return;
        }
        for (StoreItem item : UserData.getInstance().items) {
            if (!UserData.getInstance().isOwned(item)) {
                // The day is recorded only when an item is found, so with everything owned the
                // scan repeats on every call.
                prefs.putInt("recommend_day", today);
                // Nothing is shown here. The caller decides when to run the queued runnable.
                queue.add(() -> recommend(activity, item));
                return;
            }
        }
    }

    private void recommend(Activity activity, StoreItem item) {
        current = item;
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.recommend_msg, item.title))
                .setPositiveButton(R.string.recommend_view, (dialog, which) -> {
                    listener.onEvent(RecommendEvent.RECOMMEND_CLICK);
                    checkParents(activity, item);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> listener.onEvent(RecommendEvent.RECOMMEND_CANCEL))
                .show();
        // This is reported after show returns, so RECOMMEND_SHOW follows the dialog's appearance.
        listener.onEvent(RecommendEvent.RECOMMEND_SHOW);
    }

    private void checkParents(Activity activity, StoreItem item) {
        Random random = new Random();
        int a = 2 + random.nextInt(8);
        // Each addend is 2 to 9, so the sum is 4 to 18. For example, with a = 3 and b = 7 the user
        // must type 10.
        int b = 2 + random.nextInt(8);
        EditText answer = new EditText(activity);
        answer.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.kidslock_msg, a, b))
                .setView(answer)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // This is an exact string match, so 010 or an empty field fails.
                    if (answer.getText().toString().equals(String.valueOf(a + b))) {
                        listener.onEvent(RecommendEvent.KIDSLOCK_SUCCESS);
                        listener.onEvent(RecommendEvent.GO_STORE);
                        PackagePreviewActivity.open(activity, item.packageName);
                    } else {
                        // A wrong answer cancels the dialog, so it and a back press both report
                        // KIDSLOCK_FAIL.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(dialog -> listener.onEvent(RecommendEvent.KIDSLOCK_FAIL))
                .show();
        listener.onEvent(RecommendEvent.KIDSLOCK_SHOW);
    }
}
