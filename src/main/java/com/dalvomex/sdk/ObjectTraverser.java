/*
 * Walks an object graph depth first: values of JSONObject and Map, elements of JSONArray and List,
 * and, if enabled, the fields of an MLObject. A subclass's accept is called on each node, and a
 * node it rejects is not descended into. An identity map records the nodes already visited, so
 * cycles and shared references are handled once. The setters return this for chaining and take
 * effect on the next traverse call.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLObject;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ObjectTraverser
 * 对象遍历并执行相应的筛选任务工具类。
 */
public abstract class ObjectTraverser {

  /**
   * 内部筛选回调函数，定制遍历需要的筛选任务
   */
  protected abstract boolean accept(Object object);

  /**
   * False by default, so an MLObject is offered to accept but its fields are not visited.
   */
  private boolean recurseMLObjects = false;
  /**
   * Applies to the root only, because children are always visited with filtering on. When false,
   * accept is never called for the root.
   */
  private boolean filterEnabled = false;

  public ObjectTraverser setRecurseMLObjects(boolean recurseMLObjects) {
    this.recurseMLObjects = recurseMLObjects;
    return this;
  }

  public ObjectTraverser setFilterEnabled(boolean filterEnabled) {
    this.filterEnabled = filterEnabled;
    return this;
  }


  public void traverse(Object object) {
    // A new map per call, so nodes seen in one traverse do not affect the next. Identity
    // comparison means two equal but distinct maps are both visited.
    IdentityHashMap<Object, Object> seen = new IdentityHashMap<Object, Object>();
    visit(object, filterEnabled, seen);
  }

  /**
   * @param object   当前遍历的对象
   * @param filter   是否筛选开关
   * @param iterated 已经迭代过的对象缓存
   */
  private void visit(Object object, boolean filter, IdentityHashMap<Object, Object> iterated) {
    if (object == null || iterated.containsKey(object)) {
      return;
    }

    // A rejected object is not recorded as seen, so if another path reaches it, accept is asked
    // again.
    if (filter && !this.accept(object)) {
      return;
    }

    // Recorded before descending, so a list that contains itself stops at the inner reference.
    iterated.put(object, object);

    // select objects from JSONObject or JSONArray.
    if (object instanceof JSONObject) {
      JSONObject json = (JSONObject) object;

      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        try {
          this.visit(json.get(key), true, iterated);
        } catch (JSONException e) {
          // A failed lookup is printed and skipped, and the remaining keys are still visited.
          e.printStackTrace();
        }
      }
    } else if (object instanceof JSONArray) {
      JSONArray array = (JSONArray) object;
      for (int i = 0, size = array.length(); i < size; i++) {
        try {
          this.visit(array.get(i), true, iterated);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } else if (object instanceof Map) {
      // Only values are visited; map keys are never passed to accept.
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
        this.visit(entry.getValue(), true, iterated);
      }
    } else if (object instanceof List) {
      for (Object list_object : (List<?>) object) {
        this.visit(list_object, true, iterated);
      }
    } else if (object instanceof MLObject) {

      if (recurseMLObjects) {
        MLObject mlObject = (MLObject) object;
        for (String key : mlObject.keySet()) {
          visit(mlObject.get(key), true, iterated);
        }
      }
    }
  }
}
