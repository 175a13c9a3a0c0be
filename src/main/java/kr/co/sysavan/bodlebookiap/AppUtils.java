/*
 * Keeps one application-wide Context in a static field and offers helpers that use it: a network
 * check and short toasts. setContext must run before any helper, and it also hands the same
 * Context to BalloonManager.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import kr.co.sysavan.BalloonManager;
import kr.co.sysavan.sspatcher.PatcherManager;

public class AppUtils {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppUtils.context = context;
        BalloonManager.getInstance().setContext(context);
    }

    public static PatcherManager.NetworkState getNetworkState() {
        // Airplane mode is checked first, so it wins even when Wi-Fi has been switched back on.
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            return PatcherManager.NetworkState.Airplane;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return PatcherManager.NetworkState.None;
        }
        // Any connected network type other than Wi-Fi, such as Ethernet, is reported as Mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? PatcherManager.NetworkState.Wifi : PatcherManager.NetworkState.Mobile;
    }

    public static void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastResource(int resId) {
        showToast(context.getString(resId));
    }
}
