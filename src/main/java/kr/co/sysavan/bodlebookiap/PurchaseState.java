/*
 * A singleton that holds the list's current tab, written by ScrollToTopController.start, and turns
 * it into a title.
 */
package kr.co.sysavan.bodlebookiap;

/**
 * The list's tab: 0 the library of owned items, 2 the store of all items.
 */
public class PurchaseState {

    private static PurchaseState instance;

    private int state = 0;
    private int phase = 0;

    public static PurchaseState getInstance() {
        if (instance == null) {
            instance = new PurchaseState();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public String getCurrentTitle() {
        // Only 0 maps to library. Every other value, 2 included, reads as store.
        return state == 0 ? "library" : "store";
    }
}
