/*
 * Collects the parameters of a query on one class through chained setters that each return this,
 * and toREST turns that state into the request JSON. The same JSON string is the key into one disk
 * cache shared by every query, so two queries with identical parameters share cached responses,
 * and changing any parameter after caching points to a different entry. The cache policy and
 * maximum age are kept here for the code that runs the query; only the age is used in the cache
 * reads shown.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query on the objects of one class. Its request parameters come from toREST:
 * {"className", "where":{...}, "limit", "skip", "order", "keys", "include"}.
 */
public class MLQuery<T extends MLObject> {

    /**
     * Where the results of a find come from.
     */
    public enum CachePolicy {
        IGNORE_CACHE, CACHE_ONLY, NETWORK_ONLY, CACHE_ELSE_NETWORK, NETWORK_ELSE_CACHE, CACHE_THEN_NETWORK
    }

    /**
     * Passed into every cache entry along with the class name and the query JSON.
     */
    private static final String CACHE_VERSION = "2.0";
    /**
     * Created on first use by getQueryCache and shared by queries of every class.
     */
    private static IMLCache sQueryCache;

    private final String className;
    /**
     * Holds one condition per key: a later call on the same key replaces the earlier one, so
     * whereEqualTo("a", 1) followed by whereContainedIn("a", list) leaves only the $in condition.
     */
    private final Map<String, Object> where = new LinkedHashMap<String, Object>();
    private final Set<String> include = new HashSet<String>();
    /**
     * Null means every key comes back; selectKeys creates the set, and toREST sends "keys" only
     * while it is non-null.
     */
    private Set<String> selectedKeys;
    private int limit;
    private int skip;
    private String order;
    private CachePolicy cachePolicy = CachePolicy.IGNORE_CACHE;
    /**
     * The default accepts a cached response of any age.
     */
    private long maxCacheAge = Long.MAX_VALUE;

    public MLQuery(Class<T> subclass) {
        this(MLObject.getClassName(subclass));
    }

    public MLQuery(String theClassName) {
        this.className = theClassName;
        // -1 means no limit was set; toREST leaves it out.
        this.limit = -1;
        this.skip = 0;
    }

    public static <T extends MLObject> MLQuery<T> getQuery(Class<T> subclass) {
        return new MLQuery<T>(subclass);
    }

    public static <T extends MLObject> MLQuery<T> getQuery(String className) {
        return new MLQuery<T>(className);
    }

    String getClassName() {
        return className;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Accepts 0 through DalvoMex.Constants.MAX_LIMIT.
     */
    public MLQuery<T> setLimit(int newLimit) {
        // The range check is inclusive at both ends, so 0 and MAX_LIMIT are accepted; -1 is
        // refused, so once a limit is set the query cannot go back to sending none.
        if (newLimit < 0 || newLimit > DalvoMex.Constants.MAX_LIMIT) {
            throw new IllegalArgumentException("limit is out of range.");
        }
        this.limit = newLimit;
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public MLQuery<T> setSkip(int newSkip) {
        // Not checked; toREST sends skip only when it is above 0, so a negative value acts like 0.
        this.skip = newSkip;
        return this;
    }

    public MLQuery<T> whereEqualTo(String key, Object value) {
        where.put(key, value);
        return this;
    }

    public MLQuery<T> whereContainedIn(String key, Collection<?> values) {
        Map<String, Object> condition = new HashMap<String, Object>();
        // The values are copied into a new list now, so later changes to the passed collection do
        // not reach the query.
        condition.put("$in", new ArrayList<Object>(values));
        where.put(key, condition);
        return this;
    }

    /**
     * The objects related to parent through its relation field key.
     */
    MLQuery<T> whereRelatedTo(MLObject parent, String key) {
        where.put("$relatedTo", new RelationConstraint(key, parent));
        return this;
    }

    /**
     * Orders of several keys are joined with MLUtils.Separator.COMMA; descending keys get a "-".
     */
    public MLQuery<T> orderByAscending(String key) {
        // Replaces any earlier order; the add methods append instead, so orderByDescending("a")
        // then addAscendingOrder("b") gives "-a", then the comma separator, then "b".
        order = key;
        return this;
    }

    public MLQuery<T> orderByDescending(String key) {
        order = "-" + key;
        return this;
    }

    public MLQuery<T> addAscendingOrder(String key) {
        // isEmpty covers both null and "", so the first key never gets a leading separator.
        if (TextUtils.isEmpty(order)) {
            order = key;
        } else {
            order = order + MLUtils.Separator.COMMA.value() + key;
        }
        return this;
    }

    public MLQuery<T> addDescendingOrder(String key) {
        if (TextUtils.isEmpty(order)) {
            order = "-" + key;
        } else {
            order = order + MLUtils.Separator.COMMA.value() + "-" + key;
        }
        return this;
    }

    /**
     * The objects pointed to by key (dotted for deeper levels) come back whole.
     */
    public MLQuery<T> include(String key) {
        include.add(key);
        return this;
    }

    /**
     * Only these keys come back; the objects are then not complete.
     */
    public MLQuery<T> selectKeys(Collection<String> keys) {
        if (selectedKeys == null) {
            selectedKeys = new HashSet<String>();
        }
        // Repeated calls add to the same set and duplicates collapse; join then follows the set's
        // iteration order, not the order the keys were given.
        selectedKeys.addAll(keys);
        return this;
    }

    Set<String> getSelectedKeys() {
        return selectedKeys == null ? null : Collections.unmodifiableSet(selectedKeys);
    }

    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    public MLQuery<T> setCachePolicy(CachePolicy newCachePolicy) {
        this.cachePolicy = newCachePolicy;
        return this;
    }

    /**
     * Cached results older than this many milliseconds are not used.
     */
    public MLQuery<T> setMaxCacheAge(long maxAgeInMilliseconds) {
        this.maxCacheAge = maxAgeInMilliseconds;
        return this;
    }

    /**
     * Synchronized so two threads reaching the first call create only one cache; its directory and
     * size limits are fixed at that first call.
     */
    private static synchronized IMLCache getQueryCache() {
        if (sQueryCache == null) {
            sQueryCache = new MLLocalCache(DalvoMex.getSubCacheDir("queries"),
                    DalvoMex.Constants.MAX_QUERY_CACHE_BYTES, DalvoMex.Constants.MAX_QUERY_CACHE_FILES);
        }
        return sQueryCache;
    }

    private IMLCache.Entry cacheEntry() {
        String condition;
        try {
            // The whole parameter JSON is the key, so queries that differ only in skip, limit or
            // order are cached apart.
            condition = toREST().toString();
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("query", e);
        }
        return IMLCache.Entry.createEntry(className, CACHE_VERSION, condition, null);
    }

    /**
     * The last response cached for this same query, or null.
     */
    String getCachedResult() {
        // maxCacheAge of this query is handed to the cache with the lookup, so the same stored
        // response may be usable for one query object and too old for another.
        return getQueryCache().get(cacheEntry(), maxCacheAge).data;
    }

    /**
     * Caches a response for this query; null removes it.
     */
    void setCachedResult(JSONObject result) {
        IMLCache.Entry entry = cacheEntry();
        if (result == null) {
            getQueryCache().remove(entry);
        } else {
            // The entry is stamped with the write time in milliseconds, the same unit as
            // maxCacheAge.
            entry.data = result.toString();
            entry.createTime = System.currentTimeMillis();
            getQueryCache().put(entry);
        }
    }

    /**
     * Where values are encoded with pointers for objects; "where" stays a JSON object here.
     */
    JSONObject toREST() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("className", className);
        params.put("where", MLEncoder.encode(where, PointerEncodingStrategy.getInstance()));
        // A limit of 0 is sent; only the -1 default is left out.
        if (limit >= 0) {
            params.put("limit", limit);
        }
        if (skip > 0) {
            params.put("skip", skip);
        }
        if (!TextUtils.isEmpty(order)) {
            params.put("order", order);
        }
        if (selectedKeys != null) {
            params.put("keys", join(selectedKeys));
        }
        // include is never null, so it is tested for emptiness rather than for null as
        // selectedKeys is.
        if (!include.isEmpty()) {
            params.put("include", join(include));
        }
        return params;
    }

    /**
     * Puts the separator only between items: {"a","b"} gives "a", the comma separator, "b"; an
     * empty collection gives "".
     */
    private static String join(Collection<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(MLUtils.Separator.COMMA.value());
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * The value of "$relatedTo": the object holding the relation and the relation's key.
     */
    static class RelationConstraint {
        private String key;
        private MLObject object;

        RelationConstraint(String key, MLObject object) {
            // Checked here so whereRelatedTo fails at once, not later when the query is encoded.
            if (key == null || object == null) {
                throw new IllegalArgumentException("Arguments must not be null.");
            }
            this.key = key;
            this.object = object;
        }

        JSONObject encode(MLObjectEncodingStrategy objectEncoder) {
            JSONObject json = new JSONObject();
            try {
                json.put("key", key);
                // The strategy chooses how the parent object is written, so the same constraint
                // can encode differently for different strategies.
                json.put("object", objectEncoder.encodeRelatedObject(object));
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("relatedTo", e);
            }
            return json;
        }
    }
}
