/*
 * Plain mutable holder for one event-table row: a numeric id plus the event and campaign id
 * strings, filled in one step by the static create factory and read through getters.
 */
package com.dalvomex.internal.marketing;

import com.dalvomex.internal.database.BaseEntity;

/**
 * Row form of the event table: which campaign was last matched to an event.
 */
public class EventEntity extends BaseEntity {

    /**
     * Row id; it stays 0 until set.
     */
    private long id;
    private String eventId;
    private String campaignId;

    /**
     * Used by EventDao.mapRow; the argument order must match that call.
     */
    static public EventEntity create(long id, String eventId, String campaignId) {
        // The fields are filled through the setters, so create gives the same state as calling
        // those setters by hand.
        EventEntity entity = new EventEntity();
        entity.setId(id);
        entity.setEventId(eventId);
        entity.setCampaignId(campaignId);
        return entity;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }
}
