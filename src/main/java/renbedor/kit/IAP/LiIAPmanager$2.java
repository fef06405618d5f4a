package renbedor.kit.IAP;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;

class LiIAPmanager$2 implements LiRequestConst.RequestCallback.GetVirtualGoodInventory {
    LiIAPmanager$2() {
    }

    /**
     * Failures are ignored, so the inventory is not reloaded after a failed request.
     */
    @Override
    public void onFailure(LiErrorHandler errorHandler) {
    }

    @Override
    public void onCompleteGetInventory() {
        Runnable refreshInventory = new LiIAPmanager$2$1(this);
        // run() runs the task on the calling thread; no new thread is started, so the reload
        // finishes before this method returns.
        new Thread(refreshInventory).run();
    }
}
