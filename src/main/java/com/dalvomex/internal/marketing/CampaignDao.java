/*
 * Writes Campaign objects into the campaign table and reads rows back as CampaignEntity values.
 * Each write goes through assemble, which drops null or empty strings. It then tries an insert
 * that ignores conflicts and, when nothing was inserted, updates the row keyed on campaignId. The
 * list form runs all writes in one transaction. Each read method queries every column and turns
 * rows into entities through mapRow, with the MarketingDbHelper passed in supplying each database
 * handle.
 */
package com.dalvomex.internal.marketing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvomex.internal.database.BaseDao;
import com.dalvomex.internal.database.NotNullContentValues;
import com.dalvomex.internal.marketing.CampaignContract.CampgaignEntry;

import java.util.ArrayList;
import java.util.List;

public class CampaignDao extends BaseDao<CampaignEntity> {
    private MarketingDbHelper dbHelper;

    public CampaignDao(MarketingDbHelper helper){
        this.dbHelper = helper;
    }

    /**
     * Deletes every row of the campaign table.
     */
    public void clearForTest()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(CampgaignEntry.TABLE_NAME, null, null);
    }

    /**
     * The caller owns db and any transaction around it. Returns the new row id after an insert, or
     * the number of rows updated when the insert was ignored, so 0 means no row matched
     * campaignId.
     */
    public long insertOrUpdate(SQLiteDatabase db, Campaign campaign){
        ContentValues values = assemble(campaign);
        String whereClause = CampgaignEntry.COLUMN_CAMPAIGN_ID + " = ? ";
        String[] whereArgs = new String[]{campaign.getObjectId()};
        long result = db.insertWithOnConflict(CampgaignEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // insertWithOnConflict returns -1 when the row was not inserted, such as a conflict
        // ignored under CONFLICT_IGNORE.
        if(result==-1){
            // Because values omit null or empty strings, this update leaves those columns as they
            // were instead of clearing them. Numeric values are boxed primitives, so they are
            // always written.
            result = db.update(CampgaignEntry.TABLE_NAME, values, whereClause, whereArgs);
        }
        return result;
    }

    public void insertOrUpdate(List<Campaign> campaignList){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // setTransactionSuccessful is reached only after every campaign is written, so an
        // exception in any write makes endTransaction roll back the whole batch.
        db.beginTransaction();
        try {
            for (Campaign campaign : campaignList) {
                insertOrUpdate(db, campaign);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<CampaignEntity> findAll() {
        List<CampaignEntity> entityList = new ArrayList<CampaignEntity>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                CampgaignEntry.COLUMN_CAMPAIGN_ID
        };

        String selection = null;
        String [] selectionArgs = null;

        // A null column list returns every column, which mapRow needs, and a null selection
        // returns all rows.
        Cursor c = db.query(CampgaignEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        try {
            while(c.moveToNext()){
                CampaignEntity entity = mapRow(c);
                entityList.add(entity);
            }
        } finally {
            c.close();
        }
        return entityList;
    }


    public List<CampaignEntity> findAll(List<Campaign> campaigns) {
        List<CampaignEntity> entityList = new ArrayList<CampaignEntity>();
        // A null or empty list returns an empty list before any query is built.
        if(campaigns==null || campaigns.isEmpty()) return entityList;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                CampgaignEntry.COLUMN_CAMPAIGN_ID
        };

        // One placeholder per campaign, e.g. three campaigns give "campaignId IN (?,?,?)".
        String selection = CampgaignEntry.COLUMN_CAMPAIGN_ID + " IN ";
            StringBuilder psSb = new StringBuilder();
            String [] selectionArgs = new String[campaigns.size()];
            int i = 0;
            psSb.append("(");
            for (Campaign campaign : campaigns) {
                psSb.append("?").append(",");
                // String.valueOf turns a null objectId into the text "null", which then matches
                // only a row whose campaignId is literally that text.
                selectionArgs[i++] = String.valueOf(campaign.getObjectId());
            }
            // Drops the trailing comma: for two campaigns, "(?,?," becomes "(?,?" before the
            // closing parenthesis is added.
            psSb.deleteCharAt(psSb.length() - 1);
            psSb.append(")");

        selection += psSb.toString();

        Cursor c = db.query(CampgaignEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        try {
            while(c.moveToNext()){
                CampaignEntity entity = mapRow(c);
                entityList.add(entity);
            }
        } finally {
            c.close();
        }
        return entityList;
    }

    /**
     * Reads each column by name, so the cursor must include all campaign columns; metaData and
     * targetEvent stay as JSON text.
     */
    protected CampaignEntity mapRow(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(CampgaignEntry._ID));
        String campaignId = cursor.getString(cursor.getColumnIndex(CampgaignEntry.COLUMN_CAMPAIGN_ID));
        String creativeId = cursor.getString(cursor.getColumnIndex(CampgaignEntry.COLUMN_CREATIVE_ID));
        long start = cursor.getLong(cursor.getColumnIndex(CampgaignEntry.COLUMN_START));
        long end = cursor.getLong(cursor.getColumnIndex(CampgaignEntry.COLUMN_END));
        String scheduling = cursor.getString(cursor.getColumnIndex(CampgaignEntry.COLUMN_SCHEDULING));
        int target_per = cursor.getInt(cursor.getColumnIndex(CampgaignEntry.COLUMN_TARGET_PER));
        String metaData = cursor.getString(cursor.getColumnIndex(CampgaignEntry.COLUMN_META_DATA));
        String title = cursor.getString(cursor.getColumnIndex(CampgaignEntry.COLUMN_TITLE));
        String type = cursor.getString(cursor.getColumnIndex(CampgaignEntry.COLUMN_TYPE));
        int visibility = cursor.getInt(cursor.getColumnIndex(CampgaignEntry.COLUMN_VISIBILITY));
        String targetEvent = cursor.getString(cursor.getColumnIndex(CampgaignEntry.COLUMN_TARGET_EVENT));
        int percent = cursor.getInt(cursor.getColumnIndex(CampgaignEntry.COLUMN_PERCENT));
        return CampaignEntity.create(id, campaignId, target_per, creativeId, start, end, metaData, scheduling,
                title, type, visibility, targetEvent, percent);
    }

    /**
     * Mirrors assemble(Campaign) column for column, but takes the stored strings directly instead
     * of serializing JSON.
     */
    protected ContentValues assemble(CampaignEntity entity) {
        NotNullContentValues values = new NotNullContentValues();
        values.putStringIfNotNull(CampgaignEntry.COLUMN_CAMPAIGN_ID, entity.getObjectId());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_CREATIVE_ID, entity.getCreativeId());
        values.putLongIfNotNull(CampgaignEntry.COLUMN_START, entity.getStart());
        values.putLongIfNotNull(CampgaignEntry.COLUMN_END, entity.getEnd());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_SCHEDULING, entity.getScheduling());
        values.putIntIfNotNull(CampgaignEntry.COLUMN_TARGET_PER, entity.getTargetPer());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_META_DATA, entity.getMetaData());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_TITLE, entity.getTitle());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_TYPE, entity.getType());
        values.putIntIfNotNull(CampgaignEntry.COLUMN_VISIBILITY, entity.getVisibility());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_TARGET_EVENT, entity.getTargetEvent());
        values.putIntIfNotNull(CampgaignEntry.COLUMN_PERCENT, entity.getPercent());

        return values.getValues();
    }

    /**
     * Builds the row that insertOrUpdate writes. Object id, target creative id, metadata,
     * scheduling, title, type and target events are omitted when null or empty. Start, end,
     * targetPer, visibility and percent are always present.
     */
    protected ContentValues assemble(Campaign campaign) {
        NotNullContentValues values = new NotNullContentValues();
        values.putStringIfNotNull(CampgaignEntry.COLUMN_CAMPAIGN_ID, campaign.getObjectId());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_CREATIVE_ID, campaign.getTargetCreativeId());
        values.putLongIfNotNull(CampgaignEntry.COLUMN_START, campaign.getStart());
        values.putLongIfNotNull(CampgaignEntry.COLUMN_END, campaign.getEnd());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_SCHEDULING, campaign.getScheduling());
        values.putIntIfNotNull(CampgaignEntry.COLUMN_TARGET_PER, campaign.getTargetPer());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_META_DATA, campaign.getMetaDataString());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_TITLE, campaign.getTitle());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_TYPE, campaign.getType());
        values.putIntIfNotNull(CampgaignEntry.COLUMN_VISIBILITY, campaign.getVisibility());
        values.putStringIfNotNull(CampgaignEntry.COLUMN_TARGET_EVENT, campaign.getTargetEventString());
        values.putIntIfNotNull(CampgaignEntry.COLUMN_PERCENT, campaign.getPercent());
        return values.getValues();
    }
}
