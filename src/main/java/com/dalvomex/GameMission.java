/*
 * Tracks the one game mission in progress and turns its begin, complete and fail moments into JSON
 * analytics records. The static entry points share currentMission under a mutex. onBegin creates
 * it, onPause and onResume adjust its timing, and onComplete or onFailed emit the final record and
 * clear it. Calls for a mission that isn't the current one, or made with none in progress, are
 * logged and ignored, returning null where a record is expected.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONDelegate;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

class GameMission extends EventuallyDTO {
    private static final String TAG = "ML[GameMission]";
    private static final String UUID = "uuid";
    private static final String SESSION_ID = "sessionId";
    private static final String MISSION_SESSION_ID = "missionSessionId";
    private static final String APP_ID = "appId";
    private static final String CHANNEL = "channel";
    private static final String APP_VERSION = "appVersion";
    private static final String INSTALLATION_ID = "installationId";
    private static final String USER_ID = "userId";
    private static final String MISSION_ID = "missionId";
    private static final String TYPE = "type";
    private static final String DURATION = "duration";
    private static final String STATUS = "status";
    private static final String REASON = "reason";

    private static final String STATUS_BEGIN = "0";
    private static final String STATUS_COMPLETE = "1";
    private static final String STATUS_FAILED = "2";

    private String sessionId;
    /**
     * A new UUID is set once in onBegin, so the begin record and the end record carry the same
     * value.
     */
    private String missionSessionId;
    private String type;
    private String status;
    private String missionId;
    /**
     * Milliseconds of active time accumulated across pauses; start marks the beginning of the
     * current running stretch.
     */
    private long duration;
    private String reason;
    private long start;
    private boolean paused;

    /**
     * At most one mission at a time; every read and write in the static methods holds mutex.
     */
    private static GameMission currentMission;
    private static final Object mutex = new Object();

    static JSONObject onBegin(String missionId, String type, String sessionId) {
        synchronized (mutex) {
            // A second begin before the first ends is refused with null rather than replacing it.
            if (currentMission != null) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
            GameMission mission = new GameMission();
            mission.setSessionId(sessionId);
            mission.setMissionSessionId(MLUtils.getUUID());
            mission.setType(type);
            mission.setStatus(STATUS_BEGIN);
            mission.setMissionId(missionId);
            mission.onStart();
            // Stored before toJSON, so if toJSON throws for a missing channel the mission still
            // counts as begun.
            currentMission = mission;
            return mission.toJSON();
        }
    }

    static JSONObject onComplete(String missionId) {
        synchronized (mutex) {
            if (currentMission == null || !currentMission.missionId.equals(missionId)) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
            currentMission.setStatus(STATUS_COMPLETE);
            currentMission.onEnd();
            // Cleared only after toJSON returns, so a thrown channel exception leaves the mission
            // in progress.
            JSONObject json = currentMission.toJSON();
            currentMission = null;
            return json;
        }
    }

    static JSONObject onFailed(String missionId, String reason) {
        synchronized (mutex) {
            if (currentMission == null || !currentMission.missionId.equals(missionId)) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
            currentMission.setStatus(STATUS_FAILED);
            currentMission.onEnd();
            // The reason is set after onEnd and only appears in the failure record.
            currentMission.setReason(reason);
            JSONObject json = currentMission.toJSON();
            currentMission = null;
            return json;
        }
    }

    static void onPause(String missionId) {
        synchronized (mutex) {
            if (currentMission == null || !currentMission.missionId.equals(missionId)) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return;
            }
            currentMission.onPause();
        }
    }

    static void onResume(String missionId) {
        synchronized (mutex) {
            if (currentMission == null || !currentMission.missionId.equals(missionId)) {
                MLLog.e(TAG, "Unable to begin new mission because previous mission hasn't ended.");
                return;
            }
            currentMission.onResume();
        }
    }

    /**
     * Returns the id of the mission in progress, or null when there is none.
     */
    static String getMissionId() {
        synchronized (mutex) {
            if (currentMission == null) return null;
            return currentMission.missionId;
        }
    }

    @Override
    JSONObject toJSON() {
        String channel = MLInstallation.getCurrentAnalyticsChannel();
        // The begin record is serialized with duration 0.
        if (channel == null) throw MLExceptionHandler.channelNotSetUp();
        final Context context = DalvoMex.getApplicationContext();
        final String userId = MLUser.getCurrentUserId();
        return new JSONDelegate()
                .putAlways(UUID, MLUtils.getUUID())
                .putAlways(APP_ID, DalvoMex.getApplicationId())
                .putAlways(CHANNEL, channel)
                .putAlways(SESSION_ID, sessionId)
                .putAlways(MISSION_SESSION_ID, missionSessionId)
                .putAlways(TYPE, type)
                .putAlways(STATUS, status)
                .putAlways(APP_VERSION, ManifestInfo.getAppVersion(context))
                .putAlways(INSTALLATION_ID, MLInstallation.getCurrentInstallationId())
                .putAlways(USER_ID, userId)
                .putAlways(MISSION_ID, missionId)
                .putAlways(DURATION, getTime(duration))
                .putAlways(REASON, reason)
                .build();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMissionSessionId(String missionSessionId) {
        this.missionSessionId = missionSessionId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void onStart() {
        start = System.currentTimeMillis();
    }

    public void onEnd() {
        // Begin at 0, pause at 3000 gives 3000, resume at 5000 restarts start, complete at 9000
        // gives 3000 + 4000 = 7000; ending while still paused keeps 3000, since the paused stretch
        // was already counted.
        if (!paused) duration = System.currentTimeMillis() - start + duration;
    }

    public void onPause() {
        // A repeated pause is ignored, so the same stretch is not added twice.
        if (paused) return;
        duration = System.currentTimeMillis() - start + duration;
        paused = true;
    }

    public void onResume() {
        // Only moves start forward; time spent paused is never added.
        start = System.currentTimeMillis();
        paused = false;
    }
}
