package com.zalnovio.app.core.services;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the services of the service map.
 */
public interface IServices {

	/**
	 * Only FETCH_POLICY_CACHE is checked. Any other value asks the server, and the reply is still
	 * stored for later cache calls.
	 */
	public static final int FETCH_POLICY_CACHE = 1;
	public static final int FETCH_POLICY_NETWORK = 2;

	/**
	 * Requests the service asynchronously and calls back on the UI thread with the JSON reply.
	 *
	 * @param serviceKey The service map key
	 * @param params The request parameters, added to the default ones
	 * @param cb The result
	 * @param unused Not used
	 * @param fetchPolicy FETCH_POLICY_CACHE may answer from earlier replies, FETCH_POLICY_NETWORK always asks the server
	 * @param overrideUrl A URL to call instead of the mapped one (the next page), or null
	 */
	public void executeService(String serviceKey, JSONObject params, CallBack<JSONObject> cb, Object unused, int fetchPolicy, String overrideUrl) throws Exception;

	/**
	 * Replaces service map entries with the given {"key", "url"} objects.
	 */
	public void setOverrideServices(JSONArray overrideServices);
}
