package renbedor.LiCore.communication;

import java.io.InputStream;
import java.util.List;

import android.graphics.Bitmap;

import renbedor.LiCore.LiErrorHandler;

/**
 * Callbacks the app implements for user actions, conflicts and cached files.
 */
public class LiCallback {

	/** The result of REGISTER_USER, LOGIN_USER, LOGOUT_USER and the other user actions. */
	public interface LiCallbackUser {
		/**
		 * The action says which request finished, since one callback may serve several.
		 */
		void onSuccessfull(LiRequestConst.RequestAction action);

		void onFailure(LiRequestConst.RequestAction action, LiErrorHandler e);
	}

	/** The actions the server refused as older than what it holds. */
	public interface LiCallbackConflict {
		/**
		 * The whole list comes in one call, not one call for each conflict.
		 */
		void onReceivedConflict(List<LiRequestConst.ActionResponse> conflicts);
	}

	/** A file or image from LiFileCacher. */
	public interface LiCallbackGetCachedFile {
		void onSuccessfull(InputStream stream);

		void onSuccessfullBitmap(Bitmap bitmap);

		void onFailure(LiErrorHandler e);
	}
}
