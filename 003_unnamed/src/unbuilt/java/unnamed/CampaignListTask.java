/*
 * Converts a JSON array response into a list of Campaign objects for an MLCallback. The
 * ArrayCallbackTask hooks cooperate in three steps: validateResponse turns a null or empty array
 * into a not-found error, addCampaign converts and collects each element, and onComplete hands the
 * collected list to the callback.
 */
package unnamed;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.internal.marketing.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CampaignListTask extends ArrayCallbackTask {

    private List<Campaign> campaigns = new ArrayList<>();

    CampaignListTask(MLCallback<List<Campaign>> callback) {
        super(callback);
    }

    @Override
    void validateResponse(JSONArray response) throws MLException {
        if (response == null || response.length() == 0) {
            throw MLExceptionHandler.notFound();
        }
    }

    @Override
    void addCampaign(int i, JSONObject object) {
        // JSON null elements are dropped here instead of reaching Campaign.fromJSON, so the list
        // can be shorter than the array.
        if (object == JSONObject.NULL) return;
        Campaign campaign = Campaign.fromJSON(object);
        campaigns.add(campaign);
    }

    @Override
    void onComplete(JSONArray response) {
        deliverResult(callback, campaigns);
    }
}
