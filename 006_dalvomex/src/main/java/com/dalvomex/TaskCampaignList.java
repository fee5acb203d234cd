package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.internal.marketing.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CampaignListTask extends ListResponseTask {

    private List<Campaign> campaigns;

    CampaignListTask(MLCallback<List<Campaign>> callback) {
        super(callback);
        this.campaigns = new ArrayList<Campaign>();
    }

    @Override
    void validate(JSONArray result) throws MLException {
        if (result == null || result.length() == 0) {
            throw MLExceptionHandler.notFound();
        }
    }

    @Override
    void handleItem(int i, JSONObject item) {
        if (item == JSONObject.NULL) {
            return;
        }
        Campaign campaign = Campaign.fromJSON(item);
        this.campaigns.add(campaign);
    }

    @Override
    void finish(JSONArray result) {
        notifyCallback(callback, this.campaigns);
    }
}
