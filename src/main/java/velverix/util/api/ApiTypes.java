/*
 * Holds the numeric codes and the endpoint URL that cached calls store and that DataSyncReceiver
 * matches back.
 */
package velverix.util.api;

public class ApiTypes {

	public static class ApiCalls {
		public enum InitApiType {
			/**
			 * This code is written to the lastused column, so changing it strands any rows cached
			 * under the old value.
			 */
			FRST_INITIALIZE_API(1, "https://api.nimbus.example/i/V1/initialize?");
			
			private final int code;
			private final String url;
			
			InitApiType(int code, String url) {
				this.code = code;
				this.url = url;
			}
			public int getCode() { return code; }
			public String getUrl() { return url; }
		}
	}
	
	public static class Urls {
		public enum UrlType {
			GET_UrlType(1), PUT_UrlType(2);
			
			private final int code;
			
			UrlType(int code) {
				this.code = code;
			}
			public int getCode() { return code; }
		}
	}
}
