/*
 * Collects build facts and the app version into a JSON object, and getMetrics turns that object
 * into URL-encoded text for a query string.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DeviceMetadata {

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch(Exception e) {
			// A failed package lookup gives "" rather than an exception.
			return "";
		}
	}
	
	public static String getAppPackage(Context context) {
		return context.getPackageName();
	}
	
	public static JSONObject getDeviceMetaData(Context context) throws Exception {
		JSONObject meta = new JSONObject();
		meta.put("manufacturer", Build.MANUFACTURER);
		meta.put("model", Build.MODEL);
		meta.put("os_version", Build.VERSION.RELEASE);
		meta.put("sdk_int", Build.VERSION.SDK_INT);
		meta.put("app_version", getAppVersion(context));
		return meta;
	}
	
	// URL-encoded, as it goes into a query string.
	public static String getMetrics(Context context) throws Exception {
		// Encoding escapes the JSON's braces, quotes and colons, e.g. { becomes %7B, so the whole
		// object fits in one query parameter.
		return URLEncoder.encode(getDeviceMetaData(context).toString(), "UTF-8");
	}
}
