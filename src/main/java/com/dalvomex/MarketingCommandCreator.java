/*
 * Builds the Command objects for the two marketing endpoints. Each method builds an MLRequest with
 * default headers and pairs it with its result task, or with none. restApiUrl is read on every
 * call, so a later change to it affects only commands built afterwards.
 */
package com.dalvomex;

import com.dalvomex.internal.marketing.Campaign;

import org.json.JSONObject;

/**
 * Marketing requests. No file of the tree names their paths, so one plain form is used (README
 * server section): GET {restApiUrl}/campaigns for the campaign list and POST
 * {restApiUrl}/campaigns/logs for one click or impression record.
 */
class MarketingCommandCreator {

    /**
     * Fetches the app's campaigns; the callback gets the parsed list (an empty answer is notFound).
     */
    static Command constructGetCampaigns(FindCallback<Campaign> callback) {
        String url = DalvoMex.restApiUrl + "/campaigns";
        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.GET)
                .headers(MLHeaders.defaultHeaders()).create();
        return Command.createCommand(request, new TaskCampaignList(callback));
    }

    /**
     * Sends one marketing log record with default headers and no callback; MarketingEvent gives the
     * command its TaskEventually.
     */
    static Command constructAnalytics(JSONObject body) {
        String url = DalvoMex.restApiUrl + "/campaigns/logs";
        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.POST)
                .body(MLRequest.Body.from(body)).headers(MLHeaders.defaultHeaders()).create();
        // The null task means this command has no response handling of its own.
        return Command.createCommand(request, null);
    }
}
