// Stand-in for the maker's sspatcher SDK (it can't be had): its log, on Android's Log.
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class PatcherLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
