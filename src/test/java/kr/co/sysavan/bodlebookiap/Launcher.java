/*
 * A tool rather than a check: one test with no assertions starts MainActivity with the store id
 * set, lets the start-up queue run and prints every visible text on the screen and in the open
 * dialog.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app under Robolectric on a device with storage and network, optionally opened by the link
 * -Durl=..., and prints what the screen then shows.
 */
public class Launcher extends AppTestBase {

    @Test
    public void launch() {
        AppConfig.storeId = GOOGLE_MARKET;
        // With no url property, the start carries no link.
        start(System.getProperty("url"));
        idle();
        print("screen", activity.getWindow().getDecorView());
        Dialog dialog = dialog();
        if (dialog != null && dialog.isShowing()) {
            print("dialog", dialog.getWindow().getDecorView());
        }
    }

    private void print(String where, View view) {
        // Visibility is tested on each view itself, so a visible text inside a hidden group still
        // prints.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            System.out.println(where + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(where, ((ViewGroup) view).getChildAt(i));
        }
    }
}
