/*
 * Returns a new array one longer than the input with value appended at the end; a null input acts
 * as empty, so append(null, "x") gives {"x"}.
 */
package com.teltario.server.snm.utils;

public class StringUtils {
	public static String[] append(final String[] array, final String value) {
		final int array_size = (array == null) ? 0 : array.length;
		final String[] new_array = new String[array_size + 1];
		for (int i = 0; i < array_size; i++) {
			new_array[i] = array[i];
		}

		new_array[array_size] = value;
		return new_array;
	}
}
