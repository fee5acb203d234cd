/*
 * Contract for turning an MLObject into its JSONObject form.
 */
package unnamed;

import com.dalvomex.MLObject;

import org.json.JSONObject;

public interface ObjectEncoder {
	JSONObject encode(MLObject object);
}
