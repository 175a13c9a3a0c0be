// Stand-in for the maker's sscoupon SDK (it can't be had): what a coupon popup asks the coupon page for.
package kr.co.sysavan.sscoupon;

public class CouponRequest {

    String code;
    boolean debug;
    String provider;
    CouponListener listener;

    public CouponRequest() {
    }

    public CouponRequest(String code) {
        this.code = code;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setListener(CouponListener listener) {
        this.listener = listener;
    }
}
