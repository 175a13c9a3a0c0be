// Stand-in for the maker's sscoupon SDK (it can't be had). The coupon server's page is coupon.html in the
// patcher's folder; it reports through the JavaScript interface "sscoupon": gift(itemId, message),
// event(name, data) and close().
package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;

import kr.co.sysavan.sspatcher.storage.ExternalStorage;

public class SSCouponWebView extends WebView {

    private final CouponRequest request;
    private final Dialog dialog;

    public SSCouponWebView(Context context, CouponRequest request, Dialog dialog) {
        super(context);
        this.request = request;
        this.dialog = dialog;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "sscoupon");
        Uri page = Uri.fromFile(new File(ExternalStorage.getInstance().getFolder(), "coupon.html"));
        loadUrl(page.buildUpon().appendQueryParameter("provider", request.provider)
                .appendQueryParameter("code", request.code == null ? "" : request.code)
                .appendQueryParameter("debug", String.valueOf(request.debug)).build().toString());
    }

    @JavascriptInterface
    public void gift(String itemId, String message) {
        CouponPopup.Gift gift = new CouponPopup.Gift();
        gift.itemId = itemId;
        post(() -> request.listener.onGiftReceived(this, gift, message));
    }

    @JavascriptInterface
    public void event(String name, String data) {
        post(() -> request.listener.onCustomEvent(this, name, data));
    }

    @JavascriptInterface
    public void close() {
        post(dialog::dismiss);
    }
}
