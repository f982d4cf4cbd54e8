/*
 * Holds one row of the cached-calls table as a plain bean that DatabaseHelper fills from its
 * columns and writes back to them.
 */
package velverix.context.db;

public class CachedApiCall {

	/**
	 * id is assigned by the database on insert and is the key that delete uses.
	 */
	private long id, timestamp;
	private String name, params;
	/**
	 * urlType holds a UrlType code and lastUsed an InitApiType code, which DataSyncReceiver
	 * matches to choose the method and the URL.
	 */
	private int urlType, lastUsed;
	
	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getUrlType() { return urlType; }
	public void setUrlType(int urlType) { this.urlType = urlType; }
	public int getLastUsed() { return lastUsed; }
	public void setLastUsed(int lastUsed) { this.lastUsed = lastUsed; }
	public String getParams() { return params; }
	public void setParams(String params) { this.params = params; }
}
