/*
 * A dialog hosting a WebView that loads requestUrl and watches each navigation. When a URL
 * starting with callbackUrl is reached, the values of the given keys are read from it and passed
 * to FlowResultHandler.onFinish. Cancelling or tapping the close image reports onCancel, and a
 * load error reports onError. The resultDelivered flag stops onFinish and onError after a cancel.
 * The WebView and close image stay hidden, and the container gone, until a page finishes. A
 * progress dialog shows while each page loads. onCreate must have run before a cancel, since the
 * cancel listener uses views built there.
 */
package com.dalvomex.external.social.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OAuth login custom dialog which does the work for some OAuth-based authentications,
 * such as Twitter, Facebook.
 */
public class OAuthDialog extends Dialog {
	private ProgressDialog progressDialog;
	private ImageView closeImage;
	private WebView webView;
	private RelativeLayout container;

	private FlowResultHandler flowResultHandler;
	/**
	 * Set only by the cancel listener and the close image; it is checked before onFinish and
	 * onError.
	 */
	private boolean resultDelivered;

	private final String requestUrl;
	private final String callbackUrl;
	private Context context;
	/**
	 * Parameter names read from the callback URL; null or empty gives onFinish an empty map.
	 */
	private List<String> keys;

	public OAuthDialog(Context context, List<String> keys, String requestUrl, String callbackUrl, FlowResultHandler flowResultHandler) {
		super(context);
		this.context = context;
		this.requestUrl = requestUrl;
		this.callbackUrl = callbackUrl;
		this.flowResultHandler = flowResultHandler;
		this.keys = keys;

		// Cancelling, for example with the back key, stops loading, closes the progress dialog and
		// this dialog, then reports onCancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Marked before loading stops, so a navigation or error that follows no longer
				// reports a result.
				resultDelivered = true;
				webView.stopLoading();
				progressDialog.dismiss();
				dismiss();
				flowResultHandler.onCancel();
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The progress dialog is its own window, so it is closed here, or it would stay on screen
		// after this dialog goes.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.progressDialog = new ProgressDialog(getContext());
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setMessage("Loading...");
		this.container = new RelativeLayout(getContext());
		this.container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Kept gone until the first page finishes, so an empty dialog is not shown while loading.
		this.container.setVisibility(View.GONE);

		createCloseImage();
		setUpWebView();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_RIGHT, this.webView.getId());
		this.closeImage.setLayoutParams(params);
		// Added after the WebView, so the RelativeLayout draws the close image above it.
		this.container.addView(this.closeImage);

		// A window feature must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(this.container);

		// Screen metrics come from an Activity context only; the window is widened to full screen
		// width and keeps its current height.
		if (this.context instanceof Activity) {
			Activity activity = (Activity) this.context;
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Window window = getWindow();
			window.setLayout(metrics.widthPixels, window.getAttributes().height);
		}
	}

	private void createCloseImage() {
		this.closeImage = new ImageView(getContext());
		this.closeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resultDelivered = true;
				webView.stopLoading();
				dismiss();
				flowResultHandler.onCancel();
			}
		});
		this.closeImage.setImageResource(android.R.drawable.btn_dialog);
		// Made visible in onPageFinished.
		this.closeImage.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		this.webView = new WebView(getContext());

		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setWebViewClient(getWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.loadUrl(requestUrl);
		this.webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		this.webView.setVisibility(View.INVISIBLE);
		this.container.addView(webView);
	}

	private WebViewClient getWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(callbackUrl)) {
					// Fragment parameters are read as query parameters
					url = url.replace("#", "");
					Uri uri = Uri.parse(url);
					Map<String, String> infos = new HashMap<String, String>();
					if (keys != null && keys.size() > 0){
						String value = null;
						for(String key : keys){
							value = uri.getQueryParameter(key);
							// A key missing from the URL is still put, with a null value.
							infos.put(key, value);
						}
					}
					progressDialog.dismiss();
					dismiss();
					if (!resultDelivered) {
						flowResultHandler.onFinish(infos);
					}
					return true;
				} else {
					// Other URLs load in this same WebView; returning true tells WebView the
					// navigation was handled here.
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				// Any load error ends the whole flow and reports onError unless a cancel already
				// delivered a result; there is no retry.
				super.onReceivedError(view, errorCode, description, failingUrl);
				view.stopLoading();
				progressDialog.dismiss();
				dismiss();
				if (!resultDelivered) {
					flowResultHandler.onError(errorCode, description, failingUrl);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url,
									  android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Runs for every page start, redirects included, so the WebView is hidden again
				// until that page finishes.
				progressDialog.show();
				webView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				webView.setVisibility(View.VISIBLE);
				closeImage.setVisibility(View.VISIBLE);

				// The container becomes visible on the first finished page and stays so.
				if (container.getVisibility() != View.VISIBLE) {
					container.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	public interface FlowResultHandler {
		public void onFinish(Map<String, String> parameters);

		public void onCancel();

		public void onError(int errorCode, String description, String failingUrl);
	}
}
