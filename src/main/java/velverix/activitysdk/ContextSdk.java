/*
 * Loads the host app's manifest meta-data bundle once, in the constructor, and every getter looks
 * its key up in that bundle.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

// Reads the SDK's keys from the host app's manifest meta-data; a missing key gives "".
public class ContextSdk {

	private Bundle metaData = null;
	
	public ContextSdk(Context mContext) throws PackageManager.NameNotFoundException {
		metaData = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
	}
	
	public String getAppId() { return get("velverix.app_id"); }
	public String getApiKey() { return get("velverix.api_key"); }
	public String getAppKey() { return get("velverix.app_key"); }
	
	public static String getChildId(Context mContext) {
		try {
			return new ContextSdk(mContext).get("velverix.child_app_id");
		} catch(Exception e) {
			// Any failure, including a package name that is not found, gives "" instead of an
			// exception.
			return "";
		}
	}
	
	private String get(String key) {
		// metaData is null when the manifest declares no meta-data at all, so that case is handled
		// like a missing key.
		Object value = metaData == null ? null : metaData.get(key);
		// A non-string value is turned into text, e.g. an integer 42 gives "42".
		return value == null ? "" : value.toString();
	}
}
