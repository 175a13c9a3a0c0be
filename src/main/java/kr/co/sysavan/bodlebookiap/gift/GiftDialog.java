/*
 * The list of titles is a snapshot taken when the dialog is built. The button claims every
 * handed-out gift through UserData, posts a TabSelectedEvent for tab 0 so the list shows owned
 * items, then closes the dialog.
 */
package kr.co.sysavan.bodlebookiap.gift;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScrollToTopController;
import kr.co.sysavan.bodlebookiap.UserData;

/**
 * Lists the gifts not claimed yet, with a button that claims them and shows them in the library (tab 0).
 */
public class GiftDialog extends Dialog {

    public GiftDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (GiftItem gift : UserData.getInstance().gifts) {
            if (!gift.isClaimed()) {
                TextView title = new TextView(context);
                title.setText(UserData.getInstance().findItem(gift.itemId).title);
                layout.addView(title);
            }
        }
        Button button = new Button(context);
        button.setText(R.string.gift_receive);
        button.setOnClickListener(view -> {
            // The loop ends because each markGiftClaimed call claims the next gift and reloads
            // gifts. Once the counter reaches the handed count, shouldShow returns false.
            while (shouldShow()) {
                UserData.getInstance().markGiftClaimed();
            }
            EventBus.getDefault().post(new ScrollToTopController.TabSelectedEvent(getOwnerActivity(), 0));
            dismiss();
        });
        layout.addView(button);
        setContentView(layout);
    }

    /**
     * True while any handed-out gift is unclaimed. Gifts not yet handed out do not count.
     */
    public static boolean shouldShow() {
        for (GiftItem gift : UserData.getInstance().gifts) {
            if (!gift.isClaimed()) {
                return true;
            }
        }
        return false;
    }
}
