package com.zalnovio.app.ads;

import org.json.JSONObject;

/**
 * Keeps the "ads" settings of the application description; no page of this client shows ads.
 */
public class AdManagerImpl implements IAdManager {

	private static final String ADS_KEY = "ads";

	private JSONObject mAdsSettings;

	/**
	 * Private: built only by the Injector, which finds it by name for IAdManager.
	 */
	private AdManagerImpl() {
	}

	@Override
	public void setData(JSONObject ams) {
		mAdsSettings = ams.optJSONObject(ADS_KEY);
	}
}
