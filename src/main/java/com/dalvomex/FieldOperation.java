/*
 * Shared contract for field changes, so MLFieldOperations can decode them and fold them together
 * in order.
 */
package com.dalvomex;

import org.json.JSONException;

/**
 * A pending change of one field. encode gives the JSON the server reads, mergeWithPrevious folds
 * this change onto the one pending before it, and apply gives the value the field holds after
 * this change.
 */
public interface FieldOperation {

	/**
	 * Throws JSONException when the encoder's data cannot be parsed.
	 */
	Object encode(MLObjectEncodingStrategy encoder) throws JSONException;

	/**
	 * Called on the newer change with the older one, or with null when nothing is pending.
	 */
	FieldOperation mergeWithPrevious(FieldOperation previous);

	Object apply(Object oldValue, MLObject parent, String key);

	Object get();

}
