/*
 * Shows a marketing message as a dialog whose content is an HTML file loaded into a WebView, laid
 * out as a centered card, a full-screen sheet, or a top or bottom banner. newInstance stores the
 * message, and onCreateDialog builds a MarketingDialog that reads the message, builds a hidden
 * container with the WebView and a drawn close button, sizes the window and then loads the HTML.
 * When the page finishes, the WebView client injects a viewport meta tag sized to the screen,
 * reveals the container, plays the entry animation and tracks an impression. The close button, the
 * back key and the close link share the exitAnimatable flag, so only the first of them starts the
 * exit animation, whose end dismisses the dialog. The dismiss button location and image are
 * static, so every instance uses them.
 */
package com.dalvomex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MarketingDialogFragment extends DialogFragment {

    public static final String TAG = "ML[MarketingDialogFragment]";

    /**
     * Name under which MarketingJavaScriptHandler is exposed to page script; the page calls
     * close() on the global object of this name.
     */
    private static final String SCHEMA = "las";

    private static final int CLOSE_BUTTON_ID = 1;
    /**
     * The web view needs an id because the close button is aligned to it with a RelativeLayout
     * rule, and rules refer to views by id.
     */
    private static final int WEB_VIEW_ID = 2;

    /**
     * Set only through newInstance and not saved in a Bundle; it outlives configuration changes
     * only because onCreate retains the instance. When null, the dialog dismisses itself in its
     * constructor.
     */
    private MarketingMessage marketingMessage;
    /**
     * Reached from handleUrl and the JavaScript handler to start the exit animation.
     */
    private MarketingDialog marketingDialog;

    // Static attributes
    private static MLMarketing.InAppMessageDismissButtonLocation dismissButtonLocation = MLMarketing.InAppMessageDismissButtonLocation.RIGHT;
    /**
     * Shared by all instances. When non-null, CloseButton makes itself 40 dip instead of 30 and
     * draws this bitmap instead of its own.
     */
    private static Bitmap dismissButtonImage;

    public static MarketingDialogFragment newInstance(MarketingMessage marketingMessage) {
        MarketingDialogFragment fragment = new MarketingDialogFragment();
        fragment.marketingMessage = marketingMessage;
        return fragment;
    }

    /**
     * Read when each dialog builds its views and again on every CloseButton draw, so a change
     * affects later dialogs and the next redraw.
     */
    static void setDismissButtonLocation(MLMarketing.InAppMessageDismissButtonLocation dismissButtonLocation) {
        MarketingDialogFragment.dismissButtonLocation = dismissButtonLocation;
    }

    /**
     * The old bitmap is recycled unless the same object is passed again, which would otherwise
     * recycle the bitmap being installed. Passing null recycles the old image and brings back the
     * drawn default; callers must not use the replaced bitmap afterwards.
     */
    static void setDismissButtonImage(Bitmap bitmap) {
        if (null != dismissButtonImage && dismissButtonImage != bitmap) {
            dismissButtonImage.recycle();
        }
        dismissButtonImage = bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps marketingMessage across configuration changes;
        // onDestroyView depends on this being set.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog constructor reads marketingMessage from this fragment, so newInstance must
        // have run first.
        this.marketingDialog = new MarketingDialog(getActivity());
        return marketingDialog;
    }

    /**
     * Starts true; the close button, back key and close link each getAndSet it to false, so only
     * the first of them starts the exit animation.
     */
    private final AtomicBoolean exitAnimatable = new AtomicBoolean(true);

    /**
     * Cleared on the first page finish so a later reload of the page does not replay the entry
     * animation.
     */
    private final AtomicBoolean enterAnimatable = new AtomicBoolean(true);

    /**
     * Inner class, so it reads the fragment's marketingMessage and both animation flags directly.
     */
    class MarketingDialog extends Dialog {
        /**
         * Content width and height in dip from the message; height / width gives the aspect ratio
         * used for the window and web view sizes.
         */
        private float width;
        private float height;
        private String location;
        private String htmlPath;
        private String html;

        private TranslateAnimation animCenterIn;
        private TranslateAnimation animCenterOut;

        private TranslateAnimation animTopIn;
        private TranslateAnimation animTopOut;

        private TranslateAnimation animBottomIn;
        private TranslateAnimation animBottomOut;

        private TranslateAnimation animFullIn;
        private TranslateAnimation animFullOut;

        private RelativeLayout container;
        private RelativeLayout dialogLayout;
        private CloseButton closeButton;
        private MarketingWebView webView;

        /**
         * Filled by adjustLayout and read later by onPageFinished, so adjustLayout must run before
         * the page loads.
         */
        private DisplayMetrics mMetrics;

        /**
         * Margin in dip, converted to pixels with rounding: at density 2 it becomes 20 px.
         */
        private static final int MARGIN = 10;
        /**
         * Caps banner width: at density 3 the cap is 1080 px, and the shorter screen side may
         * lower it further.
         */
        private static final int MAX_BANNER_WIDTH_DIP = 360;

        public MarketingDialog(Context context) {
            super(context);
            MLLog.d(TAG, "A new MarketingDialog is created.");
            // A missing message leaves the dialog with no views and dismisses it at once.
            if (null == marketingMessage) {
                dismiss();
                return;
            }
            MLLog.d(TAG, "Display " + marketingMessage.getFromCampaign().getTitle() + " : " + marketingMessage.getFromCampaign().getTargetCreativeId());

            processArguments();
            if (null == htmlPath) {
                // With no HTML path no views are built. The dismiss is posted to the main thread
                // and runs after the constructor returns.
                DalvoMex.workerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                return;
            }
            // A null result means the file could not be read and is handled like a missing path.
            html = FileHandles.absolute(new File(htmlPath)).tryReadString();
            if (null == html) {
                DalvoMex.workerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                return;
            }

            // Order matters: setUpViews creates the views adjustLayout resizes, the animations
            // must exist before any enter or exit, and loading comes last so onPageFinished finds
            // mMetrics filled.
            setUpViews();
            createAnimations();
            adjustLayout();
            // The HTML is passed as data with a null base URL and null MIME type.
            webView.loadDataWithBaseURL(null, html, null, "UTF-8", null);
        }

        /**
         * Every animation moves only vertically, by a fraction of the parent's height, over 500
         * ms. The in animations go from 1 to 0 (rising from below), except the top one, which goes
         * from -1 to 0 (dropping from above); the out animations reverse these.
         */
        private void createAnimations() {
            animCenterIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);
            animCenterIn.setDuration(500);

            animCenterOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
            animCenterOut.setDuration(500);

            animTopIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f);
            animTopIn.setDuration(500);

            animTopOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f);
            animTopOut.setDuration(500);

            animBottomIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);
            animBottomIn.setDuration(500);

            animBottomOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
            animBottomOut.setDuration(500);

            animFullIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);
            animFullIn.setDuration(500);

            animFullOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
            animFullOut.setDuration(500);

            // The end of any exit animation dismisses the dialog; an exception from dismiss is
            // logged instead of being thrown out of the animation callback.
            Animation.AnimationListener onOut = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        MarketingDialog.this.dismiss();
                    } catch (Exception e) {
                        MLLog.e(TAG, e);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
            animCenterOut.setAnimationListener(onOut);
            animTopOut.setAnimationListener(onOut);
            animBottomOut.setAnimationListener(onOut);
            animFullOut.setAnimationListener(onOut);

            // The entry listener has empty callbacks; finishing an entry animation triggers
            // nothing.
            Animation.AnimationListener onIn = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
            animCenterIn.setAnimationListener(onIn);
            animTopIn.setAnimationListener(onIn);
            animBottomIn.setAnimationListener(onIn);
            animFullIn.setAnimationListener(onIn);
        }

        private void adjustLayout() {
            WindowManager wm = MarketingDialogFragment.this.getActivity().getWindowManager();
            mMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(mMetrics);

            // Float division: a 300 x 250 message gives 0.8333. A width of 0 yields Infinity or
            // NaN rather than an exception.
            float aspectRatio = height / width;
            // Example: density 2 on a 1080 x 1920 screen gives min(720, 1080) = 720 px.
            float bannerWidth = Math.min(MAX_BANNER_WIDTH_DIP * mMetrics.density, Math.min(mMetrics.widthPixels, mMetrics.heightPixels));

            Window window = getWindow();

            WindowManager.LayoutParams wlp = window.getAttributes();

            // A transparent background means only the container's views are visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind, so the
            // activity stays usable around a banner.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            // Center: the window fills the display and the web view gets min(bannerWidth - 2m,
            // width in px) + 2m. At density 2 with m = 20, bannerWidth 720 and a 300 x 250
            // message: min(680, 600) = 600, so 640 wide and 600 * 0.8333 + 40 = 540 high.
            if ("center".equals(location)) {
                window.setLayout(mMetrics.widthPixels, mMetrics.heightPixels);

                int margin = (int) (MARGIN * mMetrics.density + 0.5f);

                RelativeLayout.MarginLayoutParams marginLayoutParams = (RelativeLayout.MarginLayoutParams) webView.getLayoutParams();
                marginLayoutParams.width = (int) Math.min(bannerWidth - (margin << 1), (int) (width * mMetrics.density + 0.5f)) + (margin << 1);
                marginLayoutParams.height = (int) (Math.min(bannerWidth - (margin << 1), (int) (width * mMetrics.density + 0.5f)) * aspectRatio) + (margin << 1);
                marginLayoutParams.setMargins(margin, margin, margin, margin);
                webView.setLayoutParams(marginLayoutParams);
                webView.requestLayout();

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                // The negative right margin pushes the close button m pixels past the web view's
                // right edge.
                lp.setMargins(0, 0, -margin, 0);
                closeButton.setLayoutParams(lp);
                closeButton.requestLayout();
            } else if ("full".equals(location)) {
                // Full: the window takes the whole display and the web view keeps the layout
                // params set in its constructor.
                window.setLayout(mMetrics.widthPixels, mMetrics.heightPixels);
            } else if ("top".equals(location)) {
                wlp.y = -268435455;
                wlp.dimAmount = 0;
                window.setLayout((int) (bannerWidth), (int) (bannerWidth * aspectRatio + 0.5f));
            } else if ("bottom".equals(location)) {
                wlp.y = 268435455;
                wlp.dimAmount = 0;
                window.setLayout((int) (bannerWidth), (int) (bannerWidth * aspectRatio + 0.5f));
            } else {
                dismiss();
                return;
            }

            // Hide the status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        /**
         * Must run before the constructor checks htmlPath.
         */
        private void processArguments() {
            location = marketingMessage.getLocation();
            width = marketingMessage.getWidth();
            height = marketingMessage.getHeight();
            htmlPath = marketingMessage.getHtmlPath();
        }

        /**
         * The container starts GONE and is shown only in onPageFinished, so an unsized or empty
         * page is never visible.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void setUpViews() {
            // 总容器
            container = new RelativeLayout(getContext());
            container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.setVisibility(View.GONE);

            // dialog容器
            dialogLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            dialogLayout.setLayoutParams(lp);
            container.addView(dialogLayout);

            // webView容器
            webView = new MarketingWebView(getContext());
            webView.setId(MarketingDialogFragment.WEB_VIEW_ID);
            // Content debugging is switched on only for KitKat and later, and only when TestUtils
            // reports debug.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (TestUtils.isDebug()) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
            dialogLayout.addView(webView);

            // 关闭窗口的x叉
            closeButton = new CloseButton(getContext());
            // Guarded by exitAnimatable, so repeated taps start the exit animation once.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exitAnimatable.getAndSet(false)) {
                        dismissWithAnimation();
                    }
                }
            });

            // RIGHT aligns the button's right edge with the web view's; with no rule the button
            // sits at the layout's top-left. It is added after the web view, so it draws on top.
            if (dismissButtonLocation == MLMarketing.InAppMessageDismissButtonLocation.RIGHT) {
                lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
                closeButton.setLayoutParams(lp);
            }
            dialogLayout.addView(closeButton);

            // Android requires window features to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(container);
        }

        /**
         * Posted to the main looper because page script calls arrive through the JavaScript
         * interface off the main thread, and views must be animated on the main thread.
         */
        private void dismissWithAnimation() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Without a message there is no location to animate, so the dialog is
                    // dismissed directly.
                    if (null == marketingMessage) {
                        dismiss();
                        return;
                    }
                    String location = marketingMessage.getLocation();
                    if ("center".equals(location)) {
                        container.startAnimation(animCenterOut);
                    } else if ("full".equals(location)) {
                        container.startAnimation(animFullOut);
                    } else if ("top".equals(location)) {
                        container.startAnimation(animTopOut);
                    } else if ("bottom".equals(location)) {
                        container.startAnimation(animBottomOut);
                    }
                }
            });
        }

        /**
         * Called only from onPageFinished, once, while enterAnimatable is still set.
         */
        private void enterWithAnimation() {
            String location = marketingMessage.getLocation();
            if ("center".equals(location)) {
                container.startAnimation(animCenterIn);
            } else if ("full".equals(location)) {
                container.startAnimation(animFullIn);
            } else if ("top".equals(location)) {
                container.startAnimation(animTopIn);
            } else if ("bottom".equals(location)) {
                container.startAnimation(animBottomIn);
            }
        }

        /**
         * Frees the close button's drawn bitmap; after this onDraw draws nothing unless a static
         * image is set.
         */
        @Override
        protected void onStop() {
            if (null != closeButton) {
                closeButton.release();
            }
            super.onStop();
        }

        /**
         * The back key is always consumed; the first press starts the exit animation and later
         * presses do nothing while the flag is false.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (exitAnimatable.getAndSet(false)) {
                    dismissWithAnimation();
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * close() calls dismissWithAnimation directly, without checking exitAnimatable.
     */
    private class MarketingJavaScriptHandler {
        @JavascriptInterface
        public void close() {
            MLLog.d(TAG, "close");
            marketingDialog.dismissWithAnimation();
        }
    }

    class MarketingWebView extends WebView {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        public MarketingWebView(Context context) {
            super(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            setLayoutParams(params);
            setBackgroundColor(Color.TRANSPARENT);

            // The initial scale works together with the wide viewport setting and the viewport tag
            // injected in onPageFinished.
            setInitialScale(1);

            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            // The client gets the activity when the web view is built.
            setWebViewClient(new MarketingWebViewClient(MarketingDialogFragment.this.getActivity()));

            WebSettings s = getSettings();
            s.setJavaScriptEnabled(true);

            // JavaScript is enabled above so page script can reach this handler under the SCHEMA
            // name.
            addJavascriptInterface(new MarketingJavaScriptHandler(), SCHEMA);

            s.setUseWideViewPort(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (TestUtils.isTest()) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        }

        /**
         * firstView belongs to each client instance, so impressions are counted per web view.
         */
        class MarketingWebViewClient extends WebViewClient {
            private Activity activity;

            private boolean firstView;

            MarketingWebViewClient(Activity activity) {
                this.activity = activity;
                firstView = true;
            }

            /**
             * Returning true from handleUrl stops the WebView from loading the URL itself; false
             * lets it load as usual.
             */
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Filled by adjustLayout, which the dialog constructor runs before loading the
                // page.
                DisplayMetrics metrics = marketingDialog.mMetrics;

                // For center layouts both side margins are subtracted: at density 2 this gives 2 *
                // 20 = 40 px.
                int margin = marketingMessage.getLocation().equals("center") ? (((int) (MarketingDialog.MARGIN * metrics.density + 0.5f)) << 1) : 0;

                // Content is capped by the shorter screen side for width and the longer one for
                // height. Example: 1080 x 1920 at density 2, centered, 300 dip wide: 600 px fits
                // under 1040, so the tag width is 300. A 600-dip width would give 1200 px, capped
                // to 1040, which is 520.
                int maxWidth = Math.min(metrics.widthPixels, metrics.heightPixels) - margin;
                int maxHeight = Math.max(metrics.widthPixels, metrics.heightPixels) - margin;
                // Calculate actual width based on density
                float metatagWidth = Math.min(maxWidth, ((int) (marketingDialog.width * metrics.density + 0.5f))) / metrics.density;
                float metatagHeight = Math.min(maxHeight, ((int) (marketingDialog.height * metrics.density + 0.5f))) / metrics.density;

                // Appends a viewport meta tag to the page head with the computed size, turning off
                // user scaling.
                view.loadUrl(String.format("javascript:(function() {" +
                                "  var viewportNode = document.createElement('meta');" +
                                "  viewportNode.name    = \'viewport\';" +
                                "  viewportNode.content = \'width=%f, height=%f, user-scalable=no, minimum-scale=.25, maximum-scale=1\';" +
                                "  viewportNode.id      = \'metatag\';" +
                                "  document.getElementsByTagName('head')[0].appendChild(viewportNode);" +
                                "})()",
                        metatagWidth, metatagHeight));

                // 显示dialog
                marketingDialog.container.setVisibility(View.VISIBLE);
                // The first page finish plays the entry animation; later finishes only re-show the
                // container.
                if (enterAnimatable.getAndSet(false)) {
                    marketingDialog.enterWithAnimation();
                }
                // The impression is tracked once per web view client, even if the page finishes again.
                if (firstView) {
                    firstView = false;
                    MLMarketing.trackEventWithAction(marketingMessage, MLMarketing.EVENT_TYPE_IMPRESSION);
                }
            }
        }
    }

    /**
     * Draws a close control: a 26-dip black circle with a white ring and an X, rendered once into
     * a bitmap, or the static dismiss image when one is set.
     */
    class CloseButton extends View {
        private final Paint paint;
        private final Paint shadowInnerPaint;
        private final Paint shadowOuterPaint;

        private final float centerX;
        private final float centerY;
        private final float radius;
        private final float offset;
        private final float strokeWidth;
        private final float innerRadius;

        private Bitmap bitmap;

        CloseButton(Context context) {
            super(context);

            this.setId(CLOSE_BUTTON_ID);
            // The BlurMaskFilter shadows need a software layer to render.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            float density = getResources().getDisplayMetrics().density;

            // Dimensions in dip: a circle of radius 13 centered at 13 fills the 26-dip bitmap.
            // innerRadius is inset by half the stroke so the ring stays inside the circle; at
            // density 2 that is 26 - 2.5 = 23.5.
            this.centerX = 13.0f * density;
            this.centerY = 13.0f * density;
            this.radius = 13.0f * density;
            this.offset = 5.0f * density;
            this.strokeWidth = 2.5f * density;
            this.innerRadius = radius - strokeWidth * 0.5f;

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            shadowInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowInnerPaint.setMaskFilter(new BlurMaskFilter(radius - density, BlurMaskFilter.Blur.INNER));

            shadowOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowOuterPaint.setMaskFilter(new BlurMaskFilter(2 * density, BlurMaskFilter.Blur.OUTER));

            // At density 2 the view is 60 px without a custom image (30 * 2 + 0.5, truncated) and
            // 80 px with one.
            float sizeInDip = null == MarketingDialogFragment.dismissButtonImage ? 30 : 40;
            float sizeInPixel = sizeInDip * density + 0.5f;

            this.setLayoutParams(new RelativeLayout.LayoutParams((int) sizeInPixel, (int) sizeInPixel));

            // At density 2 this is a 52 x 52 bitmap, smaller than the 60-px view, which leaves
            // room for the shadow.
            bitmap = Bitmap.createBitmap((int) (26.0f * density + 0.5f), (int) (26.0f * density + 0.5f), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius, paint);

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(centerX, centerY, innerRadius, paint);
            // The X uses a thicker stroke than the ring, with each arm reaching 5 dip from the
            // center.
            paint.setStrokeWidth(4.5f * density);
            canvas.drawLine(centerX - offset, centerY - offset, centerX + offset, centerY + offset, paint);
            canvas.drawLine(centerX - offset, centerY + offset, centerX + offset, centerY - offset, paint);
        }

        /**
         * A custom image is shifted right by (height - width) / 2: an 80-high, 60-wide image moves
         * 10 px right, and a wider-than-tall image moves left.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float left = 0.0f;
            Bitmap bitmap = null;

            float density = getResources().getDisplayMetrics().density;
            if (null != MarketingDialogFragment.dismissButtonImage) {
                bitmap = MarketingDialogFragment.dismissButtonImage;
                float diff = bitmap.getHeight() - bitmap.getWidth();
                left = diff / 2.0f;
            } else {
                if (null == this.bitmap) {
                    return;
                }
                bitmap = this.bitmap;

                float dx;
                // Default drawing: the shadow is offset right by dx and down by 1 dip. For RIGHT,
                // the 4-dip left offset puts the 26-dip bitmap flush with the right edge of the
                // 30-dip view.
                if (MarketingDialogFragment.dismissButtonLocation == MLMarketing.InAppMessageDismissButtonLocation.LEFT) {
                    left = 0.0f;
                    dx = 1 * density;
                } else {
                    left = 4.0f * density;
                    dx = 3 * density;
                }
                canvas.drawCircle(centerX + dx, centerY + density, radius - density, shadowInnerPaint);
                canvas.drawCircle(centerX + dx, centerY + density, radius - density, shadowOuterPaint);
            }

            canvas.drawBitmap(bitmap, left, 0.0f, paint);
        }

        /**
         * Recycles only this button's own bitmap; the shared static image is left alone.
         */
        public void release() {
            if (null != bitmap) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    public boolean handleUrl(String paramUrl) {
        MLLog.d(TAG, "Handle paramUrl: " + paramUrl);
        if (!paramUrl.startsWith("las://click")) {
            return false;
        }
        String url = paramUrl.substring(paramUrl.indexOf("=") + 1, paramUrl.length());
        MLMarketing.trackEventWithAction(marketingMessage, MLMarketing.EVENT_TYPE_CLICK);
        // Clicked!
        if (url.startsWith("http")) {
            // The result of handleHttpRequest is ignored here, so true is returned even when no
            // activity can open the link.
            handleHttpRequest(url);
            return true;
        }

        if (url.startsWith("http")) {
            return handleHttpRequest(url);
        } else if (!"las://close".equals(url)) {
            handleSchema(url);
        } else if (exitAnimatable.getAndSet(false)) {
            marketingDialog.dismissWithAnimation();
        }
        return true;
    }

    /**
     * Opens the URL with ACTION_VIEW only when the package manager finds an activity for it;
     * otherwise returns false without starting anything.
     */
    private boolean handleHttpRequest(String url) {
        MLLog.d(TAG, "HandleHttpRequest " + url);
        Uri targetUri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);

        List<ResolveInfo> list = getActivity().getApplicationContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        if (list.isEmpty()) {
            return false;
        }

        getActivity().startActivity(intent);
        return true;
    }

    /**
     * Same resolution check as handleHttpRequest, but the activity is started with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private boolean handleSchema(String url) {
        MLLog.d(TAG, "HandleSchema " + url);

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        List<ResolveInfo> list = getActivity().getApplicationContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        if (list.isEmpty()) {
            return false;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        return true;
    }

    /**
     * With a retained instance, clearing the dismiss listener keeps the dialog being torn down
     * during a configuration change from reaching the fragment's onDismiss.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
