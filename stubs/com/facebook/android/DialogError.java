// Stand-in for the Facebook SDK (a sign-in service): a dialog that failed.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	/**
	 * The code and URL go only into the message; no getters.
	 */
	public DialogError(String message, int errorCode, String failingUrl) {
		super(message + " (" + errorCode + ") " + failingUrl);
	}
}
