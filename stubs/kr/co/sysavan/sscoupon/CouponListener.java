// Stand-in for the maker's sscoupon SDK (it can't be had): what the coupon page reports.
package kr.co.sysavan.sscoupon;

public interface CouponListener {

    void onClosed();

    boolean onCustomEvent(SSCouponWebView view, String event, String data);

    boolean onGiftReceived(SSCouponWebView view, CouponPopup.Gift gift, String message);
}
