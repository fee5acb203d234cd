/*
 * Holds one campaign parsed from server JSON, plus client-side state attached to it later.
 * fromJSON reads the schedule, targeting fields, the target-event array and a keyed set of
 * creatives, and keeps the whole source object as metadata. Percent, visibility, validity and the
 * chosen creative are not read from the JSON; their setters supply them. Callers then use
 * matchesEvent and isDuringStartAndEnd to decide whether the campaign applies to a given event at
 * a given time.
 */
package com.dalvomex.internal.marketing;

import android.text.TextUtils;

import com.dalvomex.MLLog;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {
    private static final String TAG = "Campaign";
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";
    private static final String KEY_TARGET_PER = "targetPer";
    private static final String KEY_SCHEDULING = "scheduling";
    private static final String KEY_CREATIVE_LIST = "creativeList";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TYPE = "type";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_TARGET_EVENT = "targetEvent";
    private static final String KEY_CREATED_AT = "createdAt";
    private static final String KEY_UPDATED_AT = "updatedAt";

    /**
     * Values for showByInstallation; a new Campaign starts at 0, which equals NOT_TAGGED.
     */
    public static final int NOT_TAGGED = 0;
    public static final int VISIBLE_BY_THE_INSTALLATION = 1;
    public static final int INVISIBLE_BY_THE_INSTALLATION = 2;

    /**
     * An end of -1 means the campaign has no end; see isDuringStartAndEnd.
     */
    private static final int NEVER_END = -1;

    /**
     * Stays -1 until setId assigns a value.
     */
    private long id = -1;
    private String objectId;
    private int targetPer;
    private String targetCreativeId;
    private long start;
    private long end;
    /**
     * The entire JSON object the campaign was parsed from, not a sub-object of it.
     */
    private JSONObject metaData;
    private String scheduling;
    private String title;
    private String type;
    private int showByInstallation;
    private JSONArray targetEvent;
    private int percent;
    private Date createdAt;
    private Date updatedAt;
    private List<Creative> creatives;
    private boolean isValid = false;

    //Holding info
    private Creative targetCreative;

    public String getScheduling() {
        return scheduling;
    }

    /**
     * Serialized text of the full source JSON, as stored in the metaData column; null when nothing
     * was parsed.
     */
    public String getMetaDataString(){
        if(metaData==null) return null; else return metaData.toString();
    }

    public String getTargetEventString(){
        if(targetEvent==null) return null; else return targetEvent.toString();
    }
    /**
     * Compares event against each array entry with equals, so a match must be exact and
     * case-sensitive, and event must not be null once the array is non-empty. An entry that
     * getString rejects is logged and skipped, and the search continues.
     */
    public boolean matchesEvent(String event) {
        if(targetEvent == null || targetEvent.length() == 0) {
            return false;
        }

        for(int i = 0, size = targetEvent.length(); i < size; i++) {
            try {
                String src = targetEvent.getString(i);
                if(event.equals(src)) {
                    return true;
                }
            } catch(JSONException e) {
                MLLog.e(TAG, "Unable to parse target event.", e);
            }
        }

        return false;
    }

    public int getTargetPer() {
        return targetPer;
    }

    public int getVisibility(){
        return showByInstallation;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setIsValid(boolean isValid){
        this.isValid = isValid;
    }

    public boolean isValid(){
        return this.isValid;
    }
    public void setVisibility(int visibility){
        showByInstallation = visibility;
    }

    public String getTargetCreativeId() {
        return targetCreativeId;
    }

    /**
     * False for both a null id and an empty id.
     */
    public boolean hasTargetCreative(){
        return !TextUtils.isEmpty(targetCreativeId);
    }

    public boolean hasCreativeList(){
        return creatives!=null && creatives.size() > 0;
    }
    public List<Creative> getCreativeList(){
        return creatives;
    }

    /**
     * Keeps the id and the object in step: a null creative clears both, whereas
     * setTargetCreativeId changes only the id.
     */
    public void setTargetCreative(Creative creative) {
        if(creative == null) {
            this.targetCreativeId = null;
        } else {
            this.targetCreativeId = creative.getObjectId();
        }
        this.targetCreative = creative;
    }

    public void setTargetCreativeId(String creativeId){
        this.targetCreativeId =creativeId;
    }

    public Creative getTargetCreative() {
        return targetCreative;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Three cases. Start and end both 0, which optLong yields when the JSON has neither key, means
     * always active. An end of -1 means open-ended from start. Otherwise the window is inclusive
     * at both ends: for start 100 and end 200, the result is true at 100 and at 200, and false at
     * 99 and at 201.
     */
    public boolean isDuringStartAndEnd(long currentTime) {
        if(start == 0 && end == 0) {
            return true;
        }

        if(end == NEVER_END && currentTime >= start) {
            return true;
        }

        if(end != NEVER_END && currentTime >= start && currentTime <= end) {
            return true;
        }
        return false;
    }

    public String getType(){
        return this.type;
    }

    public void setObjectId(String objectId){
        this.objectId = objectId;
    }

    public String getTitle(){
        return title;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Missing numeric keys become 0 and missing strings become empty through optLong, optInt and
     * optString. A targetEvent that is absent or is not an array leaves that field null.
     */
    public static Campaign fromJSON(JSONObject jsonObject){
        Campaign campaign = new Campaign();
        campaign.start = jsonObject.optLong(KEY_START);
        campaign.end = jsonObject.optLong(KEY_END);
        campaign.scheduling = jsonObject.optString(KEY_SCHEDULING);
        campaign.targetPer = jsonObject.optInt(KEY_TARGET_PER);
        campaign.title = jsonObject.optString(KEY_TITLE);
        campaign.type = jsonObject.optString(KEY_TYPE);
        campaign.objectId = jsonObject.optString(KEY_OBJECT_ID);
        // The whole object is kept so getMetaDataString can store it verbatim.
        campaign.metaData = jsonObject;
        campaign.targetEvent = jsonObject.optJSONArray(KEY_TARGET_EVENT);

        // createdAt and updatedAt are each read when present.
        if (jsonObject.has(KEY_CREATED_AT)) {
            String createdAtString = jsonObject.optString(KEY_CREATED_AT);
            if (createdAtString != null) {
                campaign.createdAt = MLUtils.stringToDate(createdAtString);
            }
        }
        if (jsonObject.has(KEY_UPDATED_AT)) {
            String updatedAtString = jsonObject.optString(KEY_UPDATED_AT);
            if (updatedAtString != null) {
                campaign.updatedAt = MLUtils.stringToDate(updatedAtString);
            }
        }

        // When only createdAt is given, updatedAt copies it so that both are set.
        if (campaign.createdAt != null && campaign.updatedAt == null) {
            campaign.updatedAt = campaign.createdAt;
        }

        // creativeList is an object keyed by creative id, and each value is parsed with its key as
        // the id. Values that are not objects come back null and are dropped. An empty or missing
        // creativeList leaves creatives null.
        if(jsonObject.has(KEY_CREATIVE_LIST)){
            JSONObject creativeListJson = jsonObject.optJSONObject(KEY_CREATIVE_LIST);
            if(creativeListJson!=null && creativeListJson.length()>0){
                List<Creative> creatives = new ArrayList<Creative>();
                Iterator<String> keys = creativeListJson.keys();
                while (keys.hasNext()){
                    String key = keys.next();
                    Creative creative = Creative.fromJSON(key, creativeListJson.optJSONObject(key));
                    if(creative!=null){
                        creatives.add(creative);
                    }
                }
                campaign.creatives = creatives;
            }
        }

        return campaign;
    }

    public void setPercent(int percent){
        this.percent = percent;
    }

    public int getPercent(){
        return percent;
    }

    public void setType(String type){
        this.type = type;
    }
}
