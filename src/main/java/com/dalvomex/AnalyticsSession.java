/*
 * Tracks one analytics session: activity resume and pause time the foreground span, and startPage
 * and endPage build page records, all turned into JSON events saved through AnalyticsEvent and
 * flushed by DalvoMex.analyticsService. The session end time lives in shared preferences under
 * "session_end_time"; onResume compares it with sessionContinueTime and, when exceeded,
 * startSession replaces the id, parameters and flags. currentPage and lastPage carry a page from
 * startPage to endPage and on to the next startPage. Session id writes go through lock.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Context;

import com.dalvomex.AnalyticsEvent;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsSession {
    /**
     * A UUID regenerated for each session; written only while holding lock.
     */
    private String sessionId;
    /**
     * 0 means not yet set, in which case the next onResume fills it with the resume time.
     */
    private long sessionStartTime;
    private long sessionEndTime;
    /**
     * Builds the session event data; replaced with a new instance each session.
     */
    private SessionDTO sessionParams;
    /**
     * The most recently ended page, reported as the previous page by the next startPage or sent as
     * a page end when a new session starts.
     */
    private PageRecord lastPage;
    /**
     * The page between startPage and endPage; null outside that span.
     */
    private PageRecord currentPage;

    /**
     * Static, so the channel read by the latest constructor is shared by every instance and by the
     * nested PageRecord and Durations.
     */
    private static String channelId;
    private Context context;
    /**
     * null means not yet known for this session. The first onResume after a session starts fills
     * it in.
     */
    private Boolean firstVisit;
    /**
     * Stays null until checkAppVersion sees a version change and sets it true; while the version
     * is unchanged it remains null, so every onResume checks again.
     */
    private Boolean appVersionChanged;
    /**
     * Set by onResume and compared by reference in onPause.
     */
    private Activity currentActivity;
    private Durations durations;


    private final Object lock = new Object(); // for session id synchronized

    /**
     * Starts with sessionStartTime 0 so the first onResume supplies it; unlike startSession it
     * leaves the pages and the stored end time untouched.
     */
    public AnalyticsSession() {
        MLLog.d("ML[AnalyticsSession]", "Start a new session.");

        // initialize session variables:
        firstVisit = null;
        appVersionChanged = null;
        synchronized (lock) {
            sessionId = MLUtils.getUUID();
        }
        sessionParams = new SessionDTO();
        context = DalvoMex.getApplicationContext();

        sessionStartTime = 0;
        currentActivity = null;
        durations = new Durations();
        channelId = MLInstallation.getCurrentAnalyticsChannel();
        // A new session starts: session-start campaigns fire when marketing is on.
        if (DalvoMex.sOptions.marketingEnable) {
            MLMarketing.triggerSessionStart();
        }
    }

    // 事件中需要session id, 在加锁的情况下使用
    public String getSessionId() {
        synchronized (lock) {
            return sessionId;
        }
    }

    /**
     * Reached from checkSessionTimeout when the stored end time is too old.
     */
    void startSession(long startTime) {
        MLLog.d("ML[AnalyticsSession]", "Start a new session.");

        // 发送本次session的最后一页
        if (lastPage != null) {
            // Sent before the id is replaced, so the page end is attributed to the ending session.
            sendPageEnd(lastPage);
        }

        // 重设session state
        synchronized (lock) {
            sessionId = MLUtils.getUUID();
        }
        sessionParams = new SessionDTO();
        firstVisit = null;
        appVersionChanged = null;

        sessionStartTime = startTime;
        // Clears the foreground span; onResume sets the new start right after this returns.
        durations.reset();

        // The page ended before the timeout becomes the open page of the new session. Because
        // lastPage is cleared, the next startPage sends a page view rather than a switch.
        if (lastPage != null) {
            currentPage = lastPage;
            lastPage = null;
        }
        // 清除 session end time
        PreferencesUtils.putLong(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), "session_end_time", 0);
        if (DalvoMex.sOptions.marketingEnable) {
            MLMarketing.triggerSessionStart();
        }
    }

    /**
     * Order matters: the timeout check may reset the session and its durations, so the start time
     * and both flags are set afterwards, into the new session.
     */
    public void onResume(Activity activity, boolean firstVisit) {
        this.currentActivity = activity;
        long resumeTime = System.currentTimeMillis();
        // E.g. continue time 30000, stored end 100000, resume at 140000: 40000 exceeds 30000, so a
        // new session starts.
        checkSessionTimeout(resumeTime);
        durations.setStartTime(resumeTime);

        if (sessionStartTime == 0) {
            sessionStartTime = resumeTime;
        }

        if (this.firstVisit == null) {
            this.firstVisit = firstVisit;
        }

        if (appVersionChanged == null) {
            checkAppVersion(activity);
        }
    }

    /**
     * Only the activity passed to the last onResume can end the foreground span. A pause from any
     * other activity is logged and ignored.
     */
    public void onPause(Activity activity) {
        if (currentActivity != activity) {
            MLLog.e("ML[AnalyticsSession]", "Please call onResume() before calling onPause().");
            return;
        }
        currentActivity = null;

        long pauseTime = System.currentTimeMillis();
        durations.setEndTime(pauseTime);

        sessionEndTime = pauseTime;
        // The paused activity becomes the context used to build the session event JSON.
        context = activity;
        // The stored value is what the next onResume measures against the continue time.
        saveSessionEndTime();
        // Each matched pause saves one session event covering the resume-to-pause span and flushes
        // the queue.
        sendSessionEventSafely();
    }

    public void startPage(String pageName, long startTime) {
        // With no ended page waiting this is a page view carrying the version and first-visit
        // flags; otherwise a switch from lastPage with both flags false, and lastPage is left for
        // the next endPage to overwrite.
        if (lastPage == null) {
            currentPage = new PageRecord(pageName, startTime);
            sendPageView(currentPage);
        } else {
            currentPage = new PageRecord(pageName, startTime);
            sendPageSwitch(lastPage, currentPage);
        }
    }

    public void endPage(String pageName, long endTime) {
        if (currentPage == null) {
            MLLog.e("ML[AnalyticsSession]", "Please call startPage() before calling endPage().");
            return;
        }
        // recordTime sets the end time unless the page's start is 0, in which case it fills the
        // start instead.
        currentPage.recordTime(endTime);
        // Handing the page to lastPage lets the next startPage report it as the previous page of a
        // switch.
        lastPage = currentPage;
        currentPage = null;
    }

    private void saveSessionEndTime() {
        PreferencesUtils.putLong(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                "session_end_time", sessionEndTime);
    }

    private void sendPageSwitch(PageRecord lastPage, PageRecord currentPage) {
        // Switch events always pass false for both flags; only page views carry them.
        AnalyticsEvent.savePage(buildPageEventJson(lastPage, currentPage, false, false));
        DalvoMex.analyticsService.execute();
    }

    private void sendPageView(PageRecord currentPage) {
        AnalyticsEvent.savePage(buildPageEventJson(null, currentPage, appVersionChanged, firstVisit));
        DalvoMex.analyticsService.execute();
    }

    private void sendPageEnd(PageRecord lastPage) {
        AnalyticsEvent.savePage(buildPageEventJson(lastPage, null, false , false));
        DalvoMex.analyticsService.execute();
    }

    /**
     * With sendImmediately false the event is only saved and waits for a later flush.
     */
    private void sendSessionEvent(boolean sendImmediately) throws JSONException {
        AnalyticsEvent.saveSession(durations.toJson(this.sessionParams, this.context, this.appVersionChanged, this.firstVisit, this.sessionId));
        // 高优先级的事件立刻发送, 同时带上还在队列中的event;
        if (sendImmediately)
            DalvoMex.analyticsService.execute();
    }

    /**
     * Expired only when an end time is stored and more than sessionContinueTime ms have passed;
     * e.g. end 100000, continue 30000: 130000 is not expired, 130001 is. A stored 0 never expires.
     */
    private boolean isSessionExpired(long currentTime) {
        long sessionEndTime = PreferencesUtils.getLong(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(), "session_end_time", 0);
        if (sessionEndTime != 0) {
            if (currentTime - sessionEndTime > DalvoMex.sOptions.sessionContinueTime)
                return true;
        }
        return false;
    }

    private void checkSessionTimeout(long currentTime) {
        if (!isSessionExpired(currentTime)) return;
        startSession(currentTime);
    }

    private void sendSessionEventSafely() {
        try {
            // 高优先级的事件立刻发送, 同时带上还在队列中的event;
            sendSessionEvent(true);
        } catch (JSONException e) {
            MLLog.e("ML[AnalyticsSession]", e);
        }
    }

    /**
     * A mismatch, including no stored version, sets the flag true and stores the current version
     * so later checks match.
     */
    private void checkAppVersion(Context context) {
        String savedAppVersion = PreferencesUtils.getString(context, DalvoMex.getPreferencesName(), "analytics_appVersion", null);
        String currentAppVersion = ManifestInfo.getAppVersion(context);
        // 版本变更
        if (!currentAppVersion.equals(savedAppVersion)) {
            appVersionChanged = true;
            PreferencesUtils.putString(context, DalvoMex.getPreferencesName(), "analytics_appVersion", currentAppVersion);
        }
    }

    /**
     * Picks the builder by which page is null: no previous gives current-page JSON, no current
     * gives previous-page JSON, both give switch JSON built from currentPage.
     */
    JSONObject buildPageEventJson(PageRecord lastPage, PageRecord currentPage, Boolean appVersionChanged, Boolean firstVisit) {
        if (lastPage == null) return PageRecord.toCurrentPageJson(context, this.sessionId, currentPage, appVersionChanged, firstVisit);
        if (currentPage == null) return PageRecord.toPreviousPageJson(context, this.sessionId, lastPage, appVersionChanged, firstVisit);
        return currentPage.toJson(context, this.sessionId, lastPage, appVersionChanged, firstVisit);
    }

    /**
     * One page visit: name, start, end and a UUID page id fixed at creation.
     */
    static class PageRecord {
        private String pageName;
        private long startTime;
        private long endTime;
        private String pageId;

        public PageRecord(String pageName, long startTime) {
            initialize(pageName, startTime);
        }

        public static JSONObject toPreviousPageJson(Context context, String sessionId, PageRecord previousPage, Boolean appVersionChanged, Boolean firstVisit) {
            // A page end event gets a fresh UUID rather than the page's id and uses the page's
            // start time.
            return new JSONObject(builder.getData(MLUtils.getUUID(), context, previousPage.getStartTime()
                    , appVersionChanged, firstVisit, previousPage, null, sessionId, channelId));
        }

        public static JSONObject toCurrentPageJson(Context context, String sessionId, PageRecord currentPage, Boolean appVersionChanged, Boolean firstVisit) {
            // A page view uses the page's own id, the same id a later switch from this page
            // reports.
            return new JSONObject(builder.getData(currentPage.getPageId(), context, currentPage.getStartTime()
                    , appVersionChanged, firstVisit, null, currentPage, sessionId, channelId));
        }

        private void initialize(String pageName, long startTime) {
            this.pageName = pageName;
            this.startTime = startTime;
            this.pageId = MLUtils.getUUID();
            this.endTime = 0;
        }

        public void recordTime(long recordTime) {
            // A page created with start 0 takes its first recorded time as its start, leaving its
            // end 0.
            if (startTime == 0) {
                startTime = recordTime;
            } else {
                endTime = recordTime;
            }
        }

        public String getPageName() {
            return pageName;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getDuration() {
            // Clamped at 0, e.g. start 5000 with end still 0 gives 0 rather than -5000.
            long duration = getEndTime() - getStartTime();
            return duration > 0 ? duration : 0;
        }

        public String getPageId() {
            return pageId;
        }

        public JSONObject toJson(Context context, String sessionId, PageRecord previousPage, Boolean appVersionChanged, Boolean firstVisit) {
            return new JSONObject(builder.getData(getPageId(), context, getStartTime(),
                    appVersionChanged, firstVisit, previousPage, this, sessionId, channelId));
        }

        /**
         * One PageDTO shared by every PageRecord to build event data.
         */
        public static final PageDTO builder = new PageDTO();
    }

    /**
     * Foreground span in milliseconds from the last onResume to the following onPause.
     */
    static class Durations {
        private long startTime, endTime;

        public void reset() {
            startTime = 0;
            endTime = 0;
        }

        public JSONObject toJson(SessionDTO sessionParams, Context context, Boolean appVersionChanged, Boolean firstVisit, String sessionId) {
            // Each session event gets a fresh UUID and the clamped duration below.
            return new JSONObject(sessionParams.getData(MLUtils.getUUID(), context, getStartTime(), getDuration(), appVersionChanged, firstVisit, sessionId, channelId));
        }

        // session 起始时间
        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        // session 终点时间
        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getDuration() {
            // E.g. start 10000, end 25000 gives 15000; after reset both are 0, giving 0.
            long duration = getEndTime() - getStartTime();
            return duration > 0 ? duration : 0;
        }
    }
}
