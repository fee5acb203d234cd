/*
 * Contract for a store of pending request records. Callers build an Entry with createEntry, fill
 * it and hand it to put. They later look a record up with get, using another Entry as the pattern,
 * and drop it with remove.
 */
package com.dalvomex;

import java.io.File;

/**
 * Cache Interface
 */
interface IMLCache {
    /**
     * One cached request record; op picks which group it is sent under.
     */
    static class Entry {
        /**
         *     API name
         *     NewUser              new user statistics API
         *     customEvent          The user defines the event statistics.
         *     Session              session statistics
         *     Payment              payment statistics
         *     PageView             page access statistics
         *     GameMission          game levels statistics
         *     GameVirtualCurrency  virtual currency statistics
         *     GameItem             game item statistics
         */
        public String op;

        /**
         * The API version number
         */
        public String version;

        /**
         * Passed through createEntry unchanged; the two-argument form leaves it null.
         */
        public String tag;

        /**
         * cache condition
         */
        public String condition;


        /**
         * Not set by either createEntry; it stays 0 until the caller fills it.
         */
        public long createTime;

        /**
         * request data
         */
        public String data;

        /**
         * Leaves data unset, so the caller fills it before put.
         */
        public static Entry createEntry(String op, String version, String condition, String tag) {
            Entry entry = new Entry();
            entry.op = op;
            entry.version = version;
            entry.condition = condition;
            entry.tag = tag;
            return entry;
        }

        /**
         * Shorthand with no condition and no tag.
         */
        public static Entry createEntry(String op, String version) {
            return createEntry(op, version, null, null);
        }
    }

    /**
     * olderThan limits the match by createTime.
     */
    Entry get(Entry condition, long olderThan);

    /**
     * Returns a File for the stored entry.
     */
    File put(Entry entry);

    void remove(Entry entry);
}
