/*
 * Plain data for one store product: its ids, package, title and the items it grants.
 */
package kr.co.sysavan.bodlebookiap.store;

public class StoreItem {

    public int id;
    public String productId;
    public String packageName;
    public String title;
    /** The items that buying this one gives: itself, or a set's books. */
    public int[] bundleIds;
}
