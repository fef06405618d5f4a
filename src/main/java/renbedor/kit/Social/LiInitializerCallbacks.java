/*
 * Groups the callback interfaces for logout, return to online, profile fetch and device
 * registration. Both logout callbacks receive a RequestAction as the reason.
 */
package renbedor.kit.Social;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;

public class LiInitializerCallbacks
{
	/**
	 * Declared protected, so only code in this package or in subclasses of LiInitializerCallbacks
	 * can use it.
	 */
	protected interface LiCallbackManage
	{
		public void onReturnToOnline();
		public void onLogout( LiRequestConst.RequestAction resonAction  );
	}

	public interface LiCallBackLogout
	{
		void onLogout( LiRequestConst.RequestAction resonAction  );
	}

	public interface GetProfileCallBack
	{
		public void onComplete();
		public void onFailure( LiErrorHandler error );
	}

	public interface RegisterDeviceCallBack
	{
		public void onSuccessfullResponse( LiRequestConst.LiObjResponse response );
		public void onFailureResponse(  LiRequestConst.LiObjResponse response   );
	}
}
