/*
 * Drives social log-in end to end for QQ, Weibo, WeChat and Facebook through the SDK's utility
 * classes, checking each outcome against the user row the test server stores. A URL stream handler
 * factory is installed once, before the tests, and reroutes every https connection to that server
 * as /host/path, so the platforms' web APIs are answered locally. Each step starts an operation
 * with a callback made by Got, then blocks in Got.await until that callback fires and reads the
 * user, JSON or error it captured. Within a test, later steps rely on state left by earlier ones,
 * e.g. unlinking the user the log-in just linked.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvomex.exception.MLCancelException;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.example.wxapi.WXEntryActivity;
import com.dalvomex.external.social.common.Platform;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Social log-in through the SDK's own Utils, the stand-in Weibo/WeChat/QQ SDKs and the stand-in server,
 * which also answers the platforms' web APIs: every https URL is sent to it as /<host>/<path>.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest extends ServerTest {
    /**
     * Read each time a connection opens rather than captured by the handler, so a later class
     * setup can point the installed handler at a new server URL; volatile because connections are
     * opened from background threads.
     */
    private static volatile String target;
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call, so this flag, checked and set under the class lock, keeps later setups from
     * installing again.
     */
    private static boolean handlerInstalled;

    @BeforeClass
    public static void sendHttpsToTheServer() {
        // Assigned before the guard so that, even when the factory is already installed, its
        // handler follows this run's server.
        target = server.url();
        synchronized (SocialTest.class) {
            if (handlerInstalled) return;
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Returning null leaves every other protocol to the JDK's default handlers.
                    if (!"https".equals(protocol)) return null;
                    return new URLStreamHandler() {
                        protected URLConnection openConnection(URL u) throws IOException {
                            // getFile keeps path and query, so an https URL with host H, path /me
                            // and query ?x=1 opens target + "/H/me?x=1"; any fragment is dropped.
                            return new URL(target + "/" + u.getHost() + u.getFile()).openConnection();
                        }
                    };
                }
            });
            handlerInstalled = true;
        }
    }

    /** The outcome a callback received. */
    static class Got {
        /**
         * Set last in every callback, after result and error, so a poller that sees done as true
         * also sees the values written before it.
         */
        volatile boolean done;
        /**
         * Holds an MLUser from logIn or a JSONObject from me; save never sets it.
         */
        volatile Object result;
        volatile MLException error;

        LogInCallback<MLUser> logIn() {
            return new LogInCallback<MLUser>() {
                public void done(MLUser user, MLException e) {
                    result = user;
                    error = e;
                    done = true;
                }
            };
        }

        SaveCallback save() {
            return new SaveCallback() {
                public void done(MLException e) {
                    error = e;
                    done = true;
                }
            };
        }

        Platform.SignRequestCallback me() {
            return new Platform.SignRequestCallback() {
                public void done(JSONObject json, Exception e) {
                    result = json;
                    // Wraps any other exception so tests can call getCode on one type; an
                    // MLException passes through unchanged, so its code (e.g. 401) survives.
                    error = e == null ? null : e instanceof MLException ? (MLException) e : new MLException(e);
                    done = true;
                }
            };
        }

        /**
         * Blocks through the base class's waitFor until done is set; returns this so a test can
         * chain await().error.
         */
        Got await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }
    }

    private static Activity activity() {
        // A new Activity taken through setup(), i.e. create, start and resume, to host one log-in.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static JSONObject stored(MLUser user) {
        // The server's copy of the user, looked up in its _User table by objectId.
        return server.table("_User").get(user.getObjectId());
    }

    @Test
    public void qqLogInProfileUnlinkLinkAndRestoreAtInitialize() throws Exception {
        MLQQUtils.initialize("qq-app");
        Got got = new Got();
        MLQQUtils.logInInBackground(activity(), got.logIn());
        got.await();
        assertNull(got.error);
        MLUser user = (MLUser) got.result;
        assertNotNull(user.getSessionToken());
        assertTrue(MLQQUtils.isLinked(user));
        // Kept to compare with the profile's nickname and with the platform id restored by the
        // next initialize.
        String openId = stored(user).getJSONObject("authData").getJSONObject("qq").getString("openid");
        // the login's result is handed back through the app's onActivityResult (QQ's request code)
        assertTrue(MLQQUtils.onActivityResult(11101, Activity.RESULT_OK, new Intent()));
        // Any other request code is not the provider's, so it reports false and leaves the result
        // to the host.
        assertFalse(MLQQUtils.onActivityResult(1, Activity.RESULT_OK, new Intent()));

        Got me = new Got();
        MLQQUtils.getProvider().getPlatform().requestMe(me.me());
        // The profile only has to contain the openid, which ties it to the token this log-in
        // obtained.
        assertTrue(((JSONObject) me.await().result).getString("nickname").contains(openId));

        // a new provider gets the current user's stored auth data at initialize
        MLQQUtils.initialize("qq-app");
        assertTrue(MLQQUtils.getProvider().getPlatform().isAuthorized());
        assertEquals(openId, MLQQUtils.getProvider().getPlatform().getPlatformId());

        Got unlink = new Got();
        MLQQUtils.unlinkInBackground(user, unlink.save());
        assertNull(unlink.await().error);
        assertFalse(MLQQUtils.isLinked(user));
        assertFalse(stored(user).getJSONObject("authData").has("qq"));

        // unlinking a user who is not linked sends nothing and succeeds
        int sent = server.requests.size();
        Got again = new Got();
        MLQQUtils.unlinkInBackground(user, again.save());
        // Checked without await: the callback must already have run inside unlinkInBackground.
        assertTrue(again.done);
        assertNull(again.error);
        assertEquals(sent, server.requests.size());

        Got link = new Got();
        MLQQUtils.linkInBackground(user, "open-2", "token-2", 3600, link.save());
        assertNull(link.await().error);
        assertTrue(MLQQUtils.isLinked(user));
        // The stored openid is now open-2, so link writes a new qq entry after the unlink removed
        // the old one.
        assertEquals("open-2", stored(user).getJSONObject("authData").getJSONObject("qq").getString("openid"));
    }

    @Test
    public void weiboLogInWithSdkAndWithKnownTokenAndProfile() throws Exception {
        MLWeiboUtils.initialize("weibo-key", "weibo-secret");
        // the host forwards every activity result, also one that comes before any sign-in
        MLWeiboUtils.onActivityResult(1, Activity.RESULT_OK, new Intent());
        Got got = new Got();
        MLWeiboUtils.logInInBackground(activity(), got.logIn());
        got.await();
        assertNull(got.error);
        MLUser user = (MLUser) got.result;
        assertTrue(MLWeiboUtils.isLinked(user));
        JSONObject weibo = stored(user).getJSONObject("authData").getJSONObject("weibo");
        // The auth data stored by the SDK flow includes a refresh_token.
        assertTrue(weibo.has("refresh_token"));
        // A result arriving after the log-in has finished must also be taken without error.
        MLWeiboUtils.onActivityResult(1, Activity.RESULT_OK, new Intent());

        Got me = new Got();
        MLWeiboUtils.getProvider().getPlatform().requestMe(me.me());
        // The profile's idstr must equal the uid stored at log-in.
        assertEquals(weibo.getString("uid"), ((JSONObject) me.await().result).getString("idstr"));

        // Logged out so the following log-in does not run with this user as current.
        MLUser.logOut();
        Got known = new Got();
        MLWeiboUtils.logInBackground("uid-7", "token-7", 3600, known.logIn());
        known.await();
        assertNull(known.error);
        assertEquals("token-7", stored((MLUser) known.result).getJSONObject("authData").getJSONObject("weibo")
                .getString("access_token"));

        // without a token the platform answers 401 and sends nothing
        MLWeiboUtils.getProvider().deauthorize();
        Got refused = new Got();
        MLWeiboUtils.getProvider().getPlatform().requestMe(refused.me());
        assertEquals(401, refused.await().error.getCode());
    }

    @Test
    public void wechatLogInThroughTheEntryActivityHandOffAndProfile() throws Exception {
        // Starts without a current user left by another test.
        MLUser.logOut();
        MLWechatUtils.initialize("wx-app", "wx-secret");
        Got got = new Got();
        MLWechatUtils.logInInBackground(activity(), got.logIn());
        // WeChat answers through the app's entry Activity
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create();
        got.await();
        assertNull(got.error);
        MLUser user = (MLUser) got.result;
        assertTrue(MLWechatUtils.isLinked(user));
        JSONObject weixin = stored(user).getJSONObject("authData").getJSONObject("weixin");
        // The token the server issued starts with wx-, unlike the forged token tried below.
        assertTrue(weixin.getString("access_token").startsWith("wx-"));

        Got me = new Got();
        MLWechatUtils.getProvider().getPlatform().requestMe(me.me());
        assertEquals(weixin.getString("openid"), ((JSONObject) me.await().result).getString("openid"));

        // a second hand-off has no request to answer: nothing happens
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create().newIntent(new Intent());

        // a token the platform did not issue: its errcode reaches the callback
        Got bad = new Got();
        MLWechatUtils.getProvider().getPlatform().setAccessToken("forged");
        MLWechatUtils.getProvider().getPlatform().requestMe(bad.me());
        // The platform's errcode becomes the exception's code, kept because Got passes
        // MLExceptions through unchanged.
        assertEquals(40001, bad.await().error.getCode());

        // without a token the platform answers 401 and sends nothing
        MLWechatUtils.getProvider().deauthorize();
        Got refused = new Got();
        MLWechatUtils.getProvider().getPlatform().requestMe(refused.me());
        assertEquals(401, refused.await().error.getCode());

        // the user denies the sign-in in WeChat (-4), which answers through the entry Activity's handler
        Got denied = new Got();
        MLWechatUtils.logInInBackground(activity(), denied.logIn());
        SendAuth.Resp no = new SendAuth.Resp();
        no.errCode = -4;
        MLWechatUtils.getProvider().onResp(no);
        // A denial in WeChat ends as an OAuth error, whereas Facebook's refusal below ends as a
        // cancel.
        assertTrue(denied.await().error instanceof MLOAuthException);
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null when the tree holds
     * none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The OAuth dialog Facebook's log-in opened, and the app's redirect reaching it (STATE: the state it was sent). */
    private static Dialog redirect(String query) {
        // The most recent dialog Robolectric recorded, taken to be the one this log-in just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = webView(dialog.getWindow().getDecorView());
        // Confirms the dialog loaded the authorize URL for client fb-app before any redirect is
        // sent.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.facebook.com/dialog/oauth?client_id=fb-app"));
        // A null query only opens and checks the dialog, for callers that then cancel it or report
        // a load error.
        if (query != null) {
            // Calls the WebViewClient as the WebView would on navigation; for ?code=c&state=STATE,
            // STATE becomes the state parameter read from the loaded URL, so the redirect passes
            // the state check.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MLFacebookUtils.getProvider().getRedirectUrl()
                    + query.replace("STATE", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state")));
        }
        return dialog;
    }

    @Test
    public void facebookLogInThroughTheOAuthDialogAndItsCancelAndFailure() throws Exception {
        MLUser.logOut();
        MLFacebookUtils.initialize("fb-app", "fb-secret");
        Got got = new Got();
        // Asks for the email permission; the later log-ins use the overload without permissions.
        MLFacebookUtils.logInInBackground(Arrays.asList("email"), activity(), got.logIn());
        // Facebook ends its redirect with "#_=_"
        redirect("?code=code-1&state=STATE#_=_");
        got.await();
        assertNull(got.error);
        MLUser user = (MLUser) got.result;
        assertTrue(MLFacebookUtils.isLinked(user));
        JSONObject facebook = stored(user).getJSONObject("authData").getJSONObject("facebook");
        FacebookPlatform platform = (FacebookPlatform) MLFacebookUtils.getProvider().getPlatform();
        assertEquals(facebook.getString("id"), platform.getPlatformId());
        // The platform's name is Facebook followed by its platform id.
        assertEquals("Facebook " + platform.getPlatformId(), platform.getName());

        // the user refuses on Facebook's page
        Got refused = new Got();
        MLFacebookUtils.logInInBackground(activity(), refused.logIn());
        redirect("?error=access_denied&error_description=Permissions+error");
        // A refusal on the page ends as a cancel, not an OAuth error.
        assertTrue(refused.await().error instanceof MLCancelException);

        // the dialog is closed with the back key
        Got closed = new Got();
        MLFacebookUtils.logInInBackground(activity(), closed.logIn());
        // Cancelling the dialog stands for the back key and must reach the callback as a cancel.
        redirect(null).cancel();
        assertTrue(closed.await().error instanceof MLCancelException);

        // a code the platform refuses: the failed exchange reaches the callback as an OAuth error
        Got failed = new Got();
        MLFacebookUtils.logInInBackground(activity(), failed.logIn());
        redirect("?code=bad!code&state=STATE");
        assertTrue(failed.await().error instanceof MLOAuthException);

        // a redirect with a code this log-in did not ask for, under another state, is refused
        Got forged = new Got();
        MLFacebookUtils.logInInBackground(activity(), forged.logIn());
        // The current time gives a state that does not match the one this log-in sent.
        redirect("?code=code-1&state=" + System.currentTimeMillis());
        assertTrue(forged.await().error.getMessage().contains("state"));

        // the authorize page fails to load
        Got unreachable = new Got();
        MLFacebookUtils.logInInBackground(activity(), unreachable.logIn());
        WebView web = webView(redirect(null).getWindow().getDecorView());
        // Reports a failed load of the authorize page; its description must reach the callback's
        // message.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", shadowOf(web).getLastLoadedUrl());
        assertTrue(unreachable.await().error.getMessage().contains("host lookup"));

        // without a token the platform's answer is an error, not silence
        MLFacebookUtils.getProvider().deauthorize();
        Got me = new Got();
        // Reached through MLFacebookUtils.getPlatform rather than getProvider().getPlatform() as
        // above.
        MLFacebookUtils.getPlatform().requestMe(me.me());
        assertNotNull(me.await().error);
    }
}
