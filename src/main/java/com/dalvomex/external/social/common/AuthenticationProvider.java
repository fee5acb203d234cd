package com.dalvomex.external.social.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

/**
 * This is the source for authentication providers which provide the
 * basic authentication, deauthentication and the parsing to the standard
 * JSON object suitable for the DalvoMex platform.
 */
public abstract class AuthenticationProvider {
	protected ProgressDialog progressDialog;

	public interface AuthenticationCallback {
		void onSuccess();

		void onCancel();

		void onError(Throwable t);
	}

	/**
	 * Replaces the earlier dialog reference without dismissing that dialog, so call dismissDialog
	 * first. The context must be able to show a dialog.
	 */
	protected void showDialog(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
	}

	/**
	 * Any exception from dismiss is ignored, so a dialog whose window is already gone does not
	 * crash the caller.
	 */
	protected void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows the progress dialog for a request that will answer callback; a dialog left from an
	 * earlier request is closed first. Call it on the main thread, before the work is queued.
	 */
	protected void beginRequest(Context context, AuthenticationCallback callback) {
		dismissDialog();
		showDialog(context);
	}

	/**
	 * Closes the dialog opened by beginRequest. Call it on the main thread, before the callback.
	 */
	protected void endRequest() {
		dismissDialog();
	}

	public abstract String getAuthType();

	public abstract JSONObject getAuthData();

	public abstract void authorize(AuthenticationCallback callback);

	public abstract boolean restoreAuthentication(JSONObject authData);

	public abstract void deauthorize();

	public abstract Platform getPlatform();

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUrl();

	public abstract String getAccessToken();

	public abstract String getAccessTokenUrl(Map<String, String> props);

	/**
	 * The callback receives the outcome of the token request.
	 */
	public abstract void requestAccessToken(Map<String, String> props, final AuthenticationCallback callback);

	public abstract void setContext(Context context);

	/**
	 * One way of authorizing (for example an SDK flow or a web flow). A provider picks one and
	 * forwards these calls to it.
	 */
	public abstract static class ProviderAdapter {
		public abstract void authorize(AuthenticationCallback callback);

		public abstract void requestAccessToken(Map<String, String> params, AuthenticationCallback callback);

		public abstract boolean restoreAuthentication(JSONObject authData);

		public abstract void deauthorize();

		/**
		 * Only flows that start another Activity for a result need this; the others ignore it.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		}
	}
}
