/*
 * Holds a shared table that maps operation names to decoders. MLDecoder hands any object with
 * "__op" to decode, which looks up the name and builds the operation, decoding nested values back
 * through MLDecoder. The table starts empty, so registerDefaultDecoders must run before the first
 * decode, and registerDecoder can add names or replace existing ones. encodeForDataFile is the
 * write side that pairs with the "Set" decoder, so stored operations read back in the same form.
 */
package com.dalvomex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads field operations back from their JSON form ({"__op": name, ...}), through one decoder
 * per operation name. The data file also keeps a plain set as {"__op":"Set","value":…}.
 */
final class MLFieldOperations {

    interface FieldOperationDecoder {
        FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException;
    }

    /**
     * Shared by all threads; every read and write locks on the map itself.
     */
    private static final Map<String, FieldOperationDecoder> sDecoders =
            new HashMap<String, FieldOperationDecoder>();

    private MLFieldOperations() {
    }

    static void registerDecoder(String opName, FieldOperationDecoder decoder) {
        synchronized (sDecoders) {
            // A second registration under the same name replaces the first.
            sDecoders.put(opName, decoder);
        }
    }

    static void registerDefaultDecoders() {
        registerDecoder("Set", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                // The value is decoded as well, so a stored date or pointer comes back as its SDK
                // type.
                return new SetOperation(decoder.decode(object.opt("value")));
            }
        });

        registerDecoder("Delete", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                // No fields are read beyond the name.
                return DeleteOperation.getInstance();
            }
        });

        registerDecoder("Increment", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                // The cast fails with a ClassCastException if amount does not decode to a Number.
                return new IncrementOperation((Number) decoder.decode(object.opt("amount")));
            }
        });

        registerDecoder("Add", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                // objects must decode to a List; the next two decoders follow the same rule.
                return new AddOperation((List<?>) decoder.decode(object.opt("objects")));
            }
        });

        registerDecoder("AddUnique", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                return new AddUniqueOperation((List<?>) decoder.decode(object.opt("objects")));
            }
        });

        registerDecoder("Remove", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                return new RemoveOperation((List<?>) decoder.decode(object.opt("objects")));
            }
        });

        registerDecoder("AddRelation", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                // The related objects go in the first argument here and in the second for
                // RemoveRelation.
                return new RelationOperation<MLObject>(relatedObjects(object, decoder), null);
            }
        });

        registerDecoder("RemoveRelation", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                return new RelationOperation<MLObject>(null, relatedObjects(object, decoder));
            }
        });

        registerDecoder("Batch", new FieldOperationDecoder() {
            @Override
            public FieldOperation decode(JSONObject object, MLDecoder decoder) throws JSONException {
                // Starts from null, so the first sub-operation merges with nothing, and an empty
                // ops list returns null. Sub-operations fold in array order: Increment 2 then
                // Increment 3 become one Increment 5.
                FieldOperation op = null;
                JSONArray ops = object.getJSONArray("ops");
                for (int i = 0; i < ops.length(); i++) {
                    // Nested operations go back through the table, so each may be any registered
                    // name, another Batch included.
                    FieldOperation nextOp = MLFieldOperations.decode(ops.getJSONObject(i), decoder);
                    op = nextOp.mergeWithPrevious(op);
                }
                return op;
            }
        });
    }

    private static List<MLObject> relatedObjects(JSONObject object, MLDecoder decoder) throws JSONException {
        List<MLObject> objects = new ArrayList<MLObject>();
        // getJSONArray makes objects required. Each item must decode to an MLObject, as pointers
        // do through MLDecoder.getObject.
        List<?> decoded = (List<?>) decoder.decode(object.getJSONArray("objects"));
        for (Object item : decoded) {
            objects.add((MLObject) item);
        }
        return objects;
    }

    static FieldOperation decode(JSONObject encoded, MLDecoder decoder) throws JSONException {
        String opName = encoded.optString("__op");
        FieldOperationDecoder fieldDecoder;
        synchronized (sDecoders) {
            fieldDecoder = sDecoders.get(opName);
        }
        // An unregistered name raises a RuntimeException, not a JSONException.
        if (fieldDecoder == null) {
            throw new RuntimeException("Unable to decode operation of type " + opName);
        }
        return fieldDecoder.decode(encoded, decoder);
    }

    /**
     * The form an operation takes in the data file: its wire form, except that a plain set is
     * wrapped so that it reads back as an operation.
     */
    static Object encodeForDataFile(FieldOperation operation, MLObjectEncodingStrategy encoder)
            throws JSONException {
        // The wrapped value is what the "Set" decoder reads back from "value".
        if (operation instanceof SetOperation) {
            JSONObject json = new JSONObject();
            json.put("__op", "Set");
            json.put("value", operation.encode(encoder));
            return json;
        }
        return operation.encode(encoder);
    }
}
