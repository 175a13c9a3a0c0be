/*
 * A mutable data holder that PromotionCache fills and PromotionManager compares against today's
 * date string.
 */
package kr.co.sysavan.bodlebookiap.promotion;

/**
 * A promotion that gives an item from its start to its end day (yyyy-MM-dd).
 */
public class Promotion {

    public int id;
    public int itemId;
    public String message;
    public String start;
    public String end;
}
