/*
 * Builds the parameter map for one analytics event. The base parameters are computed on the first
 * call and cached; later calls add event fields, the session id and the user creation time in
 * seconds to them. fillUserCreateTime patches that same time into an already built JSON object.
 */
package com.dalvomex.sdk;

import android.content.Context;

import com.dalvomex.MLInstallation;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventParamsBuilder extends AnalyticsParamsBuilder {
    private Map<String, Object> cachedParams;

    Map<String, Object> buildEventParams(
            String eventId, Context context, long timestamp, long duration,
            Boolean isPresentInBackground, Boolean isTimeCalibrated,
            String sessionId, String sessionInfo) {

        // Because of the cache, only the first call's context, timestamp, background and
        // calibration flags and sessionInfo shape the base parameters; later values for these
        // arguments are ignored.
        if (null == cachedParams) {
            cachedParams = super.buildBaseParams(context, isPresentInBackground,
                    isTimeCalibrated, timestamp, sessionInfo);
        }

        Map<String, Object> params = super.addEventParams(eventId, duration, cachedParams);
        params.put("sessionId", sessionId);

        Date createdAt = MLInstallation.getCurrentCreatedAt();
        if (createdAt != null) {
            params.put("userCreateTime", toSeconds(createdAt.getTime()));
        } else {
            // With no creation date, 0 is written. fillUserCreateTime treats this value as unset.
            params.put("userCreateTime", 0);
        }

        return params;
    }

    public void fillUserCreateTime(JSONObject jsonObject) {
        Date createdAt = MLInstallation.getCurrentCreatedAt();
        // optLong yields 0 for a missing key as well, so both an absent and a zero userCreateTime
        // are filled when a creation date exists.
        if (createdAt != null && jsonObject.optLong("userCreateTime") == 0) {
            try {
                jsonObject.put("userCreateTime", toSeconds(createdAt.getTime()));
            } catch (JSONException e) {
                //Ignore
            }
        }
    }
}
