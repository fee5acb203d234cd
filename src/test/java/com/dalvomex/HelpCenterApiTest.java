/*
 * Exercises the help center's non-screen calls (FAQ lookups and search, saving issues and
 * messages, finding new replies, and the unread-message count) against rows seeded in the server's
 * tables. Each test passes a Got holder as the callback: the callback records its value and error
 * and asserts it ran on the main looper's thread, and the test blocks in await until the done flag
 * flips. A test seeds rows with give or storedIssue, calls the SDK method, and then checks both
 * the callback's result and what the server tables now hold.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.dalvomex.exception.MLException;
import com.dalvomex.standin.HelpCenterRoutes;
import com.dalvomex.utils.MLUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/**
 * The help center's API without screens: MLFaqManager, MLIssueManager, MLHelpCenter.getMessageCountInBackground.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterApiTest extends HelpCenterTest {

    /** What a callback got, and whether it came on the main thread (callbacks touch views). */
    static class Got<T> {
        /**
         * These are volatile because callbacks write them on the main thread while waitFor polls
         * done; set writes done last, so a reader that sees true also sees value and error.
         */
        volatile boolean done;
        volatile T value;
        volatile MLException error;

        void set(T value, MLException error) {
            // Fails the test whenever the SDK delivers a callback off the main thread.
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            this.value = value;
            this.error = error;
            done = true;
        }

        /**
         * Builds an untyped FindCallback that stores its list as T; the static find below narrows
         * it to the element type the SDK call expects.
         */
        FindCallback<?> find() {
            return new FindCallback<Object>() {
                // The unchecked cast holds only when T is a List type, which find(Got<List<T>>)
                // ensures for every caller in this class.
                @SuppressWarnings("unchecked")
                public void done(List<Object> list, MLException e) {
                    set((T) list, e);
                }
            };
        }

        /**
         * Returns this so a test can chain straight into value or error.
         */
        Got<T> await() throws Exception {
            waitFor(() -> done);
            return this;
        }
    }

    /**
     * Bridges the generic mismatch: Got.find() returns FindCallback<?>, and this cast lets type
     * inference take T from the holder's List<T>.
     */
    @SuppressWarnings("unchecked")
    static <T> FindCallback<T> find(Got<List<T>> got) {
        return (FindCallback<T>) got.find();
    }

    /**
     * Seeds three sections and one item, then checks section order, fetching a single item,
     * full-text search and the error for an unknown section.
     */
    @Test
    public void faqManagerSortsFindsAndSearches() throws Exception {
        // Equal seq and no times: the titles decide, in reverse.
        give("_FaqSection", "s1", 0, "title", "A", "seq", 0).remove("updatedAt");
        give("_FaqSection", "s2", 0, "title", "B", "seq", 0).remove("updatedAt");
        // createdAt is dropped as well as updatedAt, so neither timestamp can break the tie
        // between s1 and s2.
        server.table("_FaqSection").get("s1").remove("createdAt");
        server.table("_FaqSection").get("s2").remove("createdAt");
        // s3 with seq 3 must come ahead of both seq-0 sections, giving the expected order C, B, A.
        give("_FaqSection", "s3", 0, "title", "C", "seq", 3);
        give("_FaqItem", "i1", 0, "sectionId", "s1", "seq", 1, "title", "Lost password", "content", "Reset it");
        Got<List<MLFaqSection>> sections = new Got<>();
        MLFaqManager.findSectionsByAppId(find(sections));
        assertEquals("C", sections.await().value.get(0).getTitle());
        assertEquals("B", sections.value.get(1).getTitle());
        assertEquals("A", sections.value.get(2).getTitle());

        MLFaqManager.getItem("i1", null); // a call without a callback throws nowhere
        Got<MLFaqItem> item = new Got<>();
        MLFaqManager.getItem("i1", new GetCallback<MLFaqItem>() {
            public void done(MLFaqItem found, MLException e) {
                item.set(found, e);
            }
        });
        assertEquals("Reset it", item.await().value.getContent());
        Got<List<MLFaqItem>> search = new Got<>();
        MLFaqManager.fullTextSearchItems("PASSWORD", find(search));
        // The upper-case term still finds "Lost password", so the search ignores case.
        assertEquals("i1", search.await().value.get(0).getObjectId());

        Got<List<MLFaqItem>> none = new Got<>();
        // No items belong to s9: the callback gets a null list with error code 101, not an empty
        // list.
        MLFaqManager.findSectionItems("s9", find(none));
        assertNull(none.await().value);
        assertEquals(101, none.error.getCode());
    }

    /**
     * Saves an issue, adds a message to it, checks that findNewMessages returns only replies newer
     * than a given time, and checks that fetching an unknown id fails.
     */
    @Test
    public void issueSavedAndRepliesFoundAfterATime() throws Exception {
        MLIssue issue = new MLIssue();
        issue.setTitle("Sync fails");
        issue.setContent("Sync fails");
        issue.setUserInfo("Bo", null);
        Got<Void> saved = new Got<>();
        MLIssueManager.saveInBackground(issue, new SaveCallback() {
            public void done(MLException e) {
                saved.set(null, e);
            }
        });
        assertNull(saved.await().error);
        String id = issue.getObjectId();
        assertNotNull(id);
        JSONObject held = server.table("_Issue").get(id);
        // The server stores the new issue with status "0" and puts the user name inside a userInfo
        // object.
        assertEquals("0", held.getString("status"));
        assertEquals("Bo", held.getJSONObject("userInfo").getString("userName"));

        MLMessage mine = new MLMessage();
        mine.setIssueId(id);
        mine.setContent("Any news?");
        Got<Void> added = new Got<>();
        MLIssueManager.addMessageInBackground(mine, new SaveCallback() {
            public void done(MLException e) {
                added.set(null, e);
            }
        });
        assertNull(added.await().error);
        // addMessageInBackground fills in createdAt on the message object that was passed.
        assertNotNull(mine.getCreatedAt());
        // The replies are appended straight into the stored msgs array; the assertions below
        // expect only "New reply" to count as newer than seen.
        held.getJSONArray("msgs").put(msg("Old reply", 1, 2 * DAY)).put(msg("New reply", 1, 0));
        Date seen = new Date(System.currentTimeMillis() - DAY);

        Got<List<MLMessage>> replies = new Got<>();
        MLIssueManager.findNewMessages(id, seen, find(replies));
        assertEquals(1, replies.await().value.size());
        assertEquals("New reply", replies.value.get(0).getContent());

        Got<MLIssue> missing = new Got<>();
        MLIssueManager.getInBackground("nope", new GetCallback<MLIssue>() {
            public void done(MLIssue found, MLException e) {
                missing.set(found, e);
            }
        });
        assertEquals(101, missing.await().error.getCode());
    }

    /**
     * The reply count since the last fetch time must reach the callback, and a stored issue
     * missing on the server must yield -1 with error 101.
     */
    @Test
    public void messageCountReachesTheCallback() throws Exception {
        storedIssue("m1", "1", msg("Hello", 0, DAY));
        // The saved fetch time falls between the stored user message and the reply added next, so
        // exactly one message counts.
        MLHelpCenter.saveLastFetchMessageTime(MLUtils.stringToDate(iso(DAY / 2)));
        HelpCenterRoutes.reply(server, "m1", "Answer");
        Got<Integer> count = new Got<>();
        MLHelpCenter.getMessageCountInBackground(new CountCallback() {
            public void done(int n, MLException e) {
                count.set(n, e);
            }
        });
        assertEquals(1, (int) count.await().value);

        storedIssue("m2", "1", msg("Hello", 0, DAY));
        // Removing m2 from the server table after storing it makes the next count request fail.
        server.table("_Issue").remove("m2");
        Got<Integer> failed = new Got<>();
        MLHelpCenter.getMessageCountInBackground(new CountCallback() {
            public void done(int n, MLException e) {
                failed.set(n, e);
            }
        });
        assertEquals(-1, (int) failed.await().value);
        assertEquals(101, failed.error.getCode());
    }
}
