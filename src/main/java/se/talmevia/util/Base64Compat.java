package se.talmevia.util;

import android.util.Base64;

public class Base64Compat {
	/**
	 * Flags as in android.util.Base64, for example 2 for NO_WRAP.
	 */
	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
