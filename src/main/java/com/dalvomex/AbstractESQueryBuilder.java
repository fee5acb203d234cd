package com.dalvomex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "query" part of a full-text search; subclasses give the query JSON.
 */
public abstract class AbstractESQueryBuilder {
    public abstract JSONObject build() throws JSONException;
}
