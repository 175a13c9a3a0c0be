// Stand-in for the maker's sspatcher SDK (it can't be had): what the patch server sent is read from patch.json
// in the patcher's folder: {"notice": {"version", "message", "forced"}, "popups": [{"name", "url", "image",
// "type": "Image" or "Dialog", "openArea" and "closeArea": [left, top, right, bottom]}]}.
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kr.co.sysavan.sspatcher.storage.ExternalStorage;
import kr.co.sysavan.sspatcher.view.PopupImageView;

public class PatcherManager {

    public enum NetworkState { None, Airplane, Wifi, Mobile }

    public enum PopupType { Image, Dialog }

    public interface ResultListener {
        void onResult(boolean result);
    }

    public static class UpdateNotice {
        public double version;
        public String message;
        public boolean forced;
    }

    public static class PopupConfig {
        public PopupType type;
        public Rect openArea;
        public Rect closeArea;
    }

    public class Popup {
        public String name;
        public String url;
        public String image;
        public PopupConfig config = new PopupConfig();

        public void onShown() {
            EventLogger.getInstance().log("popup_show", "name", name);
            shown().edit().putBoolean(name, true).apply();
        }

        public void onClicked() {
            EventLogger.getInstance().log("popup_click", "name", name);
        }

        public void onClosed() {
            EventLogger.getInstance().log("popup_close", "name", name);
        }
    }

    private static PatcherManager instance;

    private Activity activity;
    private ResultListener resultListener;

    public static PatcherManager getInstance() {
        if (instance == null) {
            instance = new PatcherManager();
        }
        return instance;
    }

    private JSONObject readPatch() {
        File file = new File(ExternalStorage.getInstance().getFolder(), "patch.json");
        try {
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")) : new JSONObject();
        } catch (IOException | JSONException e) {
            PatcherLog.error("PatcherManager", "patch.json", e);
            return new JSONObject();
        }
    }

    private SharedPreferences shown() {
        return activity.getSharedPreferences("sspatcher_popups", Activity.MODE_PRIVATE);
    }

    private static Rect area(JSONArray a) {
        return a == null ? null : new Rect(a.optInt(0), a.optInt(1), a.optInt(2), a.optInt(3));
    }

    public UpdateNotice getUpdateNotice() {
        JSONObject json = readPatch().optJSONObject("notice");
        if (json == null) {
            return null;
        }
        UpdateNotice notice = new UpdateNotice();
        notice.version = json.optDouble("version", -1);
        notice.message = json.optString("message");
        notice.forced = json.optBoolean("forced");
        return notice;
    }

    /** The first popup not shown yet, or with repeat the first of all. */
    public Popup nextPopup(boolean repeat) {
        JSONArray popups = readPatch().optJSONArray("popups");
        for (int i = 0; popups != null && i < popups.length(); i++) {
            JSONObject json = popups.optJSONObject(i);
            if (!repeat && shown().getBoolean(json.optString("name"), false)) {
                continue;
            }
            Popup popup = new Popup();
            popup.name = json.optString("name");
            popup.url = json.optString("url");
            popup.image = json.optString("image");
            popup.config.type = PopupType.valueOf(json.optString("type", "Image"));
            popup.config.openArea = area(json.optJSONArray("openArea"));
            popup.config.closeArea = area(json.optJSONArray("closeArea"));
            return popup;
        }
        return null;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public PopupImageView createImagePopupView(Popup popup) {
        File file = new File(ExternalStorage.getInstance().getFolder(), popup.image);
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            return null;
        }
        PopupImageView view = new PopupImageView(activity);
        view.setImageBitmap(bitmap);
        view.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        return view;
    }

    /** Its button opens the popup's link and reports true; closing it otherwise reports false. */
    public Dialog createPopupDialog(Popup popup) {
        boolean[] result = { false };
        return new AlertDialog.Builder(activity)
                .setMessage(popup.name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    result[0] = true;
                    popup.onClicked();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(popup.url)));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> resultListener.onResult(result[0]))
                .create();
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public void openMarket() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
