package com.dalvomex.internal.database;

import android.content.ContentValues;

import com.dalvomex.utils.MLUtils;

/**
 * Wraps android's ContentValues and adds put...IfNotNull() methods,
 * so that null (and, for strings, empty) values are left out.
 */
public class NotNullContentValues{
    private ContentValues values;

    public NotNullContentValues() {
        values = new ContentValues();
    }
    /**
     * Empty strings are skipped as well as null, so an empty value never overwrites a stored
     * column.
     */
    public void putStringIfNotNull(String key, String value){
        if(MLUtils.isNotNullAndNotEmpty(value)){
            values.put(key, value);
        }
    }

    /**
     * Primitive longs passed in are autoboxed and never null, so they are always written.
     */
    public void putLongIfNotNull(String key, Long value){
        if(value==null) return;
        values.put(key, value);
    }

    /**
     * As with longs, a primitive int argument is always written, including zero.
     */
    public void putIntIfNotNull(String key, Integer value){
        if(value==null) return;
        values.put(key, value);
    }

    public ContentValues getValues(){
        return this.values;
    }
}
