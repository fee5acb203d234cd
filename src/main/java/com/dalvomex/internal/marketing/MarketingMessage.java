/*
 * Holds one in-app message ready for display: its placement, the URL and size of its content, and
 * the campaign it came from. Every field is filled through a setter. toString labels the message
 * by its source campaign's title and the id of that campaign's target creative.
 */
package com.dalvomex.internal.marketing;

import java.util.Locale;

/**
 * 营销消息内容，包括HTML内容和下载的资源。
 */
public class MarketingMessage {
    // "top", "bottom", "center", "full";
    public static final String LOCATION_TOP = "top";
    public static final String LOCATION_BOTTOM = "bottom";
    public static final String LOCATION_CENTER = "center";
    public static final String LOCATION_FULL = "full";
    private String location;
    private String url;
    private String htmlPath;
    private int width;
    private int height;
    private String campaignId;
    private Campaign fromCampaign;

    public String getLocation() {
        return location;
    }

    /**
     * Lowercases with a fixed English locale, so input such as "TOP" matches LOCATION_TOP whatever
     * the device locale is. A null location throws NullPointerException.
     */
    public void setLocation(String location) {
        this.location = location.toLowerCase(Locale.ENGLISH);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFromCampaign(Campaign fromCampaign) {
        this.fromCampaign = fromCampaign;
    }

    public Campaign getFromCampaign() {
        return fromCampaign;
    }

    @Override
    public String toString() {
        // Falls back to Object's default text when no campaign or no target creative is set.
        if (fromCampaign != null && fromCampaign.getTargetCreative() != null) {
            return fromCampaign.getTitle() + " ~ " + fromCampaign.getTargetCreative().getObjectId();
        }
        return super.toString();
    }
}
