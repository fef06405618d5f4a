package com.renbedor.RenbedorManager;

import android.content.Context;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;

/**
 * The app's entry to start the SDK with the settings of LiConfig.
 */
public class LiManager {

	/**
	 * Passes LiConfig's ApplicationId, so set it before calling this.
	 */
	public static void initialize(Context context, LiObjRequest.LiCallbackInitialize callback) throws LiErrorHandler {
		Renbedor.initializeRenbedor(context, LiConfig.getApplicationId(), callback);
	}
}
