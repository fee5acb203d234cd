/*
 * Names the campaign table and its columns, shared by the DAO's queries, its row mapping and its
 * ContentValues assembly.
 */
package com.dalvomex.internal.marketing;

import android.provider.BaseColumns;

public class CampaignContract {

    /**
     * Implementing BaseColumns supplies the _ID column that CampaignDao.mapRow reads as the row
     * id.
     */
    public static class CampgaignEntry implements BaseColumns {
        public static final String TABLE_NAME = "campaign";
        /**
         * Holds the campaign's server objectId; insertOrUpdate matches rows on it.
         */
        public static final String COLUMN_CAMPAIGN_ID = "campaignId";
        public static final String COLUMN_CREATIVE_ID = "creativeId";
        public static final String COLUMN_START = "start";
        public static final String COLUMN_END = "end";
        public static final String COLUMN_SCHEDULING = "scheduling";
        public static final String COLUMN_TARGET_PER = "targetPer";
        public static final String COLUMN_META_DATA = "metaData";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_VISIBILITY = "visibility";
        public static final String COLUMN_TARGET_EVENT = "targetEvent";
        public static final String COLUMN_PERCENT = "percent";

    }
}
