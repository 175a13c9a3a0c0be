// Stand-in for the maker's sscoupon SDK (it can't be had): a dialog holding the coupon page.
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.app.Dialog;

public class CouponPopup {

    public static class Gift {
        public String itemId;
    }

    public static void show(Activity activity, CouponRequest request) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new SSCouponWebView(activity, request, dialog));
        dialog.setOnDismissListener(d -> request.listener.onClosed());
        dialog.show();
    }
}
