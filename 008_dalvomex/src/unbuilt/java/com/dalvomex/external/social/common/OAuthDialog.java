/*
 * Runs an OAuth-style authorization page inside a dialog and reports the outcome through
 * FlowResultHandler. onCreate builds a hidden container holding a WebView and a close button, and
 * starts loading authUrl. While pages load, the WebViewClient shows a progress dialog, and the
 * first finished page reveals the container. A navigation whose URL starts with redirectUrl is
 * intercepted: the requested query parameters are read, the dialog is dismissed and onFinish is
 * called. Load errors call onError, and cancelling or tapping close calls onCancel; the shared
 * resultDelivered flag keeps onFinish and onError quiet after a cancel.
 */
package com.dalvomex.external.social.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

public class OAuthDialog extends Dialog {

    private final String authUrl;
    private final String redirectUrl;
    /**
     * Set only by the cancel listener and the close button, and checked before onFinish and
     * onError, so a redirect or error that arrives after the user cancelled reports nothing more.
     */
    private boolean resultDelivered;
    private WebView webView;
    private RelativeLayout container;
    private ProgressDialog progressDialog;
    private FlowResultHandler resultHandler;
    /**
     * Names looked up in the redirect URL; with null or an empty list, onFinish receives an empty
     * map.
     */
    private List<String> queryParamNames;
    private ImageView closeButton;
    private Context context;

    public OAuthDialog(
            final Context context,
            List<String> queryParamNames,
            String authUrl,
            String redUrl,
            final FlowResultHandler resultHandler) {
        super(context);
        this.context = context;
        this.authUrl = authUrl;
        this.redirectUrl = redUrl;
        this.resultHandler = resultHandler;
        this.queryParamNames = queryParamNames;
        // Uses webView and progressDialog, which are created in onCreate, so this listener relies
        // on the dialog having been created before it is cancelled.
        setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resultDelivered = true;
                webView.stopLoading();
                resultHandler.onCancel();
                progressDialog.dismiss();
                dismiss();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // progressDialog exists only after onCreate, hence the null check; dismissing it here
        // keeps the progress window from outliving this dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        container = new RelativeLayout(getContext());
        container.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Kept GONE until the first onPageFinished, so the user never sees an empty frame while
        // the first page loads.
        container.setVisibility(View.GONE);
        createCloseButton();
        createWebView();
        RelativeLayout.LayoutParams closeButtonParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Reads webView's id, so createWebView must run before this line; adding the close button
        // after the WebView draws it on top.
        closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
        closeButton.setLayoutParams(closeButtonParams);
        container.addView(closeButton);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(container);

        // Only an Activity context gives access to the display metrics; the width is stretched to
        // the screen while the current height attribute is kept.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Window window = getWindow();
            window.setLayout(metrics.widthPixels, window.getAttributes().height);
        }
    }

    private void createCloseButton() {
        closeButton = new ImageView(getContext());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDelivered = true;
                webView.stopLoading();
                dismiss();
                resultHandler.onCancel();
            }
        });
        closeButton.setImageResource(17301527);
        // Hidden until a page finishes loading.
        closeButton.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(createWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Loading begins here during onCreate, before the dialog is on screen.
        webView.loadUrl(authUrl);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        webView.setVisibility(View.INVISIBLE);
        container.addView(webView);
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(redirectUrl)) {
                    Uri uri = Uri.parse(url.replace("#", ""));
                    Map<String, String> queryParams = new HashMap<>();
                    if(queryParamNames != null && queryParamNames.size() > 0) {
                        for(String parName : queryParamNames) {
                            // A name that is absent from the URL is stored with a null value.
                            queryParams.put(parName, uri.getQueryParameter(parName));
                        }
                    }
                    progressDialog.dismiss();
                    OAuthDialog.this.dismiss();
                    if (!resultDelivered) {
                        resultHandler.onFinish(queryParams);
                    }
                    // Returning true keeps the WebView from loading the redirect target itself.
                    return true;
                }
                // Any other URL is loaded explicitly in this same WebView rather than being handed
                // to an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Stops the load and closes both dialogs before reporting, so the failed page is
                // never shown.
                view.stopLoading();
                progressDialog.dismiss();
                OAuthDialog.this.dismiss();
                if (!resultDelivered) {
                    resultHandler.onError(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.show();
                // Each new page hides the WebView behind the progress dialog until onPageFinished
                // reveals it again.
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                webView.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                // Only the first finished page changes the container; later pages find it already
                // visible.
                if(container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Receives the outcome of the flow: onFinish gets the map keyed by queryParamNames, and
     * onError gets the WebView's error code, description and failing URL.
     */
    public interface FlowResultHandler {
        void onFinish(Map<String, String> queryParams);
        void onCancel();
        void onError(int errorCode, String description, String failingUrl);
    }
}
