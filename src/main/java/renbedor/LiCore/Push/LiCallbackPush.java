package renbedor.LiCore.Push;

import renbedor.LiCore.LiErrorHandler;

/**
 * The result of sending a push message.
 */
public interface LiCallbackPush {
	/**
	 * Carries no result; only success or the error is reported.
	 */
	void onComplete();

	void onFailure(LiErrorHandler e);
}
