/*
 * Builds the analytics map for one session and keeps a session record's installation-creation time
 * filled in. getData takes the parent class's base map, adds the session id, and adds the
 * installation's creation time, or 0 when none is known. updateInstallationCreatedAt writes that
 * time into an existing JSON record whose value is missing or zero.
 */
package com.dalvomex;

import android.content.Context;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SessionDTO extends AnalyticsDTO {
  private final static String SESSION_ID = "sessionId";
  private final static String INSTALLATION_CREATED_AT = "userCreateTime";
  private Map<String, Object> metaData;

  Map<String, Object> getData(String uuid, Context context, long startTime,
      long duration, Boolean isUpgrade, Boolean fromPush, String sessionId, String channel) {
    // Metadata is computed on the first call only; later calls reuse it and ignore any changed
    // context, upgrade, push, start-time or channel arguments.
    if (metaData == null) {
      metaData = super.getMetaData(context, isUpgrade, fromPush, startTime, channel);
    }

    Map<String, Object> map = super.getData(uuid, duration, metaData);
    map.put(SESSION_ID, sessionId);

    Date time = MLInstallation.getCurrentInstallationCreatedAt();
    if (time != null) {
      map.put(INSTALLATION_CREATED_AT, getTime(time.getTime()));
    } else {
      map.put(INSTALLATION_CREATED_AT, 0);
    }
    return map;
  }

  void updateInstallationCreatedAt(JSONObject data) {
    Date time = MLInstallation.getCurrentInstallationCreatedAt();

    if (time != null) {
      // optLong gives 0 for a missing key, so both a missing and a zero value are filled; any
      // other value is left as it is.
      if (data.optLong(INSTALLATION_CREATED_AT) == 0) {
        try {
          data.put(INSTALLATION_CREATED_AT, getTime(time.getTime()));
        } catch (JSONException e) {
          // Ignore
        }
      }
    }
  }
}
