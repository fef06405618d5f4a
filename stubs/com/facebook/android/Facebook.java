// Stand-in for the Facebook SDK, a sign-in service. Sign-in grants at once a token made from the
// app id and the permissions asked for; the Graph answers are made from the path and the
// parameters, for the user that the token names.
package com.facebook.android;

import java.net.MalformedURLException;
import java.io.IOException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Activity mAuthActivity;
	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int posts;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAuthActivity = activity;
		accessToken = appId + "|" + String.join(",", permissions);
		accessExpires = System.currentTimeMillis() + 3600 * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "3600");
		listener.onComplete(values);
	}

	/** Sign-in here never leaves for another activity, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** The Facebook id of the signed-in user: the same token always names the same user. */
	String userId() {
		return String.valueOf(Math.abs((long) accessToken.hashCode()));
	}

	public void dialog(Context context, String action, DialogListener listener) {
		dialog(context, action, new Bundle(), listener);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		// Completes at once with a made-up post_id, where the SDK shows a web dialog.
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("An active access token must be used"));
			return;
		}
		Bundle values = new Bundle();
		String to = parameters.getString("to");
		values.putString("post_id", (to == null ? userId() : to) + "_" + (++posts));
		listener.onComplete(values);
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws MalformedURLException, IOException {
		// The SDK sends the call anyway; here a Graph-style error comes back without a request.
		if (!isSessionValid())
			return "{\"error\":{\"message\":\"An active access token must be used\"}}";
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		String[] parts = path.replace("me", userId()).split("/");
		if ("DELETE".equals(httpMethod))
			return "true";
		if (parts.length == 1)
			return "{\"id\":\"" + parts[0] + "\"}";
		if ("POST".equals(httpMethod) && parts[1].equals("feed"))
			return "{\"id\":\"" + parts[0] + "_" + (++posts) + "\"}";
		return "{\"data\":[]}";
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}
}
