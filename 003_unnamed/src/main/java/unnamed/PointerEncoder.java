package unnamed;

import com.dalvomex.MLObject;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PointerEncoder implements ObjectEncoder {
	/**
	 * Package-private so that AssociationEncoder can subclass it. Other callers use getInstance.
	 */
	PointerEncoder() {
	}

	private static final PointerEncoder INSTANCE = new PointerEncoder();

	/**
	 * Returns a singleton instance of this encoder.
	 */
	public static PointerEncoder getInstance() {
		return INSTANCE;
	}

	@Override
	public JSONObject encode(MLObject target) {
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
			throw MLExceptionHandler.encodeJsonError("Related Object", e);
		}
		return object;
	}
}
