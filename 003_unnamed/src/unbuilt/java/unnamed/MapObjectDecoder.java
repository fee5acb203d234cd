/*
 * Resolves objects first from a caller-supplied map keyed only by object id, ignoring the class
 * name, and falls back to the base decoder when the map is null or lacks that id.
 */
package unnamed;

import com.dalvomex.MLObject;

import java.util.Map;

public class MapObjectDecoder extends ObjectDecoder {

    private Map<String, MLObject> objectMap;

    public MapObjectDecoder(Map<String, MLObject> objectMap) {
        this.objectMap = objectMap;
    }

    @Override
    public MLObject getObject(String className, String objectId) {
        if (null != objectMap && objectMap.containsKey(objectId)) {
            return objectMap.get(objectId);
        }
        return super.getObject(className, objectId);
    }
}
