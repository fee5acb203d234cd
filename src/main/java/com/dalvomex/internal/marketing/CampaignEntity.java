/*
 * Flat form of one campaign table row, as CampaignDao.mapRow builds it and
 * assemble(CampaignEntity) writes it. Unlike Campaign, it holds metadata and target events as JSON
 * text and the creative only as an id.
 */
package com.dalvomex.internal.marketing;

import com.dalvomex.internal.database.BaseEntity;

public class CampaignEntity extends BaseEntity {

    private String objectId;
    private int targetPer;
    private String creativeId;
    private long start;
    /**
     * An end of -1 means no end, and start and end both 0 mean always active, as
     * Campaign.isDuringStartAndEnd reads them.
     */
    private long end;
    private String metaData;
    private String scheduling;
    private String title;
    private String type;
    private int visibility;
    private String targetEvent;
    /**
     * The table's _id row key, separate from the server objectId.
     */
    private long id;
    private int percent;

    /**
     * The argument order differs from the field order, since target_per comes before creativeId,
     * so a call must follow this signature rather than the field list.
     */
    static public  CampaignEntity create(long id, String objectId, int target_per, String creativeId, long start, long end, String metaData, String scheduling,
                                              String title, String type, int visibility, String targetEvent, int percent ) {
        CampaignEntity entity = new CampaignEntity();
        entity.setId(id);
        entity.setObjectId(objectId);
        entity.setTargetPer(target_per);
        entity.setCreativeId(creativeId);
        entity.setStart(start);
        entity.setEnd(end);
        entity.setMetaData(metaData);
        entity.setScheduling(scheduling);
        entity.setTitle(title);
        entity.setType(type);
        // visibility and targetEvent have no setters, so they are assigned directly here; percent
        // is assigned directly too, although setPercent exists.
        entity.visibility = visibility;
        entity.targetEvent = targetEvent;
        entity.percent = percent;

        return entity;
    }

    public int getVisibility(){
        return visibility;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getTargetPer() {
        return targetPer;
    }

    public void setTargetPer(int targetPer) {
        this.targetPer = targetPer;
    }

    /**
     * Target creative id; null when the row has none.
     */
    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * The full source JSON text of the campaign, not parsed here.
     */
    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getScheduling() {
        return scheduling;
    }

    public void setScheduling(String scheduling) {
        this.scheduling = scheduling;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Raw JSON array text as stored, or null when the row has no target events.
     */
    public String getTargetEvent() {
        return targetEvent;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
