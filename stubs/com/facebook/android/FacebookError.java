// Stand-in for the Facebook SDK (a sign-in service): an error it reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
