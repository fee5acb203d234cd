/*
 * Parses one creative from JSON into a position plus phone and tablet image URLs and sizes.
 * fromJSON expects content and size objects, each holding phone and tablet sub-objects. Either
 * object may be absent, which leaves URLs null and dimensions 0. Once an object is present, both
 * of its sub-objects and their fields are required.
 */
package com.dalvomex.internal.marketing;

import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Creative {
    private static final String KEY_POSITION = "position";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_SIZE = "size";
    private static final String KEY_URL = "url";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_TABLET = "tablet";

    /**
     * Taken from the creativeList key, not from the creative's own JSON.
     */
    private String  objectId;
    private String position;
    private String phoneUrl;
    private String tabletUrl;
    private int  phoneHeight;
    private int  phoneWidth;
    private int  tabletHeight;
    private int  tabletWidth;


    public String getObjectId() {
        return objectId;
    }


    public String getPosition() {
        return position;
    }


    public String getPhoneUrl() {
        return phoneUrl;
    }


    public String getTabletUrl() {
        return tabletUrl;
    }


    public int getPhoneHeight() {
        return phoneHeight;
    }


    public int getPhoneWidth() {
        return phoneWidth;
    }


    public int getTabletHeight() {
        return tabletHeight;
    }


    public int getTabletWidth() {
        return tabletWidth;
    }

    /**
     * Returns null for a null id or object, and Campaign.fromJSON drops such results. A missing or
     * unreadable field inside content or size is wrapped by MLExceptionHandler.parseJsonError and
     * thrown unchecked, so one bad creative aborts the whole Campaign.fromJSON call.
     */
    public static Creative fromJSON(String objectId, JSONObject jsonObject){
        if(objectId==null || jsonObject == null) return null;
        Creative creative = new Creative();
        // optString gives an empty string when position is absent.
        creative.position = jsonObject.optString(KEY_POSITION);
        JSONObject content = jsonObject.optJSONObject(KEY_CONTENT);
        if(content!=null){
            try {
                // Expected shape is content.phone.url and content.tablet.url; a missing phone
                // entry throws before tablet is read.
                JSONObject phoneContent = content.getJSONObject(KEY_PHONE);
                creative.phoneUrl = phoneContent.getString(KEY_URL);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }

            try {
                JSONObject tabletContent = content.getJSONObject(KEY_TABLET);
                creative.tabletUrl = tabletContent.getString(KEY_URL);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        JSONObject size = jsonObject.optJSONObject(KEY_SIZE);
        if(size!=null){
            try {
                // Expected shape is size.phone and size.tablet, each with integer height and
                // width; both numbers are read before either field is assigned.
                JSONObject phoneContent = size.getJSONObject(KEY_PHONE);
                int height = phoneContent.getInt(KEY_HEIGHT);
                int width = phoneContent.getInt(KEY_WIDTH);
                creative.phoneHeight = height;
                creative.phoneWidth = width;
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }

            try {
                JSONObject tabletSize = size.getJSONObject(KEY_TABLET);
                int height = tabletSize.getInt(KEY_HEIGHT);
                int width = tabletSize.getInt(KEY_WIDTH);
                creative.tabletHeight = height;
                creative.tabletWidth = width;
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        // Set only after all parsing has succeeded.
        creative.objectId = objectId;
        return creative;
    }
}
