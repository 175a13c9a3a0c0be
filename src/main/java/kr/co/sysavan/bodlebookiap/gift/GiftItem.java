/*
 * An immutable record of one handed-out gift: its item id, and whether it was claimed when
 * UserData.reload built it.
 */
package kr.co.sysavan.bodlebookiap.gift;

public class GiftItem {

    public final int itemId;
    private final boolean claimed;

    public GiftItem(int itemId, boolean claimed) {
        this.itemId = itemId;
        this.claimed = claimed;
    }

    public boolean isClaimed() {
        return claimed;
    }
}
