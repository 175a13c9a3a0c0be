/*
 * Opened with a package name in the extra "package". onCreate finds the catalog item with that
 * name and shows its title in a large TextView, appending the owned label when the user owns it.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.store.StoreItem;

/**
 * Shows one store item: its title, and whether it is owned.
 */
public class PackagePreviewActivity extends Activity {

    public static void open(Context context, String packageName) {
        context.startActivity(new Intent(context, PackagePreviewActivity.class).putExtra("package", packageName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setTextSize(24);
        // If no item matches, the view stays empty. If several items match, the last one's text is
        // shown.
        for (StoreItem item : UserData.getInstance().items) {
            if (item.packageName.equals(getIntent().getStringExtra("package"))) {
                view.setText(UserData.getInstance().isOwned(item) ? item.title + " · " + getString(R.string.owned) : item.title);
            }
        }
        setContentView(view);
    }
}
