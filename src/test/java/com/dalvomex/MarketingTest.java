/*
 * Tests in-app marketing from the campaign fetch through display and logging. startMarketing
 * stores four campaigns and their creatives on the server, enables marketing in DalvoMex.sOptions,
 * initializes MLMarketing and waits for its campaign list. The tests then bind a FragmentActivity
 * as the display host, log analytics events and wait for the dialog fragment tagged
 * ml_marketing_dialog. Impressions and clicks are checked by reading the server's _MarketingLog
 * table. The sleeps give the marketing queue thread time to act, and tests that set a display
 * activity clear it again at the end.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.dalvomex.internal.marketing.Campaign;
import com.dalvomex.internal.marketing.EventEntity;
import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.internal.marketing.TestMessageListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Marketing started as DalvoMex.initialize starts it with Options.marketingEnable, against the stand-in's
 * campaigns, creatives and marketing logs.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketingTest extends ServerTest {

    /** A creative whose content is the stand-in's creative NAME, an index.html holding TEXT. */
    static JSONObject creative(String name, String text) throws Exception {
        // The HTML is stored under name, and the returned JSON points both the phone and tablet
        // content at /2.0/creatives/NAME with a 300 by 200 size, so showing the creative logs "GET
        // /2.0/creatives/NAME".
        server.table("_Creative").put(name, new JSONObject().put("index.html", "<html><body>" + text + "</body></html>"));
        JSONObject size = new JSONObject().put("width", 300).put("height", 200);
        JSONObject url = new JSONObject().put("url", server.url() + "/2.0/creatives/" + name);
        return new JSONObject().put("position", "center")
                .put("content", new JSONObject().put("phone", url).put("tablet", url))
                .put("size", new JSONObject().put("phone", size).put("tablet", size));
    }

    static void startMarketing() throws Exception {
        // c1 is shared by camp1, camp2 and camp3, so those three differ only in their time window
        // and target event.
        JSONObject creative = creative("c1", "Sale");
        // camp4 alone holds two creatives, cr4a and cr4b, on the "spring" event; the tests show
        // that start and end of 0 leave a campaign valid, while camp2's 1 and 2 make isValid
        // false.
        server.table("_Campaign").put("camp4", new JSONObject().put("objectId", "camp4").put("start", 0).put("end", 0)
                .put("targetPer", 100).put("title", "Spring").put("type", "inapp")
                .put("targetEvent", new JSONArray().put("spring")).put("creativeList", new JSONObject()
                        .put("cr4a", creative("c4a", "Spring A")).put("cr4b", creative("c4b", "Spring B"))));
        server.table("_Campaign").put("camp1", new JSONObject().put("objectId", "camp1").put("start", 0).put("end", 0)
                .put("targetPer", 100).put("title", "Sale").put("type", "inapp")
                .put("targetEvent", new JSONArray().put("buy")).put("creativeList", new JSONObject().put("cr1", creative)));
        server.table("_Campaign").put("camp2", new JSONObject().put("objectId", "camp2").put("start", 1).put("end", 2)
                .put("targetPer", 100).put("title", "Over").put("type", "inapp")
                .put("targetEvent", new JSONArray().put("buy")).put("creativeList", new JSONObject().put("cr2", creative)));
        server.table("_Campaign").put("camp3", new JSONObject().put("objectId", "camp3").put("start", 0).put("end", 0)
                .put("targetPer", 100).put("title", "Welcome").put("type", "inapp")
                .put("targetEvent", new JSONArray().put("Session Start")).put("creativeList", new JSONObject().put("cr3", creative)));
        // Set before initialize, which starts marketing only when this option is on.
        DalvoMex.sOptions.marketingEnable = true;
        MLMarketing.initialize(RuntimeEnvironment.getApplication());
        // The campaign list stays null until the fetch completes, so waitFor polls it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MLMarketing.getCampaignList() != null;
            }
        });
    }

    /**
     * A condition for waitFor that turns true once the dialog fragment is attached under its tag.
     */
    static Callable<Boolean> dialogShown(final FragmentActivity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("ml_marketing_dialog") != null;
            }
        };
    }

    static Campaign campaign(String id) {
        // Linear search over the fetched list; an id that is not present gives null.
        for (Campaign c : MLMarketing.getCampaignList()) if (id.equals(c.getObjectId())) return c;
        return null;
    }

    @Test
    public void campaignsAreFetchedMergedStoredShownOnTheirEventAndTracked() throws Exception {
        startMarketing();
        Campaign live = campaign("camp1");
        assertEquals(1, live.getVisibility()); // targetPer 100: always shown
        assertEquals("cr1", live.getTargetCreativeId());
        assertTrue(live.isValid());
        assertTrue("its time window is over", !campaign("camp2").isValid());

        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().start().resume().get();
        // A null activity is refused with IllegalArgumentException.
        try {
            MLMarketing.setInAppMessageDisplayActivity(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        MLMarketing.setInAppMessageDisplayActivity(activity);
        Thread.sleep(1100); // the queue thread hands triggers over once the fetch is done
        // "buy" is the target of both camp1 and camp2, but only camp1 is valid, so camp1's
        // creative c1 is fetched and shown.
        MLAnalytics.logEvent("buy");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("ml_marketing_dialog") != null;
            }
        });
        // After the dialog shows, the event table maps "buy" to the campaign that was shown.
        assertEquals("camp1", MLMarketing.findEvent("buy").getCampaignId());
        assertTrue(server.requests.contains("GET /2.0/creatives/c1"));
        MLMarketing.dismissCurrentInAppMessage();
        // Dismissal is posted, so idling the main looper lets the fragment transaction run before
        // the lookup by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ml_marketing_dialog"));

        MarketingMessage message = new MarketingMessage();
        message.setFromCampaign(live);
        // Two actions logged for the same message, each becoming its own _MarketingLog row for
        // camp1 and cr1.
        MLMarketing.trackEventWithAction(message, 2);
        MLMarketing.trackEventWithAction(message, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int n = 0;
                // The table is copied before iterating because the logs are written from another
                // thread.
                for (JSONObject log : new ArrayList<>(server.table("_MarketingLog").values())) {
                    if ("camp1".equals(log.optString("campaignId")) && "cr1".equals(log.optString("creative"))) n++;
                }
                return n >= 2; // impression and click, each kept until its own answer
            }
        });
        MLMarketing.clearInAppMessageDisplayActivity();
    }

    @Test
    public void oneTapOnAnAppLinkIsOneClick() throws Exception {
        startMarketing();
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().start().resume().get();
        MLMarketing.setInAppMessageDisplayActivity(activity);
        Thread.sleep(1100);
        MLAnalytics.logEvent("spring");
        waitFor(dialogShown(activity));
        MarketingDialogFragment dialog =
                (MarketingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ml_marketing_dialog");
        // as the web view hands over a tap; true: the web view does not load the link itself
        assertTrue(dialog.handleUrl("las://click?url=myapp://promo/spring"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return springClicks() > 0;
            }
        });
        Thread.sleep(1000); // a second log would follow the first at once
        // Exactly one click row for camp4, so the single tap must not log twice.
        assertEquals(1, springClicks());
        // The close link also goes through handleUrl, and it removes the dialog.
        assertTrue(dialog.handleUrl("las://click?url=las://close"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("ml_marketing_dialog") == null;
            }
        });
        MLMarketing.clearInAppMessageDisplayActivity();
    }

    /**
     * Counts camp4 rows whose eventType is "0", the kind of row a tap produces in the test above.
     */
    static int springClicks() {
        int n = 0;
        for (JSONObject log : new ArrayList<>(server.table("_MarketingLog").values())) {
            if ("camp4".equals(log.optString("campaignId")) && "0".equals(log.optString("eventType"))) n++;
        }
        return n;
    }

    @Test
    public void aNewAnalyticsSessionShowsTheSessionStartCampaign() throws Exception {
        startMarketing();
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().start().resume().get();
        MLMarketing.setInAppMessageDisplayActivity(activity);
        Thread.sleep(1100);
        long continueTime = DalvoMex.sOptions.sessionContinueTime;
        // A continue time of 0 lets the 5 ms pause end the session, so the next onResume starts a
        // new one and fires "Session Start", which camp3 targets.
        DalvoMex.sOptions.sessionContinueTime = 0;
        try {
            MLAnalytics.onResume(activity);
            MLAnalytics.onPause(activity);
            Thread.sleep(5);
            MLAnalytics.onResume(activity); // a new session
        } finally {
            // Restored in finally because sOptions is static and shared with later tests.
            DalvoMex.sOptions.sessionContinueTime = continueTime;
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("ml_marketing_dialog") != null;
            }
        });
        assertEquals("camp3", MLMarketing.findEvent("Session Start").getCampaignId());
        MLAnalytics.onPause(activity);
        MLMarketing.clearInAppMessageDisplayActivity();
    }

    @Test
    public void anEventTakesOverACampaignAnotherEventHeld() throws Exception {
        startMarketing();
        // Traced: "buy" points at camp1 and "sell" at camp2; pointing "buy" at camp2 then moves
        // the campaign to "buy" and removes "sell", so a campaign stays with at most one event.
        MLMarketing.updateEvent(EventEntity.create(0, "buy", "camp1"));
        MLMarketing.updateEvent(EventEntity.create(0, "sell", "camp2"));
        MLMarketing.updateEvent(EventEntity.create(0, "buy", "camp2")); // threw SQLiteConstraintException
        assertEquals("camp2", MLMarketing.findEvent("buy").getCampaignId());
        assertNull(MLMarketing.findEvent("sell"));
    }

    @Test
    public void theTestModeScreenListsTheStoredCampaigns() throws Exception {
        startMarketing();
        // Only created, not resumed; it is enough for openTestMode to start the list screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).create().get();
        MLMarketing.openTestMode(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TestMessageListActivity.class.getName(), started.getComponent().getClassName());
        TestMessageListActivity screen = Robolectric.buildActivity(TestMessageListActivity.class, started).setup().get();
        android.support.v4.app.ListFragment list = null;
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof android.support.v4.app.ListFragment) list = (android.support.v4.app.ListFragment) f;
        }
        assertNotNull(list);
        // Rows cover every stored campaign with every creative; only the Spring rows, prefixed
        // "Spring ~ ", are clicked below.
        assertTrue(list.getListAdapter().getCount() >= 2); // every stored campaign x creative
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            String row = list.getListAdapter().getItem(i).toString();
            if (!row.startsWith("Spring ~ ")) continue;
            // A null view is passed; the list's click handling works from the position alone.
            list.getListView().performItemClick(null, i, i);
            waitFor(dialogShown(screen));
            android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                    screen.getSupportFragmentManager().findFragmentByTag("ml_marketing_dialog");
            android.webkit.WebView web = (android.webkit.WebView) dialog.getDialog().findViewById(2); // its web view
            // Tags are stripped with a regex; for example, "<html><body>Spring A</body></html>"
            // becomes "Spring A".
            shown.add(row + " shows " + shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", ""));
            MLMarketing.dismissCurrentInAppMessage();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Sorted so the check does not depend on row order; it pairs cr4a with Spring A and cr4b
        // with Spring B.
        Collections.sort(shown);
        assertEquals("[Spring ~ cr4a shows Spring A, Spring ~ cr4b shows Spring B]", shown.toString());
    }
}
