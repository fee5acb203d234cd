/*
 * Records which campaign each event id points to, in the event table keyed by eventId. Writes
 * insert with conflicts ignored and fall back to an update on eventId. find returns the entity for
 * one event id. Table and column names are written inline rather than taken from a contract class.
 */
package com.dalvomex.internal.marketing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvomex.internal.database.BaseDao;
import com.dalvomex.internal.database.NotNullContentValues;

public class EventDao extends BaseDao<EventEntity> {
    private MarketingDbHelper dbHelper;

    public EventDao(MarketingDbHelper helper){
        this.dbHelper = helper;
    }

    /**
     * Deletes every row of the event table.
     */
    public void clearForTest()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("event", null, null);
    }

    /**
     * Opens the writable database itself; a caller already holding one, for example inside a
     * transaction, uses the two-argument form.
     */
    public long insertOrUpdate(EventEntity eventEntity){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return insertOrUpdate(db, eventEntity);
    }

    public long insertOrUpdate(SQLiteDatabase db, EventEntity eventEntity){
        ContentValues values = assemble(eventEntity);
        String whereClause = "eventId = ? ";
        String[] whereArgs = new String[]{eventEntity.getEventId()};
        // Returns the new row id, or, after an ignored insert, the count of rows the update
        // changed.
        long result = db.insertWithOnConflict("event", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(result==-1){
            // campaignId is UNIQUE too: a plain update to a campaign another event row holds threw
            // SQLiteConstraintException (on the main thread, MarketingHandler); that row gives way.
            result = db.updateWithOnConflict("event", values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return result;
    }

    public EventEntity find(String eventId) {
        // A null id returns null without querying.
        if(eventId==null) return null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "eventId = ?";
        String [] selectionArgs = {eventId};
        Cursor c = db.query("event", null, selection, selectionArgs, null, null, null);
        try {
            // Only the first matching row is mapped.
            if(c.moveToNext()){
                return mapRow(c);
            }
            return null;
        } finally {
            c.close();
        }
    }


    protected EventEntity mapRow(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        String campaignId = cursor.getString(cursor.getColumnIndex("campaignId"));
        return EventEntity.create(id, eventId, campaignId);
    }

    /**
     * A null or empty eventId or campaignId is left out, so an update keeps that column's stored
     * value.
     */
    protected ContentValues assemble(EventEntity entity) {
        NotNullContentValues values = new NotNullContentValues();
        values.putStringIfNotNull("eventId", entity.getEventId());
        values.putStringIfNotNull("campaignId", entity.getCampaignId());
        return values.getValues();
    }
}
