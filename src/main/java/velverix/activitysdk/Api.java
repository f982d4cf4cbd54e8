/*
 * Gives the device a random UUID the first time only and keeps it in shared preferences under
 * deviceId, then starts a DeviceRegistrationTask; the static getters read the stored ids back.
 */
package velverix.activitysdk;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

import velverix.context.utils.PrefsStore;
import velverix.context.utils.SdkLog;

// The SDK's start: gives the device an id once and registers it.
public class Api {

	public Api(Context mContext) {
		// A stored id is reused, so the id stays the same across launches until the preferences
		// are cleared.
		if(getDeviceId(mContext) == null) {
			PrefsStore.putString("deviceId", UUID.randomUUID().toString(), mContext);
		}
		new DeviceRegistrationTask(mContext, this).execute();
	}
	
	public static String getDeviceId(Context context) {
		return PrefsStore.getString("deviceId", context);
	}
	
	public static String getUserId(Context context) {
		return PrefsStore.getString("deviceServerUserId", context);
	}
	
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public void onRegistrationComplete() {
		SdkLog.debug("Nimbus registration complete");
	}
}
