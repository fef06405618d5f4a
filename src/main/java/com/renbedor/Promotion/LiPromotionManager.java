package com.renbedor.Promotion;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;

import java.util.List;

/**
 * LiPromotionManager is the communication manager toward the server on everything that relates to the Promotion object type.
 * <p>
 * You should not construct a new instance of the manager in order to perform any kind of communication.
 * Instead, call the necessary static function.
 * <p>
 * Requests are sent asynchronously; an optional callback is notified when the call completes.
 */
public class LiPromotionManager extends LiCoreManager {

    /**
     * Reader shared by all managers through LiCoreManager; this only exposes it to the Promotion
     * package.
     */
    protected static LiCoreDBmanager getDataSourceReader() {
        return datasourceReader;
    }

    /**
     * Writer counterpart of getDataSourceReader, likewise shared with LiCoreManager.
     */
    protected static LiCoreDBmanager getDataSourceWriter() {
        return datasourceWriter;
    }

    /**
     * Same request as the callback overload, but nobody is notified when it completes.
     */
    public static void GetPromotions() throws LiErrorHandler {
        GetPromotions(null);
    }

    /**
     * Returns right after queuing; the outcome, and any later error, reaches only the callback,
     * which may be null.
     */
    public static void GetPromotions(LiRequestConst.RequestCallback.LiCallBackGetPromotion callback) throws LiErrorHandler {

        LiObjRequest request = new LiObjRequest();
        request.setClassName(PromotionData.kClassName);
        request.setAction(LiRequestConst.RequestAction.GET_PROMOTION);
        // LITE is the query kind this fetch always uses.
        request.setGet(LiRequestConst.QueryKind.LITE);
        request.setCallback(callback);

        request.startASync();
    }

    /**
     * Reads only what Promotion already holds and sends no request, so the result can lag behind a
     * GetPromotions call still in flight.
     */
    public static List<Promotion> GetAvailablePromotions() {
        return Promotion.GetAvailablePromotions();
    }
}
