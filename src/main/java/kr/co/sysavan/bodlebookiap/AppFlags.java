/*
 * Copies what the Intent that opened the app asks for, a coupon to redeem and a notice to show,
 * into static fields that later code reads.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Intent;
import android.net.Uri;

import kr.co.sysavan.sscoupon.CouponRequest;

public class AppFlags {

    public static boolean refreshLibrary = false;
    public static boolean startupForced = false;
    public static CouponRequest pendingCoupon;
    public static String noticeMessage;

    /**
     * Reads the coupon code and the notice text that the link or notification opening the app carries, as
     * the link's query parameters or the Intent's extras "coupon" and "notice". Either lands the user on tab 0.
     */
    public static void load(Intent intent) {
        String coupon = read(intent, "coupon");
        noticeMessage = read(intent, "notice");
        // pendingCoupon is only replaced, never cleared here, so an Intent without a coupon leaves
        // an earlier request in place, while noticeMessage is always overwritten, possibly with
        // null.
        if (coupon != null) {
            pendingCoupon = new CouponRequest(coupon);
        }
        startupForced = coupon != null || noticeMessage != null;
    }

    private static String read(Intent intent, String key) {
        Uri data = intent.getData();
        // The Uri is checked for being hierarchical first because Uri.getQueryParameter throws on
        // opaque URIs. A query parameter wins over an extra of the same name.
        String value = data != null && data.isHierarchical() ? data.getQueryParameter(key) : null;
        return value != null ? value : intent.getStringExtra(key);
    }
}
