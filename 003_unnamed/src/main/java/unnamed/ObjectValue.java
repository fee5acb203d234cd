package unnamed;

import com.dalvomex.MLObject;

import org.json.JSONException;

/**
 * Holds a fixed value. Chaining keeps this value, and resolving ignores the old value, the target
 * and the key.
 */
public class ObjectValue implements ResultTransformer{
    private Object value;
    public ObjectValue(Object value){
        this.value = value;
    }
    @Override
    public Object parse(ObjectEncoder encoder) throws JSONException {
        return ValueEncoder.encode(value,encoder);
    }

    @Override
    public ResultTransformer chain(ResultTransformer operation) {
        return this;
    }

    @Override
    public Object resolve(Object old, MLObject operableTarget, String key) {
        return value;
    }

    @Override
    public Object get() {
        return value;
    }
}
