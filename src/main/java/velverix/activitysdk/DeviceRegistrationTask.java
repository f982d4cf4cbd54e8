/*
 * Registers the device with a remote initialize endpoint on a background thread, and when that
 * fails it stores the request parameters in the local database for later. doInBackground uses a
 * static flag so that only one registration runs at a time. If no device id exists yet, it
 * schedules a fresh task one second later and marks itself skipped. sendInitRequest builds a query
 * string in the queryParams field, sends it through HttpClient, and sets registered when the JSON
 * result reads Success. onPostExecute then reads those fields to decide whether to cache the call,
 * saves the current device metadata and, when syncOnEnd is set, notifies the Api and starts the
 * combined get and put syncs.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import velverix.analytics.handler.DeviceMetadata;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.db.CachedApiCall;
import velverix.context.db.DatabaseHelper;
import velverix.context.utils.PrefsStore;
import velverix.context.utils.SdkLog;
import velverix.util.api.ApiTypes.ApiCalls.InitApiType;
import velverix.util.api.ApiTypes.Urls.UrlType;
import velverix.util.http.HttpClient;

public class DeviceRegistrationTask  extends AsyncTask<Void, Void, Void>{

	private Context context = null;
	private Api api = null;
	/**
	 * Written by sendInitRequest on the worker thread and read afterwards by onPostExecute, which
	 * caches this exact string when registration did not succeed.
	 */
	private StringBuilder queryParams = new StringBuilder();
	private String oldDeviceId = null;
	/**
	 * Becomes true only on an HTTP 200 response whose JSON result field equals Success, ignoring
	 * case; every other outcome leaves it false.
	 */
	private boolean registered = false;
	private boolean syncOnEnd = true;
	/**
	 * Static, so every instance in the process shares it; while it is true, any new task returns
	 * at once and is marked skipped.
	 */
	private static volatile boolean running = false;
	/**
	 * Set whenever doInBackground returns early, so that onPostExecute neither caches nor syncs
	 * for a task that sent nothing.
	 */
	private boolean skipped = false;
	
	public DeviceRegistrationTask(boolean sync, Context mContext) {
		
		this.syncOnEnd = sync;
		this.context = mContext;
	}
	
	public DeviceRegistrationTask(boolean sync, Context mContext, String oldDevId) {
		
		this.syncOnEnd = sync;
		this.context = mContext;
		this.oldDeviceId = oldDevId;
	}
	
	/**
	 * The retry path uses this constructor, so a retried task keeps api, loses oldDeviceId and
	 * always syncs when it ends.
	 */
	public DeviceRegistrationTask(Context mContext, Api api) {
		
		this.syncOnEnd = true;
		this.context = mContext;
		this.api = api;
	}
	
	@Override
	protected Void doInBackground(Void... p) {
		
		try {

			synchronized(DeviceRegistrationTask.class) {
				if(running) {
				
					// already running device registration
					SdkLog.debug("Already Running device Registration");
					skipped = true;
					return null;
				}
			
				running = true;
			}
			
			String dId = Api.getDeviceId(context);
			SdkLog.debug("Nimbus register device id : "+dId);
			if(dId == null || dId.length() <= 0) {
				// no device id yet: retry registration in a second
				Timer retryTimer = new Timer();
				retryTimer.schedule(new TimerTask(){
					 @Override
					 public void run(){
						 
						 retryTimer.cancel();
						 SdkLog.debug("Nimbus send register call");
						 DeviceRegistrationTask task = new DeviceRegistrationTask(context,api);
						 
						 // executeOnExecutor is available from API level 11 onward; older devices
						 // fall back to execute().
						 if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				    			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					       } else {
					    	   	task.execute();
					       }
					 }
				}, 1000);
				skipped = true;
				// The flag is cleared before returning so that the retry scheduled one second
				// later is not turned away by the running check.
				running = false;
				return null;
			}
			SdkLog.debug("Nimbus send register init");
			sendInitRequest();
			running = false;
			
		} catch(Exception e){
		}
		return null;
	}
	
	private void sendInitRequest(){
		
		// Empty defaults mean that a failure inside ContextSdk still produces keys with empty
		// values, such as app_key=&app_id=.
		String apiKey = "", appKey = "", appId = "";
		
		try {
			
			ContextSdk contextSdk = new ContextSdk(context);
			appId = contextSdk.getAppId();
			apiKey = contextSdk.getApiKey();
			appKey = contextSdk.getAppKey();
		} catch (Exception e) {}

		// -1 is sent as-is when the package lookup throws or returns null.
		long inittime = -1, updatetime = -1;
		
		try {
			
			PackageManager pkMgr = context.getPackageManager();
            if(pkMgr != null){
                    
            		PackageInfo packInfo = pkMgr.getPackageInfo(context.getPackageName(), 0);
            		if(packInfo != null) {
            		
                    	inittime = packInfo.firstInstallTime;
                    	
                    	updatetime = packInfo.lastUpdateTime;
            		}
            }
		} catch(Exception e) {}
		
		try {

			queryParams.append("app_key=").append(appKey);
			queryParams.append("&app_id=").append(appId);
			queryParams.append("&api_key=").append(apiKey);
			queryParams.append("&device_id=").append(Api.getDeviceId(context));
			queryParams.append("&appuserid=").append(Api.getUserId(context));
			queryParams.append("&android_id=").append(Api.getAndroidId(context));
			queryParams.append("&childAppId=").append(ContextSdk.getChildId(context));
			
			if(oldDeviceId != null && oldDeviceId.length() > 0) {
				queryParams.append("&old_device_id=").append(oldDeviceId);
			}
			
			// Seconds, truncated toward zero: 1700000000123 ms divided by 1000.0 gives
			// 1700000000.123, which the cast turns into 1700000000.
			queryParams.append("&timestamp=").append((long)(System.currentTimeMillis()/1000.0));
			queryParams.append("&sdk_version=").append("SDK_v2.4.0");
			queryParams.append("&sdk_i_version=").append(240);
			queryParams.append("&app_version=").append(DeviceMetadata.getAppVersion(context));
			queryParams.append("&app_package=").append(DeviceMetadata.getAppPackage(context));
			queryParams.append("&inittime=").append(inittime);
			queryParams.append("&updatetime=").append(updatetime);
			
			// add app meta data.
			queryParams.append("&metrics=").append(DeviceMetadata.getMetrics(context));
			
			StringBuilder urlStr = new StringBuilder();
			urlStr.append("https://").append("api.nimbus.example/").append("i/V1/initialize?");
			
			HttpClient client = new HttpClient(context);
			
			String resp = client.sendRequest(urlStr.toString(), queryParams.toString(), null);
			
			int code = client.getResponseCode();
			
			// Requiring more than two characters rules out empty bodies such as "{}" before any
			// JSON parsing.
			if(code == HttpURLConnection.HTTP_OK && resp != null && resp.length() > 2){
				
				try {
							JSONObject respObj = new JSONObject(resp);
							
							// getString throws when result is absent; the outer catch then
							// swallows it, leaves registered false and skips the user_id step.
							String status= respObj.getString("result").trim();	
							
							  if(status!=null && status.length()>0 && status.equalsIgnoreCase("Success") ) 
								{
								  registered = true;
								  PrefsStore.putBoolean("deviceFirstRegister", true , context);
								}
							 
							 try {
								 // Read whether or not the status was Success, and stored only
								 // when it is non-empty.
								 String userId = respObj.optString("user_id", "");
								 
								 if(userId != null && userId.length() > 0) {
								
									 PrefsStore.putString("deviceServerUserId", userId , context);
								 }
							 }catch(Exception e) {}
							
						
				} catch (Exception e) {}
			}

		} catch(Exception e){
		}
	}
	

	  @Override
	  protected void onPostExecute(Void e) {
		
		  if(!skipped) {
			  SdkLog.debug("Nimbus register end : "+registered+" , "+syncOnEnd);
			
			  if(!registered) {
				
				  	// put on cached
				  
				  try {
						// Only the query string is stored; the URL type and API code are attached
						// inside cacheInitCall.
						cacheInitCall(queryParams.toString());
					}catch(Exception e2) {}
					
			  }
			  try {
				  
				  // Saved on every completed run, successful or not, as long as the task was not
				  // skipped.
				  PrefsStore.putString("lastDeviceMetaDataSaved", DeviceMetadata.getDeviceMetaData(context).toString(), context);
				  
				  if(syncOnEnd) {
					  
					    if(api != null) api.onRegistrationComplete();
					    
						DataSyncReceiver.doCombineGetRequest(context);
						DataSyncReceiver.doCombinePutRequest(context);
				  }
				  
			  } catch(Exception ex){
				  
				  ex.printStackTrace();
				 }
		  }
	}
	  
		private void cacheInitCall(String params){
			
			try {
				
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
	    	
		    	String[] whereArgs = new String[2];
		    	
				whereArgs[0] = DatabaseHelper.CachedTableName.ECachedApiCallsTbl.toString();
				whereArgs[1] = ""+InitApiType.FRST_INITIALIZE_API.getCode();
				
				// Matches by table name and the first-initialize code kept in lastused, so the
				// call is inserted only when no such row exists yet and repeated failures never
				// add duplicates.
				List<CachedApiCall> list = dbHelper.query("name = ? AND lastused = ? ", whereArgs, null); 
				
				if(list == null || list.size() <= 0) {
					
				long timestamp = System.currentTimeMillis();
	
				// Converted to whole seconds, for example 1700000000999 ms becomes 1700000000.
				long dbtime = timestamp / 1000L;
				
				CachedApiCall apiCall = new CachedApiCall();
				
				apiCall.setTimestamp(dbtime);
				
				apiCall.setName(DatabaseHelper.CachedTableName.ECachedApiCallsTbl.toString());
				apiCall.setUrlType(UrlType.GET_UrlType.getCode());
				apiCall.setLastUsed(InitApiType.FRST_INITIALIZE_API.getCode());
				
				apiCall.setParams(params);
				
				dbHelper.insert(apiCall);
				}
				
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
}
