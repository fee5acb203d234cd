/*
 * Builds the parameter map for one page transition. AnalyticsDTO.buildParams supplies the shared
 * fields, using the duration of the page that was left. sessionId, url and referer are then added
 * on top.
 */
package com.dalvomex;

import android.content.Context;

import java.util.Map;

/**
 * Builds a page-view record for AnalyticsSession: pageView is the page left (its duration is sent),
 * refer the page entered next.
 */
class PageDTO extends AnalyticsDTO {
    Map<String, Object> getData(String name, Context context, long sessionStartTime, Boolean first, Boolean initialized, AnalyticsSession.PageRecord pageView, AnalyticsSession.PageRecord refer, String sessionId, String properties) {

        // Duration stays 0 when there is no page view.
        long duration = 0;
        if (pageView != null) {
            duration = pageView.getDuration();
        }
        Map<String, Object> params = super.buildParams(name, context, sessionStartTime, duration, first, initialized, properties);
        // Put after buildParams, so it replaces any sessionId key that buildParams may already
        // have put into the map.
        params.put("sessionId",sessionId);

        // With no page view or no referrer, a fixed placeholder string is stored, so "url" and
        // "referer" are always present.
        if (pageView == null) {
            params.put("url", "21a9dc9376034b8a9326aae32dd99e6e");
        } else {
            params.put("url", pageView.getPageName());
        }


        if (refer == null) {
            params.put("referer", "8cf1f64d97224f6eba3867b57822f528");
        } else {
            params.put("referer", refer.getPageName());
        }



        return params;
    }
}
