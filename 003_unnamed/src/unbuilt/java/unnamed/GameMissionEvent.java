/*
 * Tracks at most one game mission at a time in a static slot guarded by LOCK and turns its
 * lifecycle into analytics JSON. beginMission fills the slot and starts the clock, and pause and
 * resume stop and restart the clock. Either end method adds the final running stretch, builds the
 * last JSON and clears the slot. Any call made with no open mission, or naming a different mission
 * id, logs an error and changes nothing.
 */
package unnamed;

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

public class GameMissionEvent extends BaseDTO {

    private String sessionId;
    private String missionSessionId;
    private String type;
    private String status;
    private String missionId;
    private long duration;
    private String reason;
    /**
     * Wall-clock ms when the current running stretch began, or 0 while paused; a 0 makes
     * accumulateDuration add nothing.
     */
    private long startTime;

    GameMissionEvent() {
        super();
    }

    private static final Object LOCK = new Object();
    /**
     * The one open mission, or null; it is read and written only inside LOCK.
     */
    private static GameMissionEvent currentMission;

    /**
     * Returns null and keeps the existing mission if one is open. Otherwise it opens a mission
     * with a fresh missionSessionId and status "0" and returns its start JSON, whose duration is
     * still 0.
     */
    public static JSONObject beginMission(String missionId, String type, String sessionId) {
        synchronized (LOCK) {
            if (null != currentMission) {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }

            GameMissionEvent event = new GameMissionEvent();
            event.setSessionId(sessionId);
            event.setMissionSessionId(MLUtils.getUUID());
            event.setType(type);
            event.setStatus("0");
            event.setMissionId(missionId);
            event.startTimer();
            // The slot is set before buildJson runs. If buildJson throws for a null channel, the
            // mission stays open and later begins are refused until it is ended.
            currentMission = event;
            return event.buildJson();
        }
    }

    public static JSONObject endMission(String missionId) {
        synchronized (LOCK) {
            if (null == currentMission || !(currentMission.missionId).equals(missionId)) {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }

            // Status and duration are updated before the JSON is built so the record carries them;
            // the slot is cleared only afterwards.
            currentMission.setStatus("1");
            currentMission.accumulateDuration();
            JSONObject jsonObject = currentMission.buildJson();
            currentMission = null;
            return jsonObject;
        }
    }

    public static JSONObject endMissionWithReason(String missionId, String reason) {
        synchronized (LOCK) {
            if (null == currentMission || !(currentMission.missionId).equals(missionId)) {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
                return null;
            }

            // Same as endMission, but with status "2" and the given reason copied into the record.
            currentMission.setStatus("2");
            currentMission.accumulateDuration();
            currentMission.setReason(reason);
            JSONObject jsonObject = currentMission.buildJson();
            currentMission = null;
            return jsonObject;
        }
    }

    public static void pauseMission(String missionId) {
        synchronized (LOCK) {
            if (null == currentMission || !(currentMission.missionId).equals(missionId)) {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
                return;
            }

            // Adds the time elapsed since startTime and stops the clock; resumeMission restarts it
            // at the resume moment.
            currentMission.computeDuration();
        }
    }

    public static void resumeMission(String missionId) {
        synchronized (LOCK) {
            if (null == currentMission || !(currentMission.missionId).equals(missionId)) {
                MLLog.e("ML[GameMissionDTO]", "Unable to begin new mission because previous mission hasn't ended.");
                return;
            }

            // This sets a new start time without adding to duration. If called while the clock is
            // already running, the stretch since the previous start is not counted.
            currentMission.restartTimer();
        }
    }

    public static String getCurrentMissionId() {
        synchronized (LOCK) {
            return null == currentMission ? null : currentMission.missionId;
        }
    }

    /**
     * Each call makes a fresh uuid and timestamp, so a mission's start and end records share only
     * sessionId, missionSessionId and missionId. Only a null channel throws.
     */
    JSONObject buildJson() {
        String channel = MLInstallation.getChannel();
        if (null == channel) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        Context context = DalvoMex.getApplicationContext();
        String userId = MLUser.getCurrentUserId();
        return new JSONBuilder()
                .putAlways("uuid", MLUtils.getUUID())
                .putAlways("appId", DalvoMex.getApplicationId())
                .putAlways("channel", channel)
                .putAlways("sessionId", sessionId)
                .putAlways("missionSessionId", missionSessionId)
                .putAlways("type", type)
                .putAlways("status", status)
                .putAlways("appVersion", ManifestInfo.getAppVersion(context))
                .putAlways("installationId", MLInstallation.getInstallationId())
                .putAlways("userId", userId)
                .putAlways("missionId", missionId)
                .putAlways("duration", formatDuration(duration))
                .putAlways("reason", reason)
                .putAlways("timestamp", timestamp())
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

    public void startTimer() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Example: begin at 1000, pause at 4000 gives duration 3000 and startTime 0; resume at 10000,
     * end at 12000 gives 3000 + 2000 = 5000.
     */
    public void accumulateDuration() {
        if (startTime != 0) {
            duration += System.currentTimeMillis() - startTime;
        }
    }

    public void computeDuration() {
        accumulateDuration();
        // Zeroing marks the mission paused, so a second pause, or an end while paused, adds no
        // more time.
        startTime = 0;
    }

    public void restartTimer() {
        startTime = System.currentTimeMillis();
    }
}
