package com.dalvomex.internal.database;

/**
 * The base of the rows that a BaseDao maps.
 */
public abstract class BaseEntity {
}
