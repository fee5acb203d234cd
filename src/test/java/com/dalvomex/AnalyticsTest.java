/*
 * Drives the analytics and game analytics APIs end to end against the server held by the
 * ServerTest base, then checks what arrives there: analytics batches, keyed by record kind such as
 * Session, PageView, customEvent, GameMission or GameItem, are read back through server.analytics,
 * and payments through the server's _Payment table. The helpers records, await and awaitPayment
 * turn those into polled lookups, so each test fires its calls first and then waits for a matching
 * record. Other tests answer ana/at with their own route, plant files in the senders' record
 * caches, or exercise MLLocalCache limits, synchronized FileHandles and the interval strategy.
 * Tests that change shared static settings (DalvoMex.sOptions, the analyticsService strategy) put
 * them back in finally blocks.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.dalvomex.internal.EventListener;
import com.dalvomex.standin.BackendServer;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Analytics and game analytics from the example app's start: records reach the stand-in's ana/at and
 * payments calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends ServerTest {

    /** Every record of one kind the server received so far. */
    static List<JSONObject> records(String key) {
        // Flattens every batch into one list; a batch without this key adds nothing, because the
        // null check sits in the loop condition.
        List<JSONObject> all = new ArrayList<>();
        // Iterates an array copy of server.analytics, so a batch added while the loop runs is not
        // part of this pass.
        for (JSONObject batch : server.analytics.toArray(new JSONObject[0])) {
            JSONArray a = batch.optJSONArray(key);
            for (int i = 0; a != null && i < a.length(); i++) all.add(a.optJSONObject(i));
        }
        return all;
    }

    /**
     * Keeps the last record whose field, read with optString, equals String.valueOf(value). A
     * number works too: value 1 matches a field holding "1". The callable given to waitFor reports
     * true only once some record matched.
     */
    static JSONObject await(final String key, final String field, final Object value) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (JSONObject r : records(key)) if (String.valueOf(value).equals(r.optString(field))) found[0] = r;
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Matches a _Payment row by transactionId and integer status; optInt gives 0 for a missing
     * status, so such a row would match status 0.
     */
    static JSONObject awaitPayment(final String orderId, final int status) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The table's values are copied into a new list before iterating.
                for (JSONObject r : new ArrayList<>(server.table("_Payment").values())) {
                    if (orderId.equals(r.optString("transactionId")) && r.optInt("status") == status) found[0] = r;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    @Test
    public void sessionsAndPagesAreSentAndANewSessionStartsAfterTheContinueTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().resume().get();
        MLAnalytics.onResume(activity);
        String first = MLAnalytics.getCurrentSessionId();
        MLAnalytics.onPageStart("home");
        // Gives home a measurable duration, which the duration assertion below checks.
        Thread.sleep(1100);
        MLAnalytics.onPageEnd("home");
        MLAnalytics.onPageStart("detail");
        MLAnalytics.onPageEnd("detail");
        MLAnalytics.onPause(activity);
        JSONObject session = await("Session", "sessionId", first);
        assertEquals("example", session.getString("channel"));
        JSONObject page = await("PageView", "url", "home");
        // In these records referer names the page that came after url, so home's record points at
        // detail.
        assertEquals("detail", page.getString("referer"));
        assertEquals(2, page.getLong("duration"));
        assertEquals(first, page.getString("sessionId"));
        await("PageView", "referer", "home"); // the start marker -> home

        // With a continue time of 0 the next onResume starts a new session; the old value is
        // restored in finally because sOptions is static and shared with the other tests.
        long continueTime = DalvoMex.sOptions.sessionContinueTime;
        DalvoMex.sOptions.sessionContinueTime = 0;
        try {
            // Lets some time pass after the pause so the 0 continue time is exceeded.
            Thread.sleep(5);
            MLAnalytics.onResume(activity);
            assertNotEquals(first, MLAnalytics.getCurrentSessionId());
            // Starting the new session closes detail, the old session's last page, with a record
            // carrying the old session id and this fixed referer value.
            JSONObject end = await("PageView", "url", "detail"); // the last page of the old session is closed
            assertEquals("8cf1f64d97224f6eba3867b57822f528", end.getString("referer"));
            assertEquals(first, end.getString("sessionId"));
            MLAnalytics.onPause(activity);
            await("Session", "sessionId", MLAnalytics.getCurrentSessionId());
        } finally {
            DalvoMex.sOptions.sessionContinueTime = continueTime;
        }
        try {
            // A null activity is refused with NullPointerException.
            MLAnalytics.onResume(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void automaticTrackingFollowsTheActivitiesAndRefusesManualCalls() throws Exception {
        DalvoMex.Options options = new DalvoMex.Options();
        options.autoTrackStrategy = 1; // sessions and a page per activity
        DalvoMex.initialize(RuntimeEnvironment.getApplication(), options);
        DalvoMex.initialize(RuntimeEnvironment.getApplication(), options); // the callbacks are registered once
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create().start().resume();
        // The expected referer is Activity, the simple name of the activity class built above.
        await("PageView", "referer", "Activity");
        try {
            // While automatic tracking is on, a manual onPause throws IllegalStateException.
            MLAnalytics.onPause(screen.get());
            fail();
        } catch (IllegalStateException expected) {
        }
        screen.pause();
        await("Session", "sessionId", MLAnalytics.getCurrentSessionId());
        // Exactly one Activity page proves the second initialize did not register the lifecycle
        // callbacks again.
        int pages = 0;
        for (JSONObject r : records("PageView")) if ("Activity".equals(r.optString("referer"))) pages++;
        assertEquals(1, pages);
    }

    @Test
    public void customEventsInTheirThreeForms() throws Exception {
        MLAnalytics.logEvent("opened");
        MLAnalytics.logEvent("shared", Collections.singletonMap("to", "mail"));
        MLAnalytics.logEvent("bought", 3, Collections.singletonMap("color", "red"));
        // The one-argument form sends no count field.
        assertFalse(await("customEvent", "eventId", "opened").has("count"));
        assertEquals("mail", await("customEvent", "eventId", "shared").getJSONObject("attrs").getString("to"));
        JSONObject bought = await("customEvent", "eventId", "bought");
        assertEquals(3, bought.getInt("count"));
        assertEquals("red", bought.getJSONObject("attrs").getString("color"));
        try {
            MLAnalytics.logEvent(null);
            fail();
        } catch (NullPointerException expected) {
        }
        Application app = RuntimeEnvironment.getApplication();
        // Removing ml_channel from the app's meta-data makes the next logEvent throw, with a
        // message naming that key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("ml_channel");
        try {
            MLAnalytics.logEvent("opened");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("ml_channel"));
        }
    }

    @Test
    public void realMoneyChargesAreSentAsPayments() throws Exception {
        MLIapTransaction tx = new MLIapTransaction("gems", MLIapTransaction.TYPE_IN_APP, 199, "USD", "Gems", "100 gems");
        tx.setOrderId("order-1");
        MLAnalytics.onChargeRequest(tx);
        MLAnalytics.onChargeSuccess(tx);
        MLAnalytics.onChargeFailed(tx);
        MLAnalytics.onChargeCancel(tx);
        // The four calls should leave one record for each of the statuses 0 to 3 under order-1.
        // The status 3 record is checked for price, paySource, session id and the absence of a
        // virtual-currency flag.
        JSONObject ok = awaitPayment("order-1", 3);
        assertEquals(199, ok.getLong("priceAmount"));
        assertEquals("google play", ok.getString("paySource"));
        assertEquals(MLAnalytics.getCurrentSessionId(), ok.getString("sessionId"));
        assertFalse(ok.has("isVirtualCurrency"));
        awaitPayment("order-1", 0);
        awaitPayment("order-1", 2);
        awaitPayment("order-1", 1);
        try {
            // A transaction built with a null product id makes onChargeSuccess throw
            // NullPointerException.
            MLAnalytics.onChargeSuccess(new MLIapTransaction(null, MLIapTransaction.TYPE_IN_APP));
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void gameMissionsItemsAndVirtualCurrency() throws Exception {
        MLGameAnalytics.onMissionBegin("level-1", "main");
        MLGameAnalytics.onItemPurchase("sword", "weapon", 2, 50);
        MLGameAnalytics.onMissionPause("level-1");
        // The 2.5 seconds spent paused must not count: the completed mission's duration is
        // asserted to be at most 1.
        Thread.sleep(2500);
        MLGameAnalytics.onMissionPause("level-1"); // already paused: adds nothing
        MLGameAnalytics.onMissionResume("level-1");
        MLGameAnalytics.onItemUse("potion", 1);
        MLGameAnalytics.onMissionComplete("level-1");
        MLGameAnalytics.onMissionComplete("level-1"); // no mission running: nothing is recorded
        MLGameAnalytics.onMissionBegin("level-2");
        MLGameAnalytics.onItemSystemReward("shield", "armour", 1, "bonus");
        MLGameAnalytics.onMissionFailed("level-2", "died");
        JSONObject done = await("GameMission", "status", "1");
        assertEquals("level-1", done.getString("missionId"));
        assertTrue("paused time left out: " + done, done.getLong("duration") <= 1);
        assertEquals("died", await("GameMission", "status", "2").getString("reason"));
        assertEquals("level-1", await("GameItem", "itemId", "sword").getString("mission"));
        assertEquals("1", await("GameItem", "itemId", "potion").getString("operateType"));
        assertEquals("2", await("GameItem", "itemId", "shield").getString("operateType"));

        // Setting a virtual currency amount makes the payment record carry isVirtualCurrency "1"
        // and virtualCurrencyAmount 500.
        MLIapTransaction tx = new MLIapTransaction("coins", MLIapTransaction.TYPE_IN_APP, 99, "USD");
        tx.setOrderId("order-2");
        tx.setVirtualCurrencyAmount(500);
        MLGameAnalytics.onChargeSuccess(tx);
        MLGameAnalytics.onChargeSystemReward(tx, "gift");
        JSONObject paid = awaitPayment("order-2", 3);
        assertEquals("1", paid.getString("isVirtualCurrency"));
        assertEquals(500, paid.getLong("virtualCurrencyAmount"));
        assertEquals("gift", await("GameVirtualCurrency", "transactionId", "order-2").getString("reason"));
        assertEquals(4, records("GameMission").size()); // the refused complete added none
    }

    /**
     * Modes of the ana/at route below: KEEP answers 503, REJECT answers a 400 error body, ACCEPT
     * answers 200 with an empty object.
     */
    static final int KEEP = 0, REJECT = 1, ACCEPT = 2;

    static int frequency(List<String> list, String value) {
        // Counts over an array copy, because sent is also written by the server's thread.
        return Collections.frequency(java.util.Arrays.asList(list.toArray(new String[0])), value);
    }

    @Test
    public void batchesOfFiftyAreKeptOnAConnectionErrorAndDeletedOnSuccessOrARejection() throws Exception {
        final AtomicInteger mode = new AtomicInteger(KEEP);
        // Each entry is the mode at receipt plus the event id, for example "0 bulk-3", so later
        // checks can tell under which reply a record was sent.
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>()); // "mode uuid" per record
        final List<Integer> sizes = Collections.synchronizedList(new ArrayList<Integer>());
        server.route("ana/at", new BackendServer.Route() {
            public BackendServer.Reply handle(String m, String p, Map<String, String> q, Object body, HttpExchange ex) {
                JSONObject batch = (JSONObject) body;
                int n = 0;
                // Totals the records under every key of the batch, so sizes holds each batch's
                // full record count.
                for (java.util.Iterator<String> keys = batch.keys(); keys.hasNext(); ) n += batch.optJSONArray(keys.next()).length();
                sizes.add(n);
                JSONArray events = batch.optJSONArray("customEvent");
                for (int i = 0; events != null && i < events.length(); i++) {
                    sent.add(mode.get() + " " + events.optJSONObject(i).optString("eventId"));
                }
                if (mode.get() == KEEP) return new BackendServer.Reply(503, "unavailable"); // not JSON: code 100
                if (mode.get() == REJECT) return BackendServer.error(400, 1, "rejected");
                return new BackendServer.Reply(200, new JSONObject());
            }
        });
        // Stored as logEvent stores them, then one run (logEvent would start a run per record).
        for (int i = 0; i < 55; i++) AnalyticsEvent.saveEvent(new JSONObject().put("eventId", "bulk-" + i));
        // Starts a run directly; 55 stored records cannot fit in one batch of 50.
        DalvoMex.analyticsService.execute();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (!sizes.contains(50)) return false;
                // Passes once a 50-record batch arrived and some record sent under KEEP shows up
                // twice, meaning a 503 left it stored for the next run.
                for (String s : sent.toArray(new String[0])) if (s.startsWith(KEEP + " bulk-") && frequency(sent, s) > 1) return true;
                return false; // a kept record is sent again on the next run
            }
        });
        Thread.sleep(500);
        // The pause lets any further run finish; no batch may have exceeded 50 records.
        for (int size : sizes.toArray(new Integer[0])) assertTrue(size <= 50);

        mode.set(REJECT);
        DalvoMex.analyticsService.execute();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String s : sent.toArray(new String[0])) if (s.startsWith(REJECT + " ")) return true;
                return false;
            }
        });
        // Lets the REJECT run finish before replies switch to ACCEPT.
        Thread.sleep(500);
        mode.set(ACCEPT);
        MLAnalytics.logEvent("after");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (sent.contains(ACCEPT + " after")) return true;
                // Each poll that has not seen the event yet starts another run, so leftovers drain
                // until the new event is sent.
                DalvoMex.analyticsService.execute(); // drains what is left, 50 a run
                return false;
            }
        });
        MLAnalytics.logEvent("after-2");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (sent.contains(ACCEPT + " after-2")) return true;
                DalvoMex.analyticsService.execute(); // drains what is left, 50 a run
                return false;
            }
        });
        // Sent once under ACCEPT, so a record is removed after a 200 reply.
        assertEquals("deleted once sent", 1, frequency(sent, ACCEPT + " after"));
        for (String s : sent.toArray(new String[0])) {
            // substring(1) drops the mode digit, so "1 bulk-3" is checked as "2 bulk-3"; a record
            // rejected once must never be sent again.
            if (s.startsWith(REJECT + " ")) assertFalse("rejected records are deleted", sent.contains(ACCEPT + s.substring(1)));
        }
    }

    static File cached(MLLocalCache cache, String data, long lastModified) {
        // Builds a customEvent entry with the given data and stores it. The file's modification
        // time is then set so the tests control which file counts as oldest.
        IMLCache.Entry entry = IMLCache.Entry.createEntry("customEvent", "2.0", null, null);
        entry.data = data;
        File file = cache.put(entry);
        file.setLastModified(lastModified);
        return file;
    }

    /** The record cache a sender reads, made when its class was first used (by an earlier test's app). */
    static MLLocalCache cacheOf(Class<?> sender) throws Exception {
        // Reads the sender's private static sCacheStore by reflection; get(null) works because the
        // field is static.
        java.lang.reflect.Field field = sender.getDeclaredField("sCacheStore");
        field.setAccessible(true);
        return (MLLocalCache) field.get(null);
    }

    @Test
    public void anUnreadableCachedRecordHoldsBackNoOtherRecord() throws Exception {
        // Each of the three sender caches gets one file with empty data, ahead of the valid
        // records logged next.
        final File event = cached(cacheOf(AnalyticsEvent.class), "", 1000); // as a write cut off by a crash
        final File game = cached(cacheOf(GameAnalyticsEvent.class), "", 1000);
        final File payment = cached(cacheOf(PaymentEvent.class), "", 1000);
        MLAnalytics.logEvent("after-bad");
        MLGameAnalytics.onItemUse("after-bad", 1);
        MLIapTransaction tx = new MLIapTransaction("gems", MLIapTransaction.TYPE_IN_APP, 199, "USD", "Gems", "100 gems");
        tx.setOrderId("after-bad");
        MLAnalytics.onChargeRequest(tx);
        await("customEvent", "eventId", "after-bad");
        await("GameItem", "itemId", "after-bad");
        awaitPayment("after-bad", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !event.exists() && !game.exists() && !payment.exists(); // removed with the batch sent
            }
        });
    }

    @Test
    public void theRecordCacheDropsTheOldestFilesOverItsCountOrSizeLimit() throws Exception {
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        // A size limit of 1 << 20 and a count limit of 3. Four files push the count to 4, so the
        // oldest, modified at 1000, is dropped while the one at 2000 stays, and pullAll(50)
        // returns the remaining 3.
        MLLocalCache byCount = new MLLocalCache(com.dalvomex.utils.FileHandles.absolute(new File(root, "count")), 1 << 20, 3);
        File oldest = cached(byCount, "{}", 1000);
        File second = cached(byCount, "{}", 2000);
        cached(byCount, "{}", 3000);
        cached(byCount, "{}", 4000);
        assertFalse(oldest.exists());
        assertTrue(second.exists());
        assertEquals(3, byCount.pullAll(50).size());

        // A 10-byte size limit: two 7-byte records make 14 bytes, so the older first file is
        // dropped and next stays.
        MLLocalCache bySize = new MLLocalCache(com.dalvomex.utils.FileHandles.absolute(new File(root, "size")), 10, 500);
        File first = cached(bySize, "{\"a\":1}", 1000); // 7 bytes
        File next = cached(bySize, "{\"b\":2}", 2000);
        assertFalse(first.exists());
        assertTrue(next.exists());
    }

    @Test
    public void aSynchronizedCacheHandleKeepsItsEncodingAndOppositeRenamesBothEnd() throws Exception {
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        FileHandle encoded = FileHandles.synchronizedHandle(FileHandles.absolute(new File(root, "encoded")));
        // With NO_WRAP the file holds Base64 text without line breaks. A plain absolute handle on
        // the same file reads that encoded text, while the encoded handle decodes it back to
        // record.
        encoded.setBase64Type(Base64.NO_WRAP);
        encoded.writeString("record");
        assertEquals(Base64.encodeToString("record".getBytes(), Base64.NO_WRAP),
                FileHandles.absolute(encoded.getFile()).readString());
        assertEquals("record", encoded.readString());

        final FileHandle a = FileHandles.synchronizedHandle(FileHandles.absolute(new File(root, "a")));
        final FileHandle b = FileHandles.synchronizedHandle(FileHandles.absolute(new File(root, "b")));
        // The two threads rename a to b and b to a over and over through synchronized handles. If
        // they ever blocked each other for good, the 20-second joins would return with the threads
        // still alive and the assertion would fail; being daemons, stuck threads do not keep the
        // JVM running.
        Thread there = new Thread(() -> { for (int i = 0; i < 100000; i++) a.renameTo(b); });
        Thread back = new Thread(() -> { for (int i = 0; i < 100000; i++) b.renameTo(a); });
        there.setDaemon(true);
        back.setDaemon(true);
        there.start();
        back.start();
        there.join(20000);
        back.join(20000);
        assertFalse("the two renames wait on each other", there.isAlive() || back.isAlive());
    }

    @Test
    public void theIntervalStrategySendsAtOnceAndOnceMoreLaterWithoutAGrowingChain() throws Exception {
        // Counts the events the service sends to this listener while the interval strategy is set.
        final AtomicInteger runs = new AtomicInteger();
        DalvoMex.analyticsService.register(new EventListener() {
            public void onEvent(Object data) {
                runs.incrementAndGet();
            }
        });
        CollectWithIntervalStrategy strategy = new CollectWithIntervalStrategy();
        strategy.setInterval(200);
        DalvoMex.analyticsService.setStrategy(strategy);
        try {
            // Ten executes are expected to give ten runs at once plus one delayed run after the
            // 200 ms interval, hence at least 11. Another second with no new runs shows the
            // delayed run does not schedule a further one.
            for (int i = 0; i < 10; i++) DalvoMex.analyticsService.execute();
            Thread.sleep(1500);
            int settled = runs.get();
            assertTrue("ten at once, one delayed run: " + settled, settled >= 11);
            Thread.sleep(1000);
            assertEquals(settled, runs.get());
        } finally {
            // analyticsService is shared, so the at-once strategy is put back even if an assertion
            // failed.
            DalvoMex.analyticsService.setStrategy(new CollectAtOnceStrategy());
        }
    }
}
