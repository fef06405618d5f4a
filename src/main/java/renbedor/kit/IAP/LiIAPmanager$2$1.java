package renbedor.kit.IAP;

/**
 * Task run after the inventory callback completes; it reloads the virtual good inventory.
 */
class LiIAPmanager$2$1 implements Runnable {
    /**
     * Holds the enclosing callback object, which run never reads.
     */
    final LiIAPmanager$2 callback;

    LiIAPmanager$2$1(LiIAPmanager$2 callback) {
        this.callback = callback;
    }

    public void run() {
        LiIAPmanager.ReloadVirtualGoodInventory();
    }
}
