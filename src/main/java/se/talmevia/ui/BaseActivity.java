package se.talmevia.ui;

import android.app.Activity;

/**
 * Base of the app's activities. Holds the credentials of the current session when the user chose
 * not to store them.
 */
public class BaseActivity extends Activity {

	private static String user;
	private static String password;

	public static String getUsername() {
		return user;
	}

	public static void setUsername(String user) {
		BaseActivity.user = user;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		BaseActivity.password = password;
	}
}
