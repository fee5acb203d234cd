/*
 * Shows one FAQ entry in a WebView: the title and content from the arguments are put into a fixed
 * HTML page and loaded from that string. When it is not shown as a dialog, each resume looks up
 * new messages for the last help-center issue, updates the message count on the action provider
 * and may raise an alert. isResume is set on resume and cleared on pause, so a lookup that
 * finishes after the fragment is paused changes nothing. The two template arguments are stored in
 * the bundle by newInstance but are not read by this fragment.
 */
package com.dalvomex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.FileUtils;
import com.dalvomex.utils.ResourcesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MLQuestionDetailFragment extends Fragment {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_USER_TEMPLATE = "userTemplate";
    public static final String EXTRA_CURRENT_TEMPLATE = "currentTemplate";
    public static final String EXTRA_IS_DIALOG = "isDialog";

    private MLActivity activity;
    private String title;
    private String content;
    private boolean isDialog = false;
    /**
     * Null until the first onResume, which sets it before starting the lookup, so the lookup
     * callback never finds it unset.
     */
    private Boolean isResume;
    private MLActionProvider actionProvider;

    /**
     * The two-argument-less form always builds the non-dialog variant.
     */
    public static MLQuestionDetailFragment newInstance(String title, String content, String userTemplate, String currentTemplate) {
        return newInstance(title, content, userTemplate, currentTemplate, false);
    }

    public static MLQuestionDetailFragment newInstance(String title, String content, String userTemplate, String currentTemplate, boolean fromDialog) {
        MLQuestionDetailFragment fragment = new MLQuestionDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_TITLE, title);
        arguments.putString(EXTRA_CONTENT, content);
        arguments.putBoolean(EXTRA_IS_DIALOG, fromDialog);
        arguments.putString(EXTRA_USER_TEMPLATE, userTemplate);
        arguments.putString(EXTRA_CURRENT_TEMPLATE, currentTemplate);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        Bundle arguments = this.getArguments();
        // Without arguments the page shows an empty title and content, and the fragment behaves as
        // the non-dialog variant.
        if (arguments != null) {
            title = arguments.getString(EXTRA_TITLE);
            content = arguments.getString(EXTRA_CONTENT);
            isDialog = arguments.getBoolean(EXTRA_IS_DIALOG);
        } else {
            title = "";
            content = "";
            isDialog = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the hosting activity is not an MLActivity.
        activity = (MLActivity) getActivity();
        // Created with the view; the options menu and the message lookup in onResume both work on
        // this instance.
        actionProvider = new MLActionProvider(activity);
        return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_question_detail"), container, false);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = (WebView) ResourcesUtils.find(view, "ml_webview");
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a client keeps link navigation inside this WebView; the overrides only pass
        // through to the base class.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // Over-scroll effects are turned off only above Froyo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        }

        String template =
                "<!doctype html>" +
                        "<html>" +
                        "<head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, user-scalable=no, maximum-scale=1.0, initial-scale=1.0\"><title>Untitled Document</title>" +
                        "<style type=\"text/css\">\n" +
                        "#faq {\n" +
                        "padding-top: 5pt; padding-left: 10pt; padding-right: 10pt;" +
                        "padding-bottom: 15pt;}\n" +
                        "#faqtitle { font-size:18pt; color:#4a4a4a;}\n" +
                        "#faqcontent { font-size:11pt; color:#4a4a4a;}" +
                        "p { word-break: break-all; " +
                        " }\n" +
                        "</style>" +
                        "</head>\n" +
                        "<body>\n" +
                        "<div id='faqtitle'>{{title}}</div>" +
                        "<div id=\"faqcontent\">{{content}}</div>" +
                        "</body></html>";

        // Title is replaced before content, so a title whose text contains "{{content}}" would
        // have that text replaced too; both values go into the HTML as given, so markup in them is
        // rendered, not shown as text.
        template = template.replace("{{title}}", title);
        template = template.replace("{{content}}", content);

        // The page comes from this string, so showing an entry needs no network request.
        webView.loadDataWithBaseURL(null, template, "text/html", "utf-8", null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is enabled only when TestUtils.isDebug() is true, and only
            // from KitKat, where that call exists.
            if (TestUtils.isDebug()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

    }

    class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    private String downloadFile(String paramUrl) {
        InputStream input = null;
        HttpURLConnection connection = null;
        File outputFile = null;
        try {
            URL url = new URL(paramUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            connection.setConnectTimeout(15 * 1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            input = connection.getInputStream();
            return FileUtils.readString(input);

        } catch (IOException error) {
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog variant skips the lookup entirely and leaves isResume as it was.
        if (isDialog) {
            return;
        }

        isResume = true;
        // With no earlier issue there is nothing to look up, and the count is left as it is.
        String issueId = MLHelpCenter.getLastIssueId();
        if (TextUtils.isEmpty(issueId)) {
            return;
        }
        MLIssueManager.findNewMessages(issueId, new FindCallback<MLMessage>() {
            @Override
            public void done(List<MLMessage> objects, MLException e) {
                // The lookup may finish after the activity has gone; nothing is touched then.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (!isResume) {
                    return;
                }
                // Error code 101 resets the count to 0; any other error leaves the count
                // unchanged.
                if (e != null && e.getCode() == 101) {
                    actionProvider.setMessageCount(0);
                    return;
                } else if (e != null) {
                    return;
                }
                // The count shown is the size of the returned list; the alert appears only when
                // MLHelpCenter.shouldAlertNewMessage() says so.
                actionProvider.setMessageCount(objects.size());
                if (MLHelpCenter.shouldAlertNewMessage()) {
                    new AlertDialog.Builder(activity).setMessage(ResourcesUtils.str("ml_hc_msg_notifyHasNewMessage"))
                            .setPositiveButton(ResourcesUtils.str("ml_hc_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so a lookup still running from onResume is ignored when it finishes.
        isResume = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is always provided; the contact action is added only outside the dialog
        // variant.
        actionProvider.provideMenu(inflater, menu);

        if (!isDialog) {
            actionProvider.provideContact();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the whole activity; every item returns true, so no selection falls through
        // to other handlers.
        if (id == android.R.id.home) {
            activity.finish();
        }
        return true;
    }

}
