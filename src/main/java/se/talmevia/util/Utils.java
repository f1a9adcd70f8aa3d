package se.talmevia.util;

import android.content.Context;
import android.preference.PreferenceManager;

import se.talmevia.f24s.R;

/**
 * Reads the stored settings from the default shared preferences.
 */
public class Utils {

	public static String getPreference(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static String getUsername(Context context) {
		return getPreference(context, "username", null);
	}

	public static String getPassword(Context context) {
		return getPreference(context, "password", null);
	}

	public static boolean hasUserDetails(Context context) {
		return notEmpty(getUsername(context)) && notEmpty(getPassword(context));
	}

	/**
	 * Base address of the booking server.
	 */
	public static String getUrl(Context context) {
		return getPreference(context, "url", null);
	}

	public static String removeEndingSlash(String url) {
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * The sync tag that CalendarHelperPostICS.addEvent writes for the user's sync account.
	 */
	public static String getSyncString(Context context) {
		return context.getString(R.string.licenceid) + getUsername(context);
	}
}
