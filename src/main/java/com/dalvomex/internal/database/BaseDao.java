/*
 * Base for DAOs of one entity type: subclasses convert a Cursor row to that entity and the entity
 * to ContentValues.
 */
package com.dalvomex.internal.database;

import android.content.ContentValues;
import android.database.Cursor;

abstract public class BaseDao<T extends BaseEntity> {
    protected abstract T mapRow(Cursor cursor);

    protected abstract ContentValues assemble(T entity);
}
