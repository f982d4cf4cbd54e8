/*
 * Both public methods start a background thread that loads the cached calls of one UrlType and
 * resends them with the matching HTTP method.
 */
package velverix.context.counthandler;

import android.content.Context;

import java.net.HttpURLConnection;

import velverix.context.db.CachedApiCall;
import velverix.context.db.DatabaseHelper;
import velverix.util.api.ApiTypes.ApiCalls.InitApiType;
import velverix.util.api.ApiTypes.Urls.UrlType;
import velverix.util.http.HttpClient;

// Resends cached calls off the main thread; removes each that gets HTTP 200.
public class DataSyncReceiver {

	public static void doCombineGetRequest(Context context) {
		sendCachedCalls(context, UrlType.GET_UrlType, "GET");
	}
	
	public static void doCombinePutRequest(Context context) {
		sendCachedCalls(context, UrlType.PUT_UrlType, "PUT");
	}
	
	private static void sendCachedCalls(final Context context, final UrlType urlType, final String method) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
				// urltype is compared as text with the type's code, e.g. a GET sync selects the
				// rows whose urltype is 1.
				for(CachedApiCall apiCall : dbHelper.query("urltype = ?", new String[]{ "" + urlType.getCode() }, null)) {
					for(InitApiType apiType : InitApiType.values()) {
						// lastused holds an InitApiType code that picks the URL; a row whose code
						// matches no type is never sent and stays in the table.
						if(apiType.getCode() == apiCall.getLastUsed()) {
							HttpClient client = new HttpClient(context);
							client.sendRequest(apiType.getUrl(), apiCall.getParams(), method);
							if(client.getResponseCode() == HttpURLConnection.HTTP_OK) {
								dbHelper.delete(apiCall);
							}
						}
					}
				}
			}
		}).start();
	}
}
