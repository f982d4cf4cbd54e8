/*
 * Sends one request per call and remembers the status code of the last response for
 * getResponseCode.
 */
package velverix.util.http;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpClient {

	private int responseCode = -1;
	
	public HttpClient(Context context) {
	}
	
	// The body, or null on failure. System property velverix.server replaces the URL's https://host/.
	public String sendRequest(String url, String params, String method) {
		try {
			String server = System.getProperty("velverix.server");
			if(server != null) {
				// The match includes the slash after the host, so the replacement needs a trailing
				// slash of its own.
				url = url.replaceFirst("^https://[^/]+/", server);
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url + params).openConnection();
			conn.setRequestMethod(method == null ? "GET" : method);
			// The code is read before the body, so an HTTP error still records its code here while
			// the body read throws and null is returned.
			responseCode = conn.getResponseCode();
			return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		} catch(Exception e) {
			return null;
		}
	}
	
	public int getResponseCode() {
		return responseCode;
	}
}
