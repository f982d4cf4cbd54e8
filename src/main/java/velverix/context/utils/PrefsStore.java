/*
 * Every read and write goes to one private preferences file named velverix_sdk, so keys are shared
 * across the SDK.
 */
package velverix.context.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("velverix_sdk", Context.MODE_PRIVATE);
	}
	
	public static void putBoolean(String key, boolean value, Context context) {
		prefs(context).edit().putBoolean(key, value).apply();
	}
	
	/**
	 * apply writes to disk later, but the value can be read at once; a null value removes the key.
	 */
	public static void putString(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).apply();
	}
	
	public static String getString(String key, Context context) {
		return prefs(context).getString(key, null);
	}
}
