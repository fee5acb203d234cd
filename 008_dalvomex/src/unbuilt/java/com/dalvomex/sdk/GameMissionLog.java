/*
 * Keeps at most one running mission in a static slot guarded by a shared lock, and turns its state
 * changes into analytics JSON records that are returned to the caller. startMission fills the
 * slot. pauseMission and resumeMission split the elapsed time into segments. endMission or
 * failMission close the open segment, serialize the record and empty the slot. A call that names
 * another mission, or that is made with no mission running, only logs an error.
 */
package com.dalvomex.sdk;

import android.content.Context;

import com.dalvomex.MLInstallation;
import com.dalvomex.MLLog;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

public class GameMissionLog extends TimeHelper {
    private String sessionId;
    private String missionSessionId;
    private String type;
    private String status;
    private String missionId;
    private long duration;
    private String reason;

    /**
     * Start of the open timing segment in epoch milliseconds; zero means the mission is paused.
     */
    private long startTime;

    private static GameMissionLog currentMission;

    GameMissionLog() {}

    private static final Object lock = new Object();

    /**
     * Returns null while another mission is active, so missions never overlap. The new record gets
     * status "0" and a fresh missionSessionId, which the closing record repeats.
     */
    public static JSONObject startMission(String missionId, String type, String sessionId) {
        synchronized (lock) {
            if (currentMission != null) {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
            GameMissionLog gameMissionLog = new GameMissionLog();
            gameMissionLog.setSessionId(sessionId);
            gameMissionLog.setMissionSessionId(MLUtils.getUUID());
            gameMissionLog.setType(type);
            gameMissionLog.setStatus("0");
            gameMissionLog.setMissionId(missionId);
            gameMissionLog.markStartTime();
            // The slot is filled before toJson runs, so if toJson throws for a missing channel,
            // the mission still stays active.
            currentMission = gameMissionLog;
            return gameMissionLog.toJson();
        }
    }

    /**
     * Succeeds only when missionId matches the active mission: the open segment is added, status
     * is set to "1" and the slot is cleared.
     */
    public static JSONObject endMission(String missionId) {
        synchronized (lock) {

            if (null != currentMission && currentMission.missionId.equals(missionId)) {
                currentMission.setStatus("1");
                currentMission.accumulateDuration();
                JSONObject item = currentMission.toJson();
                currentMission = null;
                return item;
            } else {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
        }
    }

    /**
     * Works like endMission, but records status "2" and the given reason.
     */
    public static JSONObject failMission(String missionId, String reason) {
        synchronized (lock) {
            if (null != currentMission && currentMission.missionId.equals(missionId)) {
                currentMission.setStatus("2");
                currentMission.accumulateDuration();
                currentMission.setReason(reason);
                JSONObject item = currentMission.toJson();
                currentMission = null;
                return item;
            } else {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }
        }
    }

    /**
     * Folds the open segment into duration and zeroes startTime, so a repeated pause adds nothing.
     */
    public static void pauseMission(String missionId) {
        synchronized (lock) {
            if (null != currentMission && currentMission.missionId.equals(missionId)) {
                currentMission.updateDuration();
            } else {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
            }
        }
    }

    /**
     * Opens a new segment from now; if called without a prior pause, it drops the time since the
     * last mark.
     */
    public static void resumeMission(String missionId) {
        synchronized (lock) {
            if (null != currentMission && currentMission.missionId.equals(missionId)) {
                currentMission.restartTimer();
            } else {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
            }
        }
    }

    public static String getCurrentMissionId() {
        synchronized (lock) {
            return null == currentMission ? null : currentMission.missionId;
        }
    }

    /**
     * Combines the stored fields with the current channel, app id, app version, installation id
     * and user id, and throws channelNotSetUp when no channel is set. Each call makes a new uuid
     * and timestamp, so one mission's start and end records share only missionSessionId.
     */
    JSONObject toJson() {
        String channel = MLInstallation.getCurrentChannel();
        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        Context context = DalvoMex.getApplicationContext();
        String userId = MLUser.getCurrentObjectId();
        return new JSONBuilder()
                .putAlways("uuid", MLUtils.getUUID())
                .putAlways("appId", DalvoMex.getAppId())
                .putAlways("channel", channel)
                .putAlways("sessionId", sessionId)
                .putAlways("missionSessionId", missionSessionId)
                .putAlways("type", type)
                .putAlways("status", status)
                .putAlways("appVersion", ManifestInfo.getAppVersion(context))
                .putAlways("installationId", MLInstallation.getCurrentInstallationId())
                .putAlways("userId", userId)
                .putAlways("missionId", missionId)
                .putAlways("duration", toSeconds(duration))
                .putAlways("reason", reason)
                .putAlways("timestamp", currentSeconds())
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

    public void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Adds now minus startTime unless the mission is paused. Example: start at 1000 and pause at
     * 4000 gives 3000; resume at 10000 and end at 12000 adds 2000, for 5000 in total.
     */
    public void accumulateDuration() {
        if (startTime != 0) {
            duration = System.currentTimeMillis() - startTime + duration;
        }
    }

    public void updateDuration() {
        accumulateDuration();
        startTime = 0;
    }

    public void restartTimer() {
        startTime = System.currentTimeMillis();
    }
}
