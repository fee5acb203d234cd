/*
 * Shared setup and helpers for the help-center tests. Before each test the FAQ and issue tables
 * and the server's request log are emptied; give and storedIssue then seed records dated back from
 * the current time. open builds each started screen through create, start, post-create and
 * visible, idles the main looper, then resumes it. It records each controller so that closeScreens
 * can finish and tear down every screen after the test. The remaining helpers look up views by
 * resource name and count logged requests.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ResourcesUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the help-center tests: the example app started the SDK against the stand-in server, which holds the
 * sections, items and issues a test gives it; screens are opened from the intents the SDK starts.
 */
public abstract class HelpCenterTest extends ServerTest {
    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000. It is a long, so products such as 40 *
     * DAY stay long and cannot overflow an int.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Every controller opened, in order; the last entry is the one pauseScreen and recreateScreen
     * act on.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void emptyHelpDesk() {
        // A normal permission the example's manifest asks for, which Android grants at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Only these three tables are cleared here.
        for (String table : new String[]{"_FaqSection", "_FaqItem", "_Issue"}) server.table(table).clear();
        // Clearing the log lets count see only the requests made during the current test.
        server.requests.clear();
    }

    @After
    public void closeScreens() {
        // Finished first: answers still on their way to a closed screen are then dropped, as the screens check.
        for (ActivityController<?> controller : opened) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    /** An object the server holds, updated agoMillis ago; keyValues alternate names and values. */
    static JSONObject give(String className, String id, long agoMillis, Object... keyValues) throws JSONException {
        // Both timestamps are set agoMillis in the past; for example, 40 * DAY dates the object
        // forty days back.
        JSONObject object = new JSONObject().put("objectId", id).put("createdAt", iso(agoMillis)).put("updatedAt", iso(agoMillis));
        // Reads names and values two at a time, so an odd-length keyValues throws
        // ArrayIndexOutOfBoundsException at the last name, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) object.put((String) keyValues[i], keyValues[i + 1]);
        server.table(className).put(id, object);
        return object;
    }

    static String iso(long agoMillis) {
        // The time is read on each call, so two calls with the same agoMillis can differ by the
        // milliseconds between them.
        return MLUtils.dateToString(new Date(System.currentTimeMillis() - agoMillis));
    }

    /** A message of the app user (userType 0) or of the developer (1), written agoMillis ago. */
    static JSONObject msg(String content, int userType, long agoMillis) throws JSONException {
        return new JSONObject().put("content", content).put("createdAt", iso(agoMillis))
                .put("authorInfo", new JSONObject().put("userType", userType));
    }

    /** An issue the server holds and the app remembers as its conversation. */
    static void storedIssue(String id, String status, JSONObject... msgs) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject one : msgs) list.put(one);
        // The issue is dated a day ago and keeps msgs in the order given.
        give("_Issue", id, DAY, "title", "Help", "content", "Help", "status", status, "msgs", list);
        MLIssue issue = new MLIssue();
        issue.setObjectId(id);
        // Only the id is saved on the device; the rest the app has to fetch from the server.
        MLHelpCenter.saveCurrentIssue(issue);
    }

    /** The next screen the SDK started, which must be of the given type, opened as Android would. */
    <T extends Activity> T open(Class<T> type) {
        // Consumes the next started intent; if nothing was started, that intent is null and the
        // check in open fails with a NullPointerException.
        return open(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails the test when the intent targets a different screen type.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The action bar's menu is made on the first frames, before anything the screen asks the server for returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible();
        opened.add(controller);
        // Idling 100 ms of main-looper time lets posted work, such as building the menu, run
        // before resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.resume();
        return controller.get();
    }

    /** The last screen opened goes to the background. */
    void pauseScreen() {
        opened.get(opened.size() - 1).pause();
    }

    /** The last screen opened is made anew, as on a rotation; its new instance. */
    Activity recreateScreen() {
        // recreate replaces the instance inside the same controller, so closeScreens later tears
        // down the new instance.
        return opened.get(opened.size() - 1).recreate().get();
    }

    static View find(Activity activity, String id) {
        return activity.findViewById(ResourcesUtils.id(id));
    }

    static String text(Activity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    /** The action bar's menu (AppCompat keeps it in its Toolbar). */
    static Menu menu(Activity activity) {
        return ((Toolbar) find(activity, "action_bar")).getMenu();
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The row view the list's adapter makes for position. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new view on every call.
        return list.getAdapter().getView(position, null, list);
    }

    static int count(String request) {
        int count = 0;
        // Copies the log to an array before looping, so requests added by background threads
        // during the loop do not disturb iteration; only whole strings match, such as "POST
        // /2.0/help/faq/section/app".
        for (String one : server.requests.toArray(new String[0])) if (one.equals(request)) count++;
        return count;
    }

    static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
