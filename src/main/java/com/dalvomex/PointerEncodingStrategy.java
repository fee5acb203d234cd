/*
 * Encodes a related MLObject as a pointer JSON object, or as an empty object when it is unsaved.
 * One shared instance serves callers through getInstance.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PointerEncodingStrategy implements MLObjectEncodingStrategy {
	/**
	 * Package-private so that it can be subclassed. Other callers use getInstance.
	 */
	PointerEncodingStrategy() {
	}

	private static final PointerEncodingStrategy INSTANCE = new PointerEncodingStrategy();

	/**
	 * Returns a singleton instance of this encoder.
	 */
	public static PointerEncodingStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public JSONObject encodeRelatedObject(MLObject target) {
		JSONObject object = new JSONObject();
		try {
			// An unsaved object has no objectId, so the result stays an empty JSON object with no
			// pointer fields.
			if (!target.isTransient()) {
				// A saved object gives {"__type":"Pointer","className":…,"objectId":…}.
				object.put("__type", "Pointer");
				object.put("className", target.getClassName());
				object.put("objectId", target.getObjectId());
			}
		} catch (JSONException e) {
			// A JSONException becomes the library's encode error labelled Related Object, so
			// callers handle no checked exception.
			throw MLExceptionHandler.encodeJsonError("Related Object", e);
		}
		return object;
	}
}
