// Stand-in for the Facebook SDK (a sign-in service): runs Facebook's calls on a thread of their
// own and hands the answers to a listener.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.content.Context;
import android.os.Bundle;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					// FileNotFound and MalformedURL errors reach onIOException here, not their own
					// callbacks.
					listener.onComplete(facebook.logout(context), null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				// FileNotFound and MalformedURL errors reach onIOException here, not their own
				// callbacks.
				try {
					listener.onComplete(facebook.request(graphPath, parameters, httpMethod), state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}
}
