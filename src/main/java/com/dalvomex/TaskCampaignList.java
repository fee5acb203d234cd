/*
 * Turns a campaign-list response into Campaign objects. TaskJSONArray.execute calls
 * validateResponse, then handleEachObject for each item in order, then afterRequest, which
 * delivers the list built along the way.
 */
package com.dalvomex;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.internal.marketing.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the campaign list (a JSON array) into Campaign objects for MLMarketing.
 */
class TaskCampaignList extends TaskJSONArray {

    /**
     * Filled in response order by handleEachObject and handed whole to the callback. It is created
     * once per task, so a second execution would add to the same list.
     */
    private List<Campaign> campaigns;

    TaskCampaignList(MLCallback<List<Campaign>> callback) {
        super(callback);
        this.campaigns = new ArrayList<Campaign>();
    }

    @Override
    void validateResponse(JSONArray result) throws MLException {
        // An empty array is treated like a missing one, so the callback never gets an empty
        // campaign list.
        if (result == null || result.length() == 0) {
            throw MLExceptionHandler.notFound();
        }
    }

    @Override
    void handleEachObject(int i, JSONObject item) {
        if (item == JSONObject.NULL) {
            return;
        }
        Campaign campaign = Campaign.fromJSON(item);
        this.campaigns.add(campaign);
    }

    @Override
    void afterRequest(JSONArray result) {
        onSuccess(callback, this.campaigns);
    }
}
