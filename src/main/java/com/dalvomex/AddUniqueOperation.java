/*
 * Reuses AddOperation's encoding, merging and applying, replacing only the name, the merge copy
 * and the rule for adding objects.
 */
package com.dalvomex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adds to an array field the objects it does not hold yet. Sent as
 * {"__op":"AddUnique","objects":[...]}. Objects are the same when equal, or when both are
 * MLObjects of the same class and objectId.
 */
class AddUniqueOperation extends AddOperation {

    AddUniqueOperation(Collection<?> objects) {
        super(objects);
    }

    @Override
    String getOperationName() {
        return "AddUnique";
    }

    @Override
    AddOperation create(Collection<?> objects) {
        return new AddUniqueOperation(objects);
    }

    @Override
    List<Object> addTo(List<Object> list, List<Object> more) {
        List<Object> result = new ArrayList<Object>(list);
        for (Object object : more) {
            if (indexOf(result, object) < 0) {
                result.add(object);
            }
        }
        return result;
    }

    static int indexOf(List<Object> list, Object object) {
        for (int i = 0; i < list.size(); i++) {
            if (same(list.get(i), object)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An MLObject with no objectId or no class name matches only itself; an MLObject compared with
     * any other value falls through to equals.
     */
    static boolean same(Object a, Object b) {
        if (a instanceof MLObject && b instanceof MLObject) {
            MLObject first = (MLObject) a;
            MLObject second = (MLObject) b;
            if (first == second) {
                return true;
            }
            return first.getObjectId() != null && first.getObjectId().equals(second.getObjectId())
                    && first.getClassName() != null && first.getClassName().equals(second.getClassName());
        }
        return a == null ? b == null : a.equals(b);
    }
}
