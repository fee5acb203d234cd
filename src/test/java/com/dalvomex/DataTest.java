/*
 * Robolectric tests that drive the SDK's data, query, full-text search, cloud function, cloud
 * config and location managers against the local server set up by ServerTest. Each asynchronous
 * call gets a callback that stores either its result or its MLException in an AtomicReference, and
 * the test thread blocks in await until that reference is non-null. A reference that is reused
 * must be reset to null first, or the next await returns the old value at once. After each call
 * the tests check what the server actually holds or received, through server.table,
 * server.requests and server.cloudConfig.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dalvomex.exception.MLException;
import com.dalvomex.standin.DataRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Data jobs from the example app's start against the stand-in server's DataRoutes.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest extends ServerTest {

    /** What a callback got: the result, or its MLException. */
    static <T> T await(final AtomicReference<T> ref) throws Exception {
        // Polls through the inherited waitFor until a callback has stored something. A callback
        // that stored null would never end the wait, so the callbacks below store "ok" on success
        // instead of the null error.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ref.get() != null;
            }
        });
        return ref.get();
    }

    /**
     * On success this stores the marker "ok", so await can tell a finished save from one still
     * running. On failure it stores the MLException, which tests cast to read its code.
     */
    static SaveCallback save(final AtomicReference<Object> ref) {
        return new SaveCallback() {
            public void done(MLException e) {
                ref.set(e == null ? "ok" : e);
            }
        };
    }

    static DeleteCallback delete(final AtomicReference<Object> ref) {
        return new DeleteCallback() {
            public void done(MLException e) {
                ref.set(e == null ? "ok" : e);
            }
        };
    }

    /**
     * Stores the list on success and the exception on failure; each test casts the awaited Object
     * to whichever of the two it expects.
     */
    static <T extends MLObject> FindCallback<T> find(final AtomicReference<Object> ref) {
        return new FindCallback<T>() {
            public void done(List<T> list, MLException e) {
                ref.set(e == null ? list : e);
            }
        };
    }

    /**
     * Reads the raw JSON row the server keeps for this object, keyed by class name and objectId.
     * After a delete the test expects null from it.
     */
    static JSONObject stored(MLObject object) {
        return server.table(object.getClassName()).get(object.getObjectId());
    }

    @Test
    public void saveDeepFetchAndDelete() throws Exception {
        MLObject child = MLObject.create("Child");
        child.put("name", "kid");
        MLObject parent = MLObject.create("Parent");
        parent.put("child", child);
        parent.put("when", new Date(1000));
        parent.put("where", new MLGeoPoint(1.5, 2.5));
        AtomicReference<Object> r = new AtomicReference<Object>();
        // Only the parent is passed in, yet the unsaved child it points to must be saved as well,
        // or the parent would have nothing to point at.
        MLDataManager.saveInBackground(parent, save(r));
        assertEquals("ok", await(r));
        // The child goes first (the parent can only point at a saved child), then the parent alone.
        assertNotNull(child.getObjectId());
        assertEquals(child.getObjectId(), stored(parent).getJSONObject("child").getString("objectId"));
        assertNotNull(parent.getCreatedAt());
        assertFalse(parent.isDirty());

        // The shell carries only a class name and an objectId. The fetch fills it in place, so the
        // callback hands back this same instance, as checked by assertSame.
        MLObject shell = MLObject.createWithoutData("Parent", parent.getObjectId());
        final AtomicReference<Object> g = new AtomicReference<Object>();
        MLDataManager.fetchInBackground(shell, new GetCallback<MLObject>() {
            public void done(MLObject object, MLException e) {
                g.set(e == null ? object : e);
            }
        });
        assertSame(shell, await(g));
        assertEquals(new Date(1000), shell.get("when"));
        // The geo point survives encoding and decoding exactly, hence the zero delta.
        assertEquals(2.5, ((MLGeoPoint) shell.get("where")).getLongitude(), 0);
        assertEquals(child.getObjectId(), ((MLObject) shell.get("child")).getObjectId());

        // include: the query answer carries the whole child, not a bare pointer.
        MLQuery<MLObject> withChild = MLQuery.getQuery("Parent");
        // Matching on an object compares by its pointer. include("child") asks the server to embed
        // the child's fields in the answer.
        withChild.whereEqualTo("child", child).include("child");
        // Reset before each reuse: the reference still holds the earlier "ok", so await would
        // return it at once and the cast to List would fail.
        r.set(null);
        MLQueryManager.findAllInBackground(withChild, find(r));
        MLObject included = (MLObject) ((List<MLObject>) await(r)).get(0).get("child");
        assertTrue(included.isDataAvailable());
        assertEquals("kid", included.getString("name"));

        // fetchAll merges into the caller's own objects and hands back the caller's list.
        MLObject other = MLObject.createWithoutData("Parent", parent.getObjectId());
        // Both entries share one objectId: a bare shell, and the parent, which already holds data.
        // fetchAll must fill the shell as well.
        List<MLObject> mine = Arrays.asList(other, parent);
        r.set(null);
        MLDataManager.fetchAllInBackground(mine, find(r));
        assertSame(mine, await(r));
        assertTrue(other.isDataAvailable());
        assertEquals(new Date(1000), other.get("when"));

        r.set(null);
        MLDataManager.deleteInBackground(child, delete(r));
        assertEquals("ok", await(r));
        assertNull(stored(child));
        // Deleting it again: the server answers "number":0.
        r.set(null);
        MLDataManager.deleteInBackground(child, delete(r));
        // The second delete finds nothing left to remove, and the SDK turns that answer into error
        // 101.
        assertEquals(101, ((MLException) await(r)).getCode());
        // fetchAll of an object the server no longer holds reaches the callback as not found.
        r.set(null);
        MLDataManager.fetchAllInBackground(Collections.singletonList(MLObject.createWithoutData("Child", child.getObjectId())), find(r));
        assertEquals(101, ((MLException) await(r)).getCode());

        // Two new objects that point at each other can't be sent: the save fails instead of never answering.
        MLObject one = MLObject.create("Child");
        MLObject two = MLObject.create("Child");
        one.put("other", two);
        two.put("other", one);
        r.set(null);
        MLDataManager.saveInBackground(one, save(r));
        assertTrue(await(r) instanceof MLException);
    }

    @Test
    public void saveAllGoesInBatchRoundsOfFiftyThenDeleteAll() throws Exception {
        List<MLObject> items = new ArrayList<MLObject>();
        // Sixty objects exceed the batch size of fifty, so the save must split them into rounds of
        // 50 and 10.
        for (int i = 0; i < 60; i++) {
            MLObject item = MLObject.create("Item");
            item.put("i", i);
            items.add(item);
        }
        // server.requests accumulates over the whole test, so the batch count is taken first and
        // only the increase is compared.
        int batches = Collections.frequency(server.requests, "POST /2.0/batch");
        AtomicReference<Object> r = new AtomicReference<Object>();
        MLDataManager.saveAllInBackground(items, save(r));
        assertEquals("ok", await(r));
        // The two extra POSTs match the 50 + 10 split of the sixty items.
        assertEquals(batches + 2, Collections.frequency(server.requests, "POST /2.0/batch"));
        assertEquals(60, server.table("Item").size());
        for (MLObject item : items) assertNotNull(item.getObjectId());

        // A batch with an item the server refuses fails as a whole (-1); the others are still applied.
        List<MLObject> two = items.subList(0, 2);
        // The row is removed on the server only, so the update of that entry is refused. The row
        // is kept so it can be put back later.
        JSONObject gone = server.table("Item").remove(two.get(0).getObjectId());
        two.get(0).put("i", -1);
        two.get(1).put("i", -2);
        r.set(null);
        MLDataManager.saveAllInBackground(two, save(r));
        // Here the error code is -1, not the server's refusal code, and the second object's value
        // -2 still lands.
        assertEquals(-1, ((MLException) await(r)).getCode());
        assertEquals(-2, stored(two.get(1)).getInt("i"));
        // The refused entry, then every object of a request that fails, keeps what it sent for the next save.
        server.table("Item").put(two.get(0).getObjectId(), gone);
        two.get(1).put("i", -3);
        // The greedy ".*:" strips everything through the last colon, leaving the digits of the
        // port, so the server can be restarted where the SDK already points.
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        // With the server stopped, the request itself fails rather than one entry being refused.
        server.stop();
        r.set(null);
        MLDataManager.saveAllInBackground(two, save(r));
        assertTrue(await(r) instanceof MLException);
        server.start(port);
        r.set(null);
        // Both objects now resend their pending values: -1 from the refused entry, and -3, which
        // was set before the failed request.
        MLDataManager.saveAllInBackground(two, save(r));
        assertEquals("ok", await(r));
        assertEquals(-1, stored(two.get(0)).getInt("i"));
        assertEquals(-3, stored(two.get(1)).getInt("i"));

        r.set(null);
        // subList(1, 50) holds 49 objects, within one batch; 60 − 49 leaves the 11 rows asserted
        // below.
        MLDataManager.deleteAllInBackground(items.subList(1, 50), delete(r));
        assertEquals("ok", await(r));
        assertEquals(11, server.table("Item").size());
        try {
            // All 60 items are over the limit of fifty. The check throws while building the
            // command, so the null callback is never reached.
            DataCommandCreator.constructBatchDelete(items, null);
            fail();
        } catch (IllegalArgumentException expected) {
            // more than 50 objects
        }
    }

    @Test
    public void operationsAndRelationsAreSavedAndReadBack() throws Exception {
        MLObject post = MLObject.create("Post");
        post.put("likes", 1);
        post.put("tags", new ArrayList<Object>(Arrays.asList("a", "b")));
        post.put("gone", "x");
        MLObject fan = MLObject.create("Fan");
        AtomicReference<Object> r = new AtomicReference<Object>();
        // The post and the fan are saved together so that both have objectIds before the relation
        // between them is made.
        MLDataManager.saveAllInBackground(Arrays.asList(post, fan), save(r));
        assertEquals("ok", await(r));

        // The server applies these changes to its stored values: likes 1 + 2 = 3; AddUnique of b,
        // c to [a, b] gives [a, b, c]; the key "gone" is removed; the fan is linked under "fans".
        post.performOperation("likes", new IncrementOperation(2));
        post.performOperation("tags", new AddUniqueOperation(Arrays.asList("b", "c")));
        post.delete("gone");
        new MLRelation<MLObject>(post, "fans").add(fan);
        r.set(null);
        MLDataManager.saveInBackground(post, save(r));
        assertEquals("ok", await(r));
        // A second save removes "a", leaving [b, c]. The operation is sent on its own, after the
        // first save has cleared the pending ones.
        post.performOperation("tags", new RemoveOperation(Arrays.asList("a")));
        r.set(null);
        MLDataManager.saveInBackground(post, save(r));
        assertEquals("ok", await(r));
        JSONObject onServer = stored(post);
        assertEquals(3, onServer.getInt("likes"));
        // The arrays are compared as text because org.json's JSONArray does not override equals.
        assertEquals(new JSONArray(Arrays.asList("b", "c")).toString(), onServer.getJSONArray("tags").toString());
        assertFalse(onServer.has("gone"));

        MLObject read = MLObject.createWithoutData("Post", post.getObjectId());
        r.set(null);
        MLDataManager.fetchAllInBackground(Collections.singletonList(read), find(r));
        await(r);
        assertEquals(3, read.getNumber("likes").intValue());
        assertEquals(Arrays.asList("b", "c"), read.getList("tags"));
        // A relation key reads back as an MLRelation, whose query finds the linked objects.
        MLQuery<MLObject> fans = ((MLRelation<MLObject>) read.get("fans")).getQuery();
        r.set(null);
        MLQueryManager.findAllInBackground(fans, find(r));
        assertEquals(fan.getObjectId(), ((List<MLObject>) await(r)).get(0).getObjectId());
        try {
            // Incrementing a key that holds a list is refused locally, with no request.
            post.performOperation("tags", new IncrementOperation(1));
            fail();
        } catch (IllegalArgumentException expected) {
            // a list is no number
        }
    }

    @Test
    public void queriesCountAndTheQueryCache() throws Exception {
        List<MLObject> scores = new ArrayList<MLObject>();
        for (int i = 0; i < 5; i++) {
            MLObject score = MLObject.create("Score");
            score.put("points", i);
            // Even points are red and odd ones are blue, so red holds 0, 2, 4 and blue holds 1, 3.
            score.put("team", i % 2 == 0 ? "red" : "blue");
            score.put("extra", "e" + i);
            scores.add(score);
        }
        AtomicReference<Object> r = new AtomicReference<Object>();
        MLDataManager.saveAllInBackground(scores, save(r));
        assertEquals("ok", await(r));

        MLQuery<MLObject> query = MLQuery.getQuery("Score");
        // Red in descending order is 4, 2, 0; skip 1 with limit 1 leaves only the score with 2
        // points.
        query.whereEqualTo("team", "red").addDescendingOrder("points").setSkip(1).setLimit(1);
        // Only "points" is returned, so "extra" is missing and the object is not marked as fully
        // loaded.
        query.selectKeys(Arrays.asList("points"));
        query.setCachePolicy(MLQuery.CachePolicy.NETWORK_ONLY);
        r.set(null);
        MLQueryManager.findAllInBackground(query, find(r));
        List<MLObject> found = (List<MLObject>) await(r);
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).getNumber("points").intValue());
        assertFalse(found.get(0).has("extra"));
        assertFalse(found.get(0).isDataAvailable());

        // The same query from the cache only: no request.
        int requests = Collections.frequency(server.requests, "POST /2.0/classes/Score/query");
        // CACHE_ONLY is served from the answer the NETWORK_ONLY run left behind; the request count
        // must not move.
        query.setCachePolicy(MLQuery.CachePolicy.CACHE_ONLY);
        r.set(null);
        MLQueryManager.findAllInBackground(query, find(r));
        assertEquals(1, ((List<MLObject>) await(r)).size());
        assertEquals(requests, Collections.frequency(server.requests, "POST /2.0/classes/Score/query"));

        final AtomicReference<Object> c = new AtomicReference<Object>();
        MLQuery<MLObject> blue = MLQuery.getQuery("Score");
        // Only the scores with 1 and 3 points are blue, and no score is green, so the count is 2.
        blue.whereContainedIn("team", Arrays.asList("blue", "green"));
        MLQueryManager.countInBackground(blue, new CountCallback() {
            public void done(int count, MLException e) {
                c.set(e == null ? (Object) count : e);
            }
        });
        assertEquals(2, await(c));
        // The count left the query's limit as it was.
        r.set(null);
        MLQueryManager.findAllInBackground(blue, find(r));
        assertEquals(2, ((List<MLObject>) await(r)).size());

        MLQuery<MLObject> none = MLQuery.getQuery("Score");
        none.whereEqualTo("team", "green");
        r.set(null);
        MLQueryManager.findAllInBackground(none, find(r));
        // An empty result reaches the callback as error 101, not as an empty list.
        assertEquals(101, ((MLException) await(r)).getCode());
        try {
            // 1001 is above the largest limit allowed, and setLimit refuses it at once.
            none.setLimit(1001);
            fail();
        } catch (IllegalArgumentException expected) {
            // above Constants.MAX_LIMIT
        }
    }

    @Test
    public void fullTextSearchSendsItsSortAndCounts() throws Exception {
        for (String title : new String[] {"Apple pie", "apple tart", "Pear"}) {
            MLObject recipe = MLObject.create("Recipe");
            recipe.put("title", title);
            AtomicReference<Object> r = new AtomicReference<Object>();
            MLDataManager.saveInBackground(recipe, save(r));
            assertEquals("ok", await(r));
        }
        MLESQuery<MLObject> search = MLESQuery.getQuery("Recipe");
        // The match on "apple" hits the two titles that contain it in either case. In descending
        // order, lowercase "apple tart" comes before "Apple pie", since 'a' sorts after 'A'.
        search.setQueryBody(new JSONObject().put("match", new JSONObject().put("title", "apple")));
        search.orderByDescending("title");
        final AtomicReference<Object> r = new AtomicReference<Object>();
        MLESQueryManager.findAllInBackground(search, new FindCallback<MLObject>() {
            public void done(List<MLObject> list, MLException e) {
                // If the callback runs off the main looper it stores a String, and the cast to
                // List in the next await fails.
                r.set(Looper.myLooper() == Looper.getMainLooper() ? list : "off the main thread");
            }
        });
        List<MLObject> hits = (List<MLObject>) await(r);
        assertEquals("apple tart", hits.get(0).getString("title"));
        assertEquals("Apple pie", hits.get(1).getString("title"));
        assertEquals(2, hits.size());

        final AtomicReference<Object> c = new AtomicReference<Object>();
        MLESQueryManager.countInBackground(search, new CountCallback() {
            public void done(int count, MLException e) {
                c.set(e == null ? (Object) count : e);
            }
        });
        assertEquals(2, await(c));
        try {
            // A count with no query body set is refused while the command is built.
            ESQueryCommandCreator.constructCount(MLESQuery.getQuery("Recipe"), null);
            fail();
        } catch (IllegalArgumentException expected) {
            // no query body
        }
    }

    @Test
    public void cloudFunctionRunsOnTheParametersSent() throws Exception {
        // Registers a handler that receives the decoded parameters and sends back its result for
        // the function name "sum".
        DataRoutes.defineFunction(server, "sum", new DataRoutes.CloudFunction() {
            public Object run(JSONObject params) throws Exception {
                JSONArray numbers = params.getJSONArray("numbers");
                int sum = 0;
                for (int i = 0; i < numbers.length(); i++) sum += numbers.getInt(i);
                return new JSONObject().put("sum", sum).put("at", params.get("at"));
            }
        });
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("numbers", Arrays.asList(1, 2, 3));
        // The Date has to be encoded on the way out and decoded again from the answer to compare
        // equal below.
        params.put("at", new Date(5000));
        final AtomicReference<Object> r = new AtomicReference<Object>();
        FunctionCallback<Map<String, Object>> callback = new FunctionCallback<Map<String, Object>>() {
            public void done(Map<String, Object> result, MLException e) {
                r.set(e == null ? result : e);
            }
        };
        MLCloudManager.callFunctionInBackground("sum", params, callback);
        Map<String, Object> result = (Map<String, Object>) await(r);
        // 1 + 2 + 3 = 6, which comes back as an Integer.
        assertEquals(6, result.get("sum"));
        assertEquals(new Date(5000), result.get("at"));

        r.set(null);
        MLCloudManager.callFunctionInBackground("missing", null, callback);
        // Calling a function the server does not define gives error 141.
        assertEquals(141, ((MLException) await(r)).getCode());
        // An answer that is no JSON reaches the callback as an error.
        DataRoutes.defineFunction(server, "text", new DataRoutes.CloudFunction() {
            public Object run(JSONObject params) {
                return "plain text";
            }
        });
        r.set(null);
        MLCloudManager.callFunctionInBackground("text", null, callback);
        assertTrue(await(r) instanceof MLException);
        // No answer within the API timeout is error 124.
        DataRoutes.defineFunction(server, "slow", new DataRoutes.CloudFunction() {
            public Object run(JSONObject params) throws Exception {
                Thread.sleep(1500);
                return new JSONObject();
            }
        });
        // These are global options, so the old values are saved here and restored in the finally
        // block for the tests that follow.
        int timeout = DalvoMex.sOptions.apiTimeout;
        int retries = DalvoMex.sOptions.retryTimes;
        DalvoMex.sOptions.apiTimeout = 300;
        // With no retries, a single 300 ms attempt meets the handler's 1500 ms sleep and times
        // out.
        DalvoMex.sOptions.retryTimes = 0;
        try {
            r.set(null);
            MLCloudManager.callFunctionInBackground("slow", null, callback);
            assertEquals(124, ((MLException) await(r)).getCode());
        } finally {
            DalvoMex.sOptions.apiTimeout = timeout;
            DalvoMex.sOptions.retryTimes = retries;
        }
    }

    @Test
    public void cloudConfigIsCachedTypedAndObserved() throws Exception {
        server.cloudConfig.put("level", 3).put("ratio", 0.5).put("on", true).put("names", new JSONArray("[\"a\"]"))
                .put("place", new JSONObject("{\"__type\":\"GeoPoint\",\"latitude\":1.5,\"longitude\":2.5}"));
        StringBuilder text = new StringBuilder();
        // Each round adds a 3-byte character and a 1-byte letter, 4 bytes in all, so 2000 rounds
        // make 8000 bytes of UTF-8 to read back.
        for (int i = 0; i < 2000; i++) text.append("\u6570a"); // 4 bytes in UTF-8: some fall across two reads
        final String poem = text.toString();
        server.cloudConfig.put("poem", poem);
        final AtomicReference<Object> r = new AtomicReference<Object>();
        MLCloudConfigManager.getInBackground(new ConfigCallback() {
            public void done(MLCloudConfig config, MLException e) {
                r.set(e == null ? config : e);
            }
        });
        // Only waits for the fetch to finish; the values are checked from the disk copy below.
        await(r);
        MLCloudConfig.clearInMemory(); // as a new run of the app: read back from the disk copy
        MLCloudConfig config = MLCloudConfig.getCurrentCloudConfig();
        assertEquals(poem, config.getString("poem", null));
        assertEquals(3, config.getInt("level", 0));
        assertEquals(0.5, config.getDouble("ratio", 0), 0);
        assertTrue(config.getBoolean("on", false));
        assertEquals(Arrays.asList("a"), config.getList("names", null));
        // A key the config lacks returns the default that was passed.
        assertEquals(7, config.getInt("absent", 7));

        final AtomicReference<Object> seen = new AtomicReference<Object>();
        final AtomicReference<Object> placeSeen = new AtomicReference<Object>();
        MLCloudConfigManager.observeKeyInBackground("place", new ValueChangedCallback() {
            public void done(MLCloudConfig changed) {
                placeSeen.set(changed);
            }
        });
        MLCloudConfigManager.observeKeyInBackground("level", new ValueChangedCallback() {
            public void done(MLCloudConfig changed) {
                // The cache is updated before the observers hear of the change.
                seen.set(changed.getInt("level", 0) * 10 + MLCloudConfig.getCurrentCloudConfig().getInt("level", 0));
            }
        });
        final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
        for (int i = 0; i < 2; i++) {
            // Two observers on the same key, each removing itself inside its own callback;
            // removing one must not skip the other.
            MLCloudConfigManager.observeKeyInBackground("ratio", new ValueChangedCallback() {
                public void done(MLCloudConfig changed) {
                    MLCloudConfigManager.removeObserver("ratio", this); // an observer that listens once
                    heard.add(changed.getDouble("ratio", 0));
                }
            });
        }
        // Only level and ratio change; place keeps its geo point.
        server.cloudConfig.put("level", 4).put("ratio", 0.75);
        MLCloudConfigManager.refreshKeysInBackground();
        assertEquals(44, await(seen));
        // Each of the two once-only observers heard the new ratio exactly once.
        assertEquals(Arrays.asList(0.75, 0.75), heard);
        assertNull("the geo point is unchanged", placeSeen.get()); // observers are told on the main thread, in one go
        // Clears every observer so that config refreshes in later tests do not reach these
        // callbacks.
        MLCloudConfigManager.removeAllObservers();
    }

    @Test
    public void currentLocationAndItsTimeout() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's manifest has to request both fine and coarse location permission.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager
                .GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION")));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so the request has a provider to listen on, and the simulated fix below
        // is delivered to it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final AtomicReference<Object> r = new AtomicReference<Object>();
        LocationCallback callback = new LocationCallback() {
            public void done(MLGeoPoint point, MLException e) {
                r.set(e == null ? point : e);
            }
        };
        MLLocationManager.getCurrentLocationInBackground(5000, callback);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        MLGeoPoint point = (MLGeoPoint) await(r);
        // The latitude of the fix comes through exactly, hence the zero delta.
        assertEquals(48.1, point.getLatitude(), 0);

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        r.set(null);
        // With GPS disabled no fix can arrive, so the 50 ms limit runs out and the callback gets
        // 124, the same timeout code as the cloud function.
        MLLocationManager.getCurrentLocationInBackground(50, callback);
        assertEquals(124, ((MLException) await(r)).getCode());
    }

    @Test
    public void mistakesTheCodeChecks() {
        try {
            // These checks throw IllegalArgumentException at once, while the command is built or
            // the value is put, so the null callbacks are never used.
            DataCommandCreator.constructSave(new MLObject(), null);
            fail();
        } catch (IllegalArgumentException expected) {
            // no class name
        }
        try {
            DataCommandCreator.constructFetch(MLObject.create("Parent"), null);
            fail();
        } catch (IllegalArgumentException expected) {
            // no objectId
        }
        try {
            // A plain Object is none of the value types MLObject accepts, so put refuses it.
            MLObject.create("Parent").put("bad", new Object());
            fail();
        } catch (IllegalArgumentException expected) {
            // not a value MLObject can hold
        }
    }
}
