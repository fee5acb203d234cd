package com.dalvomex;

/**
 * 
 * MLFaqSection is a subclass of MLObject. It represents a section, which is a data structure to manage FAQ. 
 *
 */
@MLClassName("_FaqSection")
public class MLFaqSection extends MLObject {

	private static final String KEY_TITLE = "title";

	/**
	 * Get the title of FAQ section.
	 * 
	 * @return The title of FAQ section.
	 */
	public String getTitle() {
		// An absent title yields an empty string, so callers never get null from a missing key.
		if (has(KEY_TITLE)) {
			return getString(KEY_TITLE);
		}
		return "";
	}
}
