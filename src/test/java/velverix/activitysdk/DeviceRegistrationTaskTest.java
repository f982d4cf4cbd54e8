/*
 * Runs the registration code in Robolectric against a local HTTP server on a free port, which
 * HttpClient is redirected to, then checks the stored preferences and the cached-call table. Each
 * test resets the DatabaseHelper singleton by reflection and sets the manifest keys. The run
 * helper stores deviceId, waits for the task's result and drains the main looper, so the task's
 * main-thread work is done before the assertions run.
 */
package velverix.activitysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.analytics.handler.DeviceMetadata;
import velverix.context.db.CachedApiCall;
import velverix.context.db.DatabaseHelper;
import velverix.context.utils.PrefsStore;
import velverix.stub.InitServer;
import velverix.util.api.ApiTypes.ApiCalls.InitApiType;
import velverix.util.api.ApiTypes.Urls.UrlType;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTaskTest {

	private Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	
	@Before
	public void setUp() throws Exception {
		server = InitServer.start(0);
		System.setProperty("velverix.server", "http://localhost:" + server.getAddress().getPort() + "/");
		// Clears the singleton so that getInstance builds a new helper on this test's context.
		setStatic("instance", DatabaseHelper.class, null);
		setAppKey("app-1");
	}
	
	@After
	public void tearDown() {
		server.stop(0);
	}
	
	@Test
	public void startRegistersTheDevice() throws Exception {
		new Api(context);
		// Registration finishes on its own schedule after the constructor returns, so the test
		// polls for the saved metadata.
		await(() -> pref("lastDeviceMetaDataSaved") != null);
		assertNotNull(Api.getDeviceId(context));
		assertTrue(context.getSharedPreferences("velverix_sdk", 0).getBoolean("deviceFirstRegister", false));
		// user1 is the first user id the test server hands out.
		assertEquals("user1", Api.getUserId(context));
		assertEquals(DeviceMetadata.getDeviceMetaData(context).toString(), pref("lastDeviceMetaDataSaved"));
		assertTrue(cached().isEmpty());
	}
	
	@Test
	public void reRegistersWithTheOldDeviceIdOnlyWhenGivenAndNoSync() throws Exception {
		cache(UrlType.GET_UrlType, "app_key=k&api_key=a&device_id=cached");
		run("device-a", new DeviceRegistrationTask(false, context));
		// Passing device-a as the old id makes the server give device-b the user of device-a,
		// user1; device-c, run without an old id, gets a new user.
		run("device-b", new DeviceRegistrationTask(false, context, "device-a"));
		assertEquals("user1", Api.getUserId(context));
		run("device-c", new DeviceRegistrationTask(false, context));
		assertNotEquals("user1", Api.getUserId(context));
		// The sleep gives any sync thread time to run; with sync off, the cached row must still be
		// there.
		Thread.sleep(300);
		assertEquals(1, cached().size());
	}
	
	@Test
	public void cachesARefusedRegistrationOnce() throws Exception {
		setAppKey("");
		run("device-d", new DeviceRegistrationTask(false, context));
		// The server refuses an empty app_key with 400, and the second refused run must not add a
		// second row.
		run("device-d", new DeviceRegistrationTask(false, context));
		List<CachedApiCall> list = cached();
		assertEquals(1, list.size());
		assertEquals(UrlType.GET_UrlType.getCode(), list.get(0).getUrlType());
		assertEquals(InitApiType.FRST_INITIALIZE_API.getCode(), list.get(0).getLastUsed());
		// app_id is empty because setAppKey puts no app_id key in the meta-data.
		assertTrue(list.get(0).getParams().startsWith("app_key=&app_id=&api_key=api-1&device_id=device-d&"));
	}
	
	@Test
	public void skipsWhileAnotherRunsAndRetriesWithoutDeviceId() throws Exception {
		// While running is set, a new task must do nothing, so no metadata is saved.
		setStatic("running", DeviceRegistrationTask.class, true);
		run("device-f", new DeviceRegistrationTask(false, context));
		setStatic("running", DeviceRegistrationTask.class, false);
		assertNull(pref("lastDeviceMetaDataSaved"));
		run(null, new DeviceRegistrationTask(false, context));
		assertNull(pref("lastDeviceMetaDataSaved"));
		// The task that ran without a deviceId is expected to finish later, once an id appears,
		// with no new execute.
		PrefsStore.putString("deviceId", "device-f", context);
		await(() -> pref("lastDeviceMetaDataSaved") != null);
		assertEquals("user1", Api.getUserId(context));
	}
	
	@Test
	public void syncResendsCachedCallsAndKeepsTheRefusedOne() throws Exception {
		cache(UrlType.GET_UrlType, "app_key=&api_key=a&device_id=refused");
		cache(UrlType.GET_UrlType, "app_key=k&api_key=a&device_id=cached-get");
		cache(UrlType.PUT_UrlType, "app_key=k&api_key=a&device_id=cached-put");
		run("device-g", new DeviceRegistrationTask(true, context));
		// Only the row with the empty app_key gets 400; the GET and PUT rows get 200 and are
		// deleted.
		await(() -> cached().size() == 1);
		assertTrue(cached().get(0).getParams().endsWith("refused"));
	}
	
	private void setAppKey(String appKey) {
		Bundle metaData = new Bundle();
		metaData.putString("velverix.app_key", appKey);
		metaData.putString("velverix.api_key", "api-1");
		// api_key is always api-1 and no app_id is set, which the params check in
		// cachesARefusedRegistrationOnce depends on.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
	}
	
	private void cache(UrlType urlType, String params) {
		CachedApiCall apiCall = new CachedApiCall();
		apiCall.setUrlType(urlType.getCode());
		apiCall.setLastUsed(InitApiType.FRST_INITIALIZE_API.getCode());
		apiCall.setParams(params);
		DatabaseHelper.getInstance(context).insert(apiCall);
	}
	
	private List<CachedApiCall> cached() {
		return DatabaseHelper.getInstance(context).query(null, null, null);
	}
	
	private String pref(String key) {
		return PrefsStore.getString(key, context);
	}
	
	private void run(String deviceId, DeviceRegistrationTask task) throws Exception {
		// A null deviceId removes the stored id.
		PrefsStore.putString("deviceId", deviceId, context);
		task.execute().get();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static void await(BooleanSupplier done) throws Exception {
		// Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each time,
		// before the final assert.
		for(int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
	
	private static void setStatic(String name, Class<?> type, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
