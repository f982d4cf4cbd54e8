/*
 * Sends SDK debug messages to the Android log under one tag.
 */
package velverix.context.utils;

import android.util.Log;

public class SdkLog {

	public static void debug(String msg) {
		Log.d("velverix", msg);
	}
}
