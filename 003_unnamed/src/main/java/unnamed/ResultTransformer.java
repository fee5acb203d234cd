package unnamed;

import com.dalvomex.MLObject;

import org.json.JSONException;

public interface ResultTransformer {

	/**
	 * Throws JSONException when the encoder's data cannot be parsed.
	 */
	Object parse(ObjectEncoder decoder) throws JSONException;

	ResultTransformer chain(ResultTransformer t1);

	Object resolve(Object parsedValue, MLObject parent, String affinity);

	Object get();

}
