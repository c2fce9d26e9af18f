package com.zalnovio.app.ads;

import org.json.JSONObject;

/**
 * Keeps the application's ad settings.
 */
public interface IAdManager {

	/**
	 * Takes the object that holds the "ads" settings, not those settings themselves.
	 */
	public void setData(JSONObject ams);
}
