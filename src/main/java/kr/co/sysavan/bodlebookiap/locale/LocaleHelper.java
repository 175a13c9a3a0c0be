/*
 * Forces an activity's resources to the Chinese locale by changing their configuration object in
 * place and pushing it back, so later string lookups through those resources use it.
 */
package kr.co.sysavan.bodlebookiap.locale;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Shows the activity's resources in Chinese.
     */
    public static void apply(Activity activity) {
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.CHINESE);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
