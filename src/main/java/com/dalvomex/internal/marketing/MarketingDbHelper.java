/*
 * Creates the local SQLite database that stores in-app marketing campaigns and the events tied to
 * them. Android's SQLiteOpenHelper calls onCreate the first time the database file is opened, and
 * that builds the campaign and event tables from the two format strings. The drop statements are
 * package-visible so other code in this package can use them. DATABASE_VERSION is the number the
 * helper compares against the stored version to decide whether onUpgrade runs.
 */
package com.dalvomex.internal.marketing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvomex.MLLog;

public class MarketingDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "MarketingDbHelper";
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ML_INAPP_MESSAGE.db";

    /**
     * The placeholders line up by position: the first name fills the table name and the rest fill
     * the columns in order. Adding a column therefore means adding both a %s line and a name at
     * the same spot. campaignId is UNIQUE, so SQLite rejects a second row with the same id.
     */
    private static final String SQL_CREATE_ENTRIES =
            String.format("CREATE TABLE %s (" +
                            "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "%s TEXT UNIQUE," +
                            "%s TEXT," +
                            "%s LONG," +
                            "%s LONG," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s INTEGER," +
                            "%s TEXT," +
                            "%s INTEGER)",
                    "campaign",
                    "_id",
                    "campaignId",
                    "creativeId",
                    "start",
                    "end",
                    "scheduling",
                    "targetPer",
                    "metaData",
                    "title",
                    "type",
                    "visibility",
                    "targetEvent",
                    "percent"
            );
    /**
     * eventId and campaignId are both UNIQUE, so each campaign can have at most one event row and
     * each event id appears only once.
     */
    private static final String SQL_CREATE_EVENT_ENTRIES =
            String.format("CREATE TABLE %s (" +
                            "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "%s TEXT UNIQUE," +
                            "%s TEXT UNIQUE)",
                    "event",
                    "_id",
                    "eventId",
                    "campaignId"
            );

    static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS campaign";
    static final String SQL_DELETE_EVENT_ENTRIES =
            "DROP TABLE IF EXISTS event";

    public MarketingDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
        db.execSQL(SQL_CREATE_EVENT_ENTRIES);
        MLLog.i(TAG, "Create Database with \n" + SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
