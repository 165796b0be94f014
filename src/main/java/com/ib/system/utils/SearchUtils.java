package com.ib.system.utils;

/**
 * Помощни методи за низове.
 */
public class SearchUtils {

	private SearchUtils() {
	}

	/**
	 * @param str - низ
	 * @return низът без интервали в краищата или null, ако е null или празен
	 */
	public static String trimToNULL(String str) {
		if (str == null) {
			return null;
		}
		String trimmed = str.trim();
		// A string of only spaces also gives null, e.g. "  " gives null.
		return trimmed.isEmpty() ? null : trimmed;
	}
}
