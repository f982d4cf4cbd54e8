/*
 * Keeps API calls that could not be delivered in one SQLite table, one row per CachedApiCall, and
 * is shared as a single instance so every caller uses the same open database.
 */
package velverix.context.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	public enum CachedTableName { ECachedApiCallsTbl }
	
	private static final String TABLE = CachedTableName.ECachedApiCallsTbl.toString();
	/**
	 * Order matters: query reads the columns by index 0 to 5 in exactly this order.
	 */
	private static final String[] COLUMNS = { "id", "name", "urltype", "lastused", "params", "timestamp" };
	private static DatabaseHelper instance = null;
	
	/**
	 * Synchronized so that threads asking at the same moment still get one helper; holding the
	 * application context keeps it from pinning a shorter-lived context.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	private DatabaseHelper(Context context) {
		super(context, "velverix_sdk.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, urltype INTEGER, lastused INTEGER, params TEXT, timestamp INTEGER)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * A null selection with null arguments returns every row; the list is built in full and the
	 * cursor is closed before returning, so callers can delete rows while they iterate it.
	 */
	public List<CachedApiCall> query(String selection, String[] selectionArgs, String orderBy) {
		List<CachedApiCall> list = new ArrayList<CachedApiCall>();
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, orderBy);
		while(cursor.moveToNext()) {
			CachedApiCall apiCall = new CachedApiCall();
			apiCall.setId(cursor.getLong(0));
			apiCall.setName(cursor.getString(1));
			apiCall.setUrlType(cursor.getInt(2));
			apiCall.setLastUsed(cursor.getInt(3));
			apiCall.setParams(cursor.getString(4));
			apiCall.setTimestamp(cursor.getLong(5));
			list.add(apiCall);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * id is left out so SQLite assigns the next AUTOINCREMENT value; the object's own id stays
	 * unset.
	 */
	public void insert(CachedApiCall apiCall) {
		ContentValues values = new ContentValues();
		values.put("name", apiCall.getName());
		values.put("urltype", apiCall.getUrlType());
		values.put("lastused", apiCall.getLastUsed());
		values.put("params", apiCall.getParams());
		values.put("timestamp", apiCall.getTimestamp());
		getWritableDatabase().insert(TABLE, null, values);
	}
	
	public void delete(CachedApiCall apiCall) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[]{ "" + apiCall.getId() });
	}
}
