/*
 * Creates a WebView in code as the activity's entire content view and loads the launching Intent's
 * URL string into it each time onCreate runs.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at the extra "url": the parents' notice.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        view.loadUrl(getIntent().getStringExtra("url"));
    }
}
