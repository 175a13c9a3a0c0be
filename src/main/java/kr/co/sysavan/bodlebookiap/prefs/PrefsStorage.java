/*
 * Wraps the private SharedPreferences file bodlebook for int values. init must precede any get or
 * put, and all instances share one key space.
 */
package kr.co.sysavan.bodlebookiap.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStorage {

    private SharedPreferences prefs;

    public void init(Context context) {
        prefs = context.getSharedPreferences("bodlebook", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
