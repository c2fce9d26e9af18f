package com.zalnovio.app.core.services;

import org.json.JSONObject;

/**
 * Downloads and keeps the service map: the URL of each service key.
 */
public interface IServiceMap {

	/**
	 * The downloaded keys are merged into the map before success is called, and no key is ever
	 * removed.
	 */
	public void getServiceMap(String serviceMapUrl, CallBack<JSONObject> cb);

	/**
	 * @return The URL of the service, or null when the map has no such key
	 */
	public String getServiceUrl(String serviceKey);

	public void setServiceUrl(String serviceKey, String url);
}
