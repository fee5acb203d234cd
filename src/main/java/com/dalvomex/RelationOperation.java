/*
 * Records pending additions to and removals from a relation field for one target class. It encodes
 * them for the server, folds successive edits into one, and on apply makes sure the field holds an
 * MLRelation. The constructor fixes the class from the first object and rejects objects of any
 * other class, and merges keep that class. Objects sit in insertion-ordered sets, so duplicates
 * collapse.
 */
package com.dalvomex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Adds objects to and removes objects from a relation field. Sent as
 * {"__op":"AddRelation","objects":[pointers]} or "RemoveRelation"; both at once as
 * {"__op":"Batch","ops":[add, remove]}.
 */
class RelationOperation<T extends MLObject> implements FieldOperation {
    private final String targetClass;
    /**
     * LinkedHashSet drops a second add of an equal object and keeps first-insertion order, the
     * order convertSetToJSONArray receives.
     */
    private final Set<MLObject> relationsToAdd = new LinkedHashSet<MLObject>();
    private final Set<MLObject> relationsToRemove = new LinkedHashSet<MLObject>();

    RelationOperation(Collection<? extends MLObject> newRelationsToAdd,
                      Collection<? extends MLObject> newRelationsToRemove) {
        // name starts null and takes each object's class in turn, so after both loops it is null
        // only when neither collection held any object.
        String name = null;
        if (newRelationsToAdd != null) {
            for (MLObject object : newRelationsToAdd) {
                name = checkClass(name, object);
                relationsToAdd.add(object);
            }
        }
        if (newRelationsToRemove != null) {
            for (MLObject object : newRelationsToRemove) {
                name = checkClass(name, object);
                relationsToRemove.add(object);
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("Cannot create a relation operation with no objects.");
        }
        this.targetClass = name;
    }

    /**
     * Used only by mergeWithPrevious. It copies the given sets and skips the per-object class
     * checks, because the merge has already matched the classes.
     */
    private RelationOperation(String targetClass, Set<MLObject> add, Set<MLObject> remove) {
        this.targetClass = targetClass;
        this.relationsToAdd.addAll(add);
        this.relationsToRemove.addAll(remove);
    }

    /**
     * Example: with name "Post", an object of class "Post" returns "Post" and one of class
     * "Comment" throws. A null name accepts any class, which is how the first object sets it.
     */
    private static String checkClass(String name, MLObject object) {
        if (name != null && !name.equals(object.getClassName())) {
            throw new IllegalArgumentException("All objects in a relation must be of the same class.");
        }
        return object.getClassName();
    }

    String getTargetClass() {
        return targetClass;
    }

    private JSONObject encodeSet(String op, Set<MLObject> set, MLObjectEncodingStrategy encoder)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", op);
        json.put("objects", MLEncoder.convertSetToJSONArray(set, encoder));
        return json;
    }

    @Override
    public Object encode(MLObjectEncodingStrategy encoder) throws JSONException {
        // An empty set encodes to null. The result is therefore a lone AddRelation, a lone
        // RemoveRelation, or a Batch only when both sets hold objects.
        JSONObject adds = relationsToAdd.isEmpty() ? null : encodeSet("AddRelation", relationsToAdd, encoder);
        JSONObject removes = relationsToRemove.isEmpty() ? null : encodeSet("RemoveRelation", relationsToRemove, encoder);
        if (adds != null && removes != null) {
            JSONObject json = new JSONObject();
            json.put("__op", "Batch");
            JSONArray ops = new JSONArray();
            ops.put(adds);
            ops.put(removes);
            json.put("ops", ops);
            return json;
        }
        if (adds != null) {
            return adds;
        }
        return removes;
    }

    @Override
    public FieldOperation mergeWithPrevious(FieldOperation previous) {
        if (previous == null) {
            return this;
        }
        if (previous instanceof DeleteOperation) {
            throw new IllegalStateException("You can't modify a relation after deleting it.");
        }
        if (previous instanceof RelationOperation) {
            RelationOperation<?> other = (RelationOperation<?>) previous;
            if (!targetClass.equals(other.targetClass)) {
                throw new IllegalArgumentException("Related object must be of class "
                        + other.targetClass + ", but " + targetClass + " was passed in.");
            }
            // Works on copies, so neither operation is changed, and later edits win. Example:
            // earlier add {A,B} and remove {C}, then this add {C} and remove {A}. add becomes
            // {B,C} and remove becomes {A}.
            Set<MLObject> add = new LinkedHashSet<MLObject>(other.relationsToAdd);
            Set<MLObject> remove = new LinkedHashSet<MLObject>(other.relationsToRemove);
            add.removeAll(relationsToRemove);
            add.addAll(relationsToAdd);
            remove.removeAll(relationsToAdd);
            remove.addAll(relationsToRemove);
            return new RelationOperation<T>(targetClass, add, remove);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    /**
     * The field holds an MLRelation of the parent and key; its objects stay on the server.
     */
    @Override
    public Object apply(Object oldValue, MLObject parent, String key) {
        MLRelation<T> relation;
        // A null field gets a new MLRelation bound to parent and key. An existing relation with no
        // target class takes this one, and any non-relation value throws.
        if (oldValue == null) {
            relation = new MLRelation<T>(parent, key);
            relation.setTargetClass(targetClass);
        } else if (oldValue instanceof MLRelation) {
            relation = (MLRelation<T>) oldValue;
            if (relation.getTargetClass() != null && !relation.getTargetClass().equals(targetClass)) {
                throw new IllegalArgumentException("Related object must be of class "
                        + relation.getTargetClass() + ", but " + targetClass + " was passed in.");
            }
            relation.setTargetClass(targetClass);
        } else {
            throw new IllegalArgumentException("Operation is invalid after previous operation.");
        }
        return relation;
    }

    /**
     * Only the pending additions are returned; removals cannot be seen through get.
     */
    @Override
    public Object get() {
        return relationsToAdd;
    }
}
