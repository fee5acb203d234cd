/*
 * Encodes an MLObject association through the inherited pointer encoding, after refusing transient
 * objects; one shared instance is reached through INSTANCE or getInstance2.
 */
package unnamed;

import com.dalvomex.MLObject;

import org.json.JSONObject;

public class AssociationEncoder extends PointerEncoder {
	private AssociationEncoder() {
	}

	public static final AssociationEncoder INSTANCE = new AssociationEncoder();

	public static AssociationEncoder getInstance2() {
		return INSTANCE;
	}

	@Override
	public JSONObject encode(MLObject value) {
		if (value.isTransient()) {
			throw new IllegalStateException("Unable to encode an association with an unsaved MLObject.");
		}

		return super.encode(value);
	}
}
