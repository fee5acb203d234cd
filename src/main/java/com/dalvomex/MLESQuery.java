/*
 * Holds the settings of a full-text search over one or more classes and turns them into a JSON
 * request body with toREST. Size, from and sort are added only when set. The query comes either
 * from a raw JSONObject or from an AbstractESQueryBuilder, and the two setters clear each other so
 * only one is held. validateQuery reports whether either one is present. getClassName joins the
 * class set into one comma-separated string.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.utils.MLUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MLESQuery<T extends MLObject> {
    private String orders;
    private int limit;
    private int skip;

    /**
     * A set, so adding the same class twice has no effect; being a HashSet, it gives getClassName
     * no fixed name order.
     */
    private Set<String> classNames = new HashSet<String>();
    private JSONObject queryBody;
    private AbstractESQueryBuilder baseQueryBuilder;

    public MLESQuery(Class<T> subClass) {
        this(MLObject.getClassName(subClass));
    }

    public MLESQuery(String className) {
        classNames.add(className);
        // -1 marks no limit, since toREST sends size only for a positive limit.
        limit = -1;
        skip = 0;
        queryBody = null;
        baseQueryBuilder = null;
    }

    public static <T extends MLObject> MLESQuery<T> getQuery(Class<T> subclass) {
        return new MLESQuery<T>(subclass);
    }

    public static <T extends MLObject> MLESQuery<T> getQuery(String className) {
        return new MLESQuery<T>(className);
    }

    public void addClass(String className) {
        classNames.add(className);
    }



    /**
     * A zero or negative limit or skip is left out, as is a null or empty sort string.
     */
    JSONObject toREST() throws JSONException{
        JSONObject params = new JSONObject();
        if (limit > 0) {
            params.put("size", limit);
        }
        if (skip > 0) {
            params.put("from", skip);
        }
        if (!TextUtils.isEmpty(orders)) {
            params.put("sort", orders);
        }
        if (queryBody != null) {
            params.put("query", queryBody);
        }

        if (baseQueryBuilder != null) {
            params.put("query", baseQueryBuilder.build());
        }

        return params;
    }


    /**
     * Returns false when neither a raw body nor a builder is set, in which case toREST would carry
     * no query key.
     */
    boolean validateQuery() {
        boolean correct = false;

        if (queryBody != null) {
            correct = true;
        }

        if (baseQueryBuilder != null) {
            correct = true;
        }

        return correct;
    }

    void setResult(JSONObject result) {
    }

    public void setQueryBody(JSONObject queryBody) {
        this.queryBody = queryBody;
        this.baseQueryBuilder = null;
    }

    public void setQuery(AbstractESQueryBuilder baseQueryBuilder) {
        this.baseQueryBuilder = baseQueryBuilder;
        this.queryBody = null;
    }

    /**
     * Appends to the sort string using the COMMA separator. Example: addAscendingOrder("a") then
     * addDescendingOrder("b") gives "a", then "a" + separator + "-b". A minus prefix marks
     * descending order.
     */
    public MLESQuery<T> addAscendingOrder(String key) {
        if (TextUtils.isEmpty(orders)) {
            orders = key;
        } else {
            orders = orders + MLUtils.Separator.COMMA.value() + key;
        }
        return this;
    }

    public MLESQuery<T> addDescendingOrder(String key) {
        if (TextUtils.isEmpty(orders)) {
            orders = "-" + key;
        } else {
            orders = orders + MLUtils.Separator.COMMA.value() + "-" + key;
        }
        return this;
    }

    /**
     * Replaces all earlier sort keys instead of appending to them.
     */
    public MLESQuery<T> orderByAscending(String key) {
        orders = key;
        return this;
    }

    public MLESQuery<T> orderByDescending(String key) {
        orders = "-" + key;
        return this;
    }

    public Set<String> getClassNames() {
        return Collections.unmodifiableSet(classNames);
    }

    String getClassName() {
        if (classNames.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (String name : classNames) {
            if (!isFirst) {
                sb.append(",");
            } else {
                isFirst = false;
            }
            sb.append(name);
        }
        return sb.toString();
    }

    public MLESQuery<T> setLimit(int limit) {
        // Accepts 0 to ES_MAX_LIMIT inclusive; 0 passes the check but, like the -1 default, is
        // left out of the request.
        if (limit < 0 || limit > DalvoMex.Constants.ES_MAX_LIMIT) {
            throw new IllegalArgumentException("limit is out of range.");
        }
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Not range-checked; a zero or negative skip is simply left out by toREST.
     */
    public MLESQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public enum Operator {
        OR, AND;
    }
}
