/*
 * Drives the contact screen opened by MLHelpCenter.openConversation under Robolectric: filling in
 * and sending the new-issue form, showing and polling a stored conversation, sending text and
 * pictures, following FAQ links, and acting on resolved, rejected and recreated issues. A test
 * seeds the server tables, opens the activity, waits until the messages_list fragment holds the
 * expected number of rows, then clicks views found by resource name. It checks the screen's views
 * along with the requests the server counted and the rows it holds. pictureChosen replaces the
 * album round trip by caching a JPEG and returning its name as the activity result.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvomex.standin.HelpCenterRoutes;
import com.dalvomex.utils.PreferencesUtils;
import com.dalvomex.utils.ResourcesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * The contact screen, from MLHelpCenter.openConversation: the new-issue form, the stored conversation and what is
 * done in it.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterConversationTest extends HelpCenterTest {
    /**
     * One hour in milliseconds, passed to msg to space the seeded messages.
     */
    static final long HOUR = 3600 * 1000;

    /**
     * Starts the screen from the application context; open then yields the started
     * MLConversationActivity so the test can drive it.
     */
    MLConversationActivity openConversation() {
        MLHelpCenter.openConversation(RuntimeEnvironment.getApplication());
        return open(MLConversationActivity.class);
    }

    /** The conversation's list once it shows rows messages. */
    static ListView bubbles(MLConversationActivity activity, int rows) throws Exception {
        // The list fills asynchronously, so this polls until the fragment tagged messages_list
        // exists, has a view and its adapter holds exactly rows items; reading it sooner could see
        // too few rows.
        waitFor(() -> {
            ListFragment messages = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("messages_list");
            return messages != null && messages.getView() != null && messages.getListAdapter().getCount() == rows;
        });
        // The fragment is looked up again after the wait, because the lambda cannot hand it out.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("messages_list")).getListView();
    }

    /**
     * Finds a child view by resource name inside the list row at position.
     */
    static View bubble(ListView list, int position, String id) {
        return ResourcesUtils.find(row(list, position), id);
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed to JPEG at quality 90 gives small but valid image bytes to
        // cache and upload.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The album result the drawing screen hands back: the annotated picture, cached under name. */
    static void pictureChosen(Activity activity, String name) {
        // The picture is cached first, so the file is already there when the screen handles the
        // result that carries its fileName.
        MLHelpCenter.saveCache(name, jpeg());
        Intent album = shadowOf(activity).getNextStartedActivity();
        // The next started activity must be MLAlbumActivity, which confirms that the tapped action
        // asked for a picture.
        assertEquals(MLAlbumActivity.class.getName(), album.getComponent().getClassName());
        // Delivers RESULT_OK with a fileName extra, as though the album screen had returned the
        // chosen picture.
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("fileName", name));
    }

    static JSONObject lastMessage(String issueId) throws Exception {
        JSONArray msgs = server.table("_Issue").get(issueId).getJSONArray("msgs");
        // The last element of msgs is the message appended most recently.
        return msgs.getJSONObject(msgs.length() - 1);
    }

    /**
     * Sending with no name first shows the empty-name error; once the form is filled in and a
     * picture is attached, sending uploads the file, posts the issue, finishes the screen and
     * starts a new conversation screen.
     */
    @Test
    public void newIssueWithAnnotatedImage() throws Exception {
        MLConversationActivity activity = openConversation();
        EditText name = (EditText) find(activity, "ml_input_edName");
        // Sending from the menu with the name empty must set an error on the name field and post
        // nothing.
        menu(activity).performIdentifierAction(ResourcesUtils.id("ml_action_send"), 0);
        assertEquals(ResourcesUtils.str("ml_hc_errMsg_empty_name"), name.getError().toString());

        name.setText("Ann");
        ((EditText) find(activity, "ml_input_edEmail")).setText("ann@example.com");
        ((EditText) find(activity, "ml_edTitle")).setText("Crash on start");
        menu(activity).performIdentifierAction(ResourcesUtils.id("ml_hc_action_album"), 0);
        pictureChosen(activity, "shot.jpg");
        assertEquals(View.VISIBLE, find(activity, "ml_ivImage").getVisibility());
        // This one send both uploads shot.jpg and posts the issue; the counts below expect each
        // exactly once.
        menu(activity).performIdentifierAction(ResourcesUtils.id("ml_action_send"), 0);

        // The screen finishes only after the issue is saved, so waiting on isFinishing puts the
        // server checks after the post.
        waitFor(() -> activity.isFinishing());
        assertEquals(1, count("PUT /2.0/files/shot.jpg"));
        assertEquals(1, count("POST /2.0//help/issue"));
        // getLastIssueId returns the id saved after the post, which is the key of the issue in the
        // server table.
        JSONObject issue = server.table("_Issue").get(MLHelpCenter.getLastIssueId());
        // The issue's content is the text typed into ml_edTitle.
        assertEquals("Crash on start", issue.getString("content"));
        assertEquals("Ann", issue.getJSONObject("userInfo").getString("userName"));
        assertEquals("ann@example.com", issue.getJSONObject("userInfo").getString("email"));
        // The attachment is kept as the uploaded URL containing /blobs/, not as the local file
        // name.
        assertTrue(issue.getJSONArray("attach").getString(0).contains("/blobs/"));
        assertEquals("[\"1\"]", issue.getJSONArray("platform").toString());
        assertEquals("example-app-id", issue.getJSONObject("deviceInfo").getString("appId"));
        // After finishing, the screen starts a fresh MLConversationActivity.
        assertEquals(MLConversationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A saved issue id that the server does not know makes the screen show the new-issue form and
     * clear the saved id, while an unrelated key in the same preferences file survives.
     */
    @Test
    public void forgottenIssueGivesTheFormAndKeepsOtherSettings() throws Exception {
        // An unrelated key goes into the SDK's preferences file to show that clearing removes one
        // key and not the whole file.
        PreferencesUtils.putString(RuntimeEnvironment.getApplication(), DalvoMex.getPreferencesName(), "other", "kept");
        MLIssue gone = new MLIssue();
        gone.setObjectId("gone");
        MLHelpCenter.saveCurrentIssue(gone);
        MLConversationActivity activity = openConversation();
        waitFor(() -> find(activity, "ml_input_edName") != null);
        assertNull(MLHelpCenter.getLastIssueId());
        assertEquals("kept", PreferencesUtils.getString(activity, DalvoMex.getPreferencesName(), "other", null));
    }

    /**
     * Shows two stored messages, then checks that polling picks up a new reply exactly once and
     * raises a toast for it. It also checks that pausing records the reply's time as the last
     * fetch time.
     */
    @Test
    public void conversationShownAndPolledForReplies() throws Exception {
        storedIssue("c1", "1", msg("Hello", 0, 2 * HOUR), msg("How can we help?", 1, HOUR));
        MLConversationActivity activity = openConversation();
        ListView list = bubbles(activity, 2);
        assertEquals("Hello", ((TextView) bubble(list, 0, "ml_tvChatBubble")).getText().toString());
        assertEquals(View.VISIBLE, bubble(list, 0, "ml_tvSendTime").getVisibility());
        assertEquals("How can we help?", ((TextView) bubble(list, 1, "ml_tvChatBubble")).getText().toString());
        // Status "1" keeps the message input container visible.
        assertEquals(View.VISIBLE, find(activity, "ml_input_msgContainer").getVisibility());

        // On a slow network the polls, three seconds apart, overlap; the reply is still shown once.
        server.delayMillis = 4000;
        // reply adds the answer on the server and returns its JSON, whose createdAt is compared
        // with the saved fetch time at the end.
        JSONObject reply = HelpCenterRoutes.reply(server, "c1", "Try again");
        try {
            bubbles(activity, 3);
            // After the third row appears, six more seconds of idling let further delayed polls
            // land; the row count must stay at 3, so overlapping responses must not add the reply
            // twice.
            for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(50)) idle();
        } finally {
            // Reset in finally so that a failing wait does not leave the server delaying requests.
            server.delayMillis = 0;
        }
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(ResourcesUtils.str("ml_hc_msg_notifyHasNewMessage"), ShadowToast.getTextOfLatestToast());
        // At least two find requests show that polling repeated.
        assertTrue(count("POST /2.0//help/issue/find") >= 2);
        // Pausing the screen saves the fetch time, which must equal the newest reply's createdAt.
        pauseScreen();
        assertEquals(reply.getString("createdAt"), com.dalvomex.utils.MLUtils.dateToString(MLHelpCenter.loadLastFetchMessageTime()));
    }

    /**
     * Checks the empty-message error, a normal text send, a send made while offline and its resend
     * when the failure mark is tapped.
     */
    @Test
    public void textSentOrResentWhenOffline() throws Exception {
        storedIssue("c2", "1", msg("Hello", 0, HOUR));
        MLConversationActivity activity = openConversation();
        bubbles(activity, 1);
        EditText content = (EditText) find(activity, "ml_input_edContent");
        find(activity, "ml_input_btnSend").performClick();
        assertEquals(ResourcesUtils.str("ml_hc_errMsg_empty_msg"), content.getError().toString());

        content.setText("Need help");
        find(activity, "ml_input_btnSend").performClick();
        // Sending is asynchronous, so the post, the new row and that row's visible send time are
        // each waited for in turn.
        waitFor(() -> count("POST /2.0//help/issue/msg/c2") == 1);
        ListView list = bubbles(activity, 2);
        waitFor(() -> bubble(list, 1, "ml_tvSendTime").getVisibility() == View.VISIBLE);
        assertEquals("Need help", lastMessage("c2").getString("content"));
        assertEquals("1", lastMessage("c2").getString("msgType"));

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Clearing the active network makes the screen see no connection; the original network
        // info is kept so it can be restored.
        shadowOf(manager).setActiveNetworkInfo(null);
        content.setText("Still there?");
        find(activity, "ml_input_btnSend").performClick();
        // The offline message still gets a row with the failure mark shown, and the post count
        // stays at 1, so nothing was sent.
        bubbles(activity, 3);
        View failed = bubble(list, 2, "ml_ivSendFailed");
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(1, count("POST /2.0//help/issue/msg/c2"));

        shadowOf(manager).setActiveNetworkInfo(network);
        // Once the network is back, tapping the failure mark resends; on success the mark hides
        // and the send time shows.
        failed.performClick();
        waitFor(() -> bubble(list, 2, "ml_ivSendFailed").getVisibility() == View.GONE
                && bubble(list, 2, "ml_tvSendTime").getVisibility() == View.VISIBLE);
        assertEquals("Still there?", lastMessage("c2").getString("content"));
    }

    /**
     * Picks a picture, which is uploaded and sent as an image message, and opens it in the viewer
     * from the cache. It then opens the viewer by URL so that the image is fetched from the
     * server.
     */
    @Test
    public void imageUploadedSentAndViewed() throws Exception {
        storedIssue("c3", "1", msg("Hello", 0, HOUR));
        MLConversationActivity activity = openConversation();
        bubbles(activity, 1);
        find(activity, "ml_input_ibAlbum").performClick();
        pictureChosen(activity, "pic.jpg");
        // The upload and the message post each happen once, and the message attaches the uploaded
        // blob URL.
        waitFor(() -> count("POST /2.0//help/issue/msg/c3") == 1);
        assertEquals(1, count("PUT /2.0/files/pic.jpg"));
        assertTrue(lastMessage("c3").getJSONArray("attach").getString(0).contains("/blobs/"));

        ListView list = bubbles(activity, 2);
        // The progress bar going away marks the image send as finished.
        waitFor(() -> bubble(list, 1, "ml_pbSendProgress").getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, bubble(list, 1, "ml_tvSendTime").getVisibility());
        bubble(list, 1, "ml_ivChatBubble").performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // Tapping the image opens the viewer with the cached name.
        assertEquals("pic.jpg", viewer.getStringExtra("cachedName"));
        MLImageDialogActivity image = open(MLImageDialogActivity.class, viewer);
        assertNotNull(((ImageView) find(image, "ml_dialog_ivImage")).getDrawable());
        // ml_ivDelete closes the viewer.
        find(image, "ml_ivDelete").performClick();
        assertTrue(image.isFinishing());

        String url = lastMessage("c3").getJSONArray("attach").getString(0);
        MLImageDialogActivity fetched = open(MLImageDialogActivity.class, new Intent(activity, MLImageDialogActivity.class)
                .putExtra("url", url.substring("http://".length())));
        // Volley's ImageLoader hands a loaded image over 100 ms later on the main looper's clock, which idle() leaves still.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) find(fetched, "ml_dialog_ivImage")).getDrawable() != null;
        });
        // The counted request path is the URL with the server's base removed.
        assertEquals(1, count("GET " + url.substring(server.url().length())));
    }

    /**
     * A reply holding an lasfaq link shows as a FAQ hint followed by the item title. Tapping it
     * opens the FAQ dialog, which shows the item's content, or a not-exist message once the item
     * is removed from the server.
     */
    @Test
    public void faqLinkInAReplyOpensTheQuestionOrSaysItIsGone() throws Exception {
        give("_FaqItem", "item9", 0, "sectionId", "s1", "seq", 1, "title", "How to pay", "content", "By card.");
        // The link carries the item id item9 and a percent-encoded title, which the bubble shows
        // decoded as "How to pay".
        storedIssue("c4", "1", msg("Hello", 0, 2 * HOUR), msg("lasfaq://item9/x/How%20to%20pay", 1, HOUR));
        MLConversationActivity activity = openConversation();
        TextView link = (TextView) bubble(bubbles(activity, 2), 1, "ml_tvChatBubble");
        assertEquals(ResourcesUtils.str("ml_hc_hint_faq") + "How to pay", link.getText().toString());
        link.performClick();
        // The click starts MLFaqDialogActivity, which is then opened from that same intent.
        MLFaqDialogActivity dialog = open(MLFaqDialogActivity.class, shadowOf(activity).getNextStartedActivity());
        waitFor(() -> find(dialog, "ml_webview") != null);
        String page = shadowOf((WebView) find(dialog, "ml_webview")).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("By card."));
        // One find request shows that the content came from the server.
        assertEquals(1, count("POST /2.0/help/faq/item/find"));

        // With item9 removed, the same link must show the not-exist message.
        server.table("_FaqItem").remove("item9");
        link.performClick();
        MLFaqDialogActivity gone = open(MLFaqDialogActivity.class, shadowOf(activity).getNextStartedActivity());
        waitFor(() -> find(gone, "ml_webview") != null);
        page = shadowOf((WebView) find(gone, "ml_webview")).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(ResourcesUtils.str("ml_hc_errMsg_faq_not_exist")));
    }

    /**
     * Status "2" shows the resolved hint and hides the input. The action button sets the server
     * status to "4", asks for a score and calls the registered score callback. The same button
     * then starts a new issue, clearing the saved id.
     */
    @Test
    public void resolvedIssueClosedRatedAndRenewed() throws Exception {
        storedIssue("c5", "2", msg("Hello", 0, HOUR));
        // A one-element array lets the lambda record that it was called.
        boolean[] rated = new boolean[1];
        MLHelpCenter.setOnScoreClickedCallback(() -> rated[0] = true);
        MLConversationActivity activity = openConversation();
        bubbles(activity, 1);
        assertEquals(ResourcesUtils.str("ml_hc_msg_isResolved"), text(activity, "ml_tvActionHint"));
        assertEquals(View.GONE, find(activity, "ml_input_msgContainer").getVisibility());

        find(activity, "ml_btnAction01").performClick();
        // The action completes asynchronously, so the test waits on the server status; idle then
        // lets the score dialog attach.
        waitFor(() -> "4".equals(server.table("_Issue").get("c5").optString("status")));
        idle();
        DialogFragment score = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(ResourcesUtils.str("ml_hc_msg_requestScore"),
                ((TextView) ResourcesUtils.find(score.getDialog(), "ml_dialog_msg")).getText().toString());
        // The right-hand button triggers the callback registered above.
        ResourcesUtils.find(score.getDialog(), "ml_dialog_btnRight").performClick();
        assertTrue(rated[0]);

        assertEquals(ResourcesUtils.str("ml_hc_msg_createNewIssue"), text(activity, "ml_tvActionHint"));
        find(activity, "ml_btnAction01").performClick();
        assertNull(MLHelpCenter.getLastIssueId());
        assertEquals(MLConversationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Status "3" offers a reopen button; pressing it sets status "1" on the server, shows the
     * input again and hides the action container.
     */
    @Test
    public void rejectedIssueReopened() throws Exception {
        storedIssue("c6", "3", msg("Hello", 0, HOUR));
        MLConversationActivity activity = openConversation();
        bubbles(activity, 1);
        assertEquals(ResourcesUtils.str("ml_hc_reopen"), text(activity, "ml_btnAction01"));
        find(activity, "ml_btnAction01").performClick();
        waitFor(() -> "1".equals(server.table("_Issue").get("c6").optString("status")));
        assertEquals(View.VISIBLE, find(activity, "ml_input_msgContainer").getVisibility());
        assertEquals(View.GONE, find(activity, "ml_actionContainer").getVisibility());
    }

    /**
     * After the activity is recreated, the action button on the new instance must still reopen the
     * same issue.
     */
    @Test
    public void aRotatedConversationStillActs() throws Exception {
        storedIssue("c7", "3", msg("Hello", 0, HOUR));
        bubbles(openConversation(), 1);
        MLConversationActivity activity = (MLConversationActivity) recreateScreen();
        bubbles(activity, 1);
        find(activity, "ml_btnAction01").performClick();
        waitFor(() -> "1".equals(server.table("_Issue").get("c7").optString("status")));
        assertEquals(View.VISIBLE, find(activity, "ml_input_msgContainer").getVisibility());
    }
}
