/*
 * Exercises the FAQ screens end to end. Each test seeds the server's tables with give, opens the
 * screen the SDK started with open, and waits until the list's adapter reaches the expected row
 * count. It then checks row order, request counts and the intent that the next tap starts.
 * Requests are matched by exact method and path string, so each count pins both which call was
 * made and how often. The badge tests also seed the stored issue and the last fetch time that
 * MLHelpCenter keeps between screens, then read the latest alert dialog.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ResourcesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The FAQ screens, from MLHelpCenter.openFaqs: sections, a section's questions, a question, search, the unread badge.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterFaqTest extends HelpCenterTest {

    /**
     * Reads the text of a freshly built row, so it checks what the adapter renders for that
     * position, whatever the list has laid out.
     */
    static String rowText(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Waits for the adapter's count to equal rows exactly; a count that passes rows keeps waitFor
     * polling.
     */
    static void waitShown(ListView list, int rows) throws Exception {
        waitFor(() -> list.getAdapter().getCount() == rows);
    }

    /**
     * Passes only once the empty view is a TextView showing the not-found string, so it waits for
     * the empty view to be set as well as for its text.
     */
    static void waitEmptyText(ListView list) throws Exception {
        waitFor(() -> list.getEmptyView() instanceof TextView
                && ResourcesUtils.str("ml_hc_msg_notFound").equals(((TextView) list.getEmptyView()).getText().toString()));
    }

    @Test
    public void sectionsListedBySeqThenNewestFirst() throws Exception {
        // Expected order traced: both seq 2 rows come before the seq 1 row, and of the two seq 2
        // rows the one updated now precedes the one updated 40 days ago, giving Payment, Payment
        // (older), Account.
        give("_FaqSection", "s1", 0, "title", "Account", "seq", 1);
        give("_FaqSection", "s2", 40 * DAY, "title", "Payment (older)", "seq", 2);
        give("_FaqSection", "s3", 0, "title", "Payment", "seq", 2);
        MLHelpCenter.openFaqs(RuntimeEnvironment.getApplication());
        MLFaqListActivity activity = open(MLFaqListActivity.class);
        ListView list = list(activity);
        waitShown(list, 3);
        assertEquals("Payment", rowText(list, 0));
        assertEquals("Payment (older)", rowText(list, 1));
        assertEquals("Account", rowText(list, 2));
        // Exactly one section fetch, so opening the screen must not ask for sections twice.
        assertEquals(1, count("POST /2.0/help/faq/section/app"));
        assertTrue(find(activity, "ml_action_ibContactUs") != null);
        // The click must map through the sorted order: position 2 is Account, whose id is s1.
        list.performItemClick(row(list, 2), 2, 2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MLQuestionListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("sectionId"));
    }

    @Test
    public void noSectionsShowsNotFound() throws Exception {
        // The section table was emptied before the test, so no rows come back and the list falls
        // back to the not-found text.
        MLHelpCenter.openFaqs(RuntimeEnvironment.getApplication());
        waitEmptyText(list(open(MLFaqListActivity.class)));
    }

    @Test
    public void sectionQuestionsOpenTheQuestion() throws Exception {
        give("_FaqItem", "i1", 0, "sectionId", "s1", "seq", 1, "title", "Reset password", "content", "<b>Tap reset</b>",
                "userTemplate", "user.html", "currentTemplate", "current.html");
        give("_FaqItem", "i2", 0, "sectionId", "s1", "seq", 5, "title", "Change name", "content", "Edit it");
        give("_FaqItem", "i3", 0, "sectionId", "s2", "seq", 9, "title", "Refunds", "content", "No");
        MLQuestionListActivity activity = open(MLQuestionListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MLQuestionListActivity.class).putExtra("sectionId", "s1"));
        ListView list = list(activity);
        // Two rows, not three: i3 belongs to s2 and is filtered out by the sectionId extra.
        waitShown(list, 2);
        // Higher seq comes first here as well: Change name has seq 5 and Reset password has seq 1.
        assertEquals("Change name", rowText(list, 0));
        assertEquals("Reset password", rowText(list, 1));
        assertEquals(1, count("POST /2.0/help/faq/item/find"));

        // The templates given on i1 travel to the detail screen as extras of the started intent.
        list.performItemClick(row(list, 1), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("user.html", next.getStringExtra("userTemplate"));
        assertEquals("current.html", next.getStringExtra("currentTemplate"));
        MLQuestionDetailActivity detail = open(MLQuestionDetailActivity.class, next);
        // The detail page is HTML loaded with a base URL; the check requires the title and the raw
        // content markup inside their divs, so the content is inserted without escaping.
        String page = shadowOf((WebView) find(detail, "ml_webview")).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<div id='faqtitle'>Reset password</div><div id=\"faqcontent\"><b>Tap reset</b></div>"));
    }

    @Test
    public void searchFromTheSectionsFindsQuestions() throws Exception {
        give("_FaqSection", "s1", 0, "title", "Payment", "seq", 1);
        // The title holds an ampersand, so the match below also shows that the query reaches the
        // search request and the extras intact.
        give("_FaqItem", "i1", 0, "sectionId", "s1", "seq", 1, "title", "Pay by card & cash", "content", "Yes");
        give("_FaqItem", "i2", 0, "sectionId", "s1", "seq", 1, "title", "Refunds", "content", "No");
        MLHelpCenter.openFaqs(RuntimeEnvironment.getApplication());
        MLFaqListActivity activity = open(MLFaqListActivity.class);
        waitShown(list(activity), 1);
        MenuItem search = menu(activity).findItem(ResourcesUtils.id("ml_action_search"));
        assertTrue(search.isVisible());
        // The action view is expanded first, as a user opening the search box would; submitting
        // with true fires the query listener.
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("card & cash", true);

        // Submitting does not filter in place; it starts the result screen with the raw query as
        // an extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("card & cash", next.getStringExtra("query"));
        MLQuestionQueryResultActivity result = open(MLQuestionQueryResultActivity.class, next);
        ListView list = list(result);
        waitShown(list, 1);
        assertEquals("Pay by card & cash", rowText(list, 0));
        // Search is a GET, unlike the POSTs used for sections and items.
        assertEquals(1, count("GET /2.0/help/faq/searchItem"));

        // A search from the result screen that finds nothing clears the rows.
        MenuItem again = menu(result).findItem(ResourcesUtils.id("ml_action_search"));
        MenuItemCompat.expandActionView(again);
        ((SearchView) MenuItemCompat.getActionView(again)).setQuery("lottery", true);
        waitEmptyText(list);
        // Both checks together: the not-found text shows, and no row from the earlier search
        // remains.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void unreadRepliesShowBadgeAndAlert() throws Exception {
        // Traced: the user's message is a day old and the developer reply half a day old. The
        // fetch time is saved at that reply's time, so only the reply added next counts as unread,
        // giving a badge of 1.
        storedIssue("is1", "1", msg("Hello", 0, DAY), msg("Answer", 1, DAY / 2));
        MLHelpCenter.saveLastFetchMessageTime(MLUtils.stringToDate(iso(DAY / 2)));
        // Adds a developer reply to is1 on the server, dated after the saved fetch time.
        com.dalvomex.standin.HelpCenterRoutes.reply(server, "is1", "Another answer");
        MLHelpCenter.openFaqs(RuntimeEnvironment.getApplication());
        MLFaqListActivity activity = open(MLFaqListActivity.class);
        waitFor(() -> find(activity, "ml_action_tvMessageCountContainer").getVisibility() == View.VISIBLE);
        assertEquals("1", text(activity, "ml_action_tvMessageCount"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ResourcesUtils.str("ml_hc_msg_notifyHasNewMessage"), shadowOf(alert).getMessage().toString());

        ShadowAlertDialog.reset();
        // With alerts turned off, the detail screen still looks up issues and shows the badge, but
        // it raises no dialog.
        MLHelpCenter.allowAlertNewMessage(false);
        // The issue path is counted with its double slash, because requests are matched by exact
        // string.
        int finds = count("POST /2.0//help/issue/find");
        MLQuestionDetailActivity detail = open(MLQuestionDetailActivity.class,
                new Intent(activity, MLQuestionDetailActivity.class).putExtra("title", "T").putExtra("content", "C"));
        waitFor(() -> find(detail, "ml_action_tvMessageCountContainer").getVisibility() == View.VISIBLE);
        // Opening the detail screen triggers exactly one more issue lookup.
        assertEquals(finds + 1, count("POST /2.0//help/issue/find"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownStoredIssueShowsNoBadge() throws Exception {
        // An id that the emptied _Issue table does not hold.
        MLIssue gone = new MLIssue();
        gone.setObjectId("gone");
        MLHelpCenter.saveCurrentIssue(gone);
        MLHelpCenter.saveLastFetchMessageTime(MLUtils.stringToDate(iso(DAY)));
        MLHelpCenter.openFaqs(RuntimeEnvironment.getApplication());
        MLFaqListActivity activity = open(MLFaqListActivity.class);
        waitFor(() -> count("POST /2.0//help/issue/find") == 1);
        // Idling after the lookup lets any UI work from its answer run before asserting that
        // nothing appeared.
        idle();
        assertFalse(find(activity, "ml_action_tvMessageCountContainer").getVisibility() == View.VISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
