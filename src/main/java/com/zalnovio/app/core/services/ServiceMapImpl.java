/*
 * Downloads the service map through ServicesImpl.fetchJson, merges its "services" object into
 * mServices and answers URL lookups and overrides from that map. Every read and write locks
 * mServices.
 */
package com.zalnovio.app.core.services;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the service map, {"services": {"KEY": "url", ...}}, downloaded from the service map URL.
 */
public class ServiceMapImpl implements IServiceMap {

	private final Map<String, String> mServices = new HashMap<String, String>();

	private ServiceMapImpl() {
	}

	@Override
	public void getServiceMap(String serviceMapUrl, final CallBack<JSONObject> cb) {
		ServicesImpl.fetchJson(serviceMapUrl, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				// A reply without a "services" object fails the call and leaves the map as it was.
				JSONObject services = result.optJSONObject("services");
				if (services == null) {
					cb.fail("The service map has no services");
					return;
				}
				// Merges rather than replaces, so keys missing from a new map keep their old URLs.
				// Keys present in it overwrite earlier values, including any set through
				// setServiceUrl.
				synchronized (mServices) {
					for (Iterator<String> keys = services.keys(); keys.hasNext();) {
						String key = keys.next();
						mServices.put(key, services.optString(key));
					}
				}
				// Called only after the merge, so the caller can look up URLs at once.
				cb.success(result);
			}

			@Override
			public void fail(String errorMsg) {
				cb.fail(errorMsg);
			}
		});
	}

	@Override
	public String getServiceUrl(String serviceKey) {
		synchronized (mServices) {
			return mServices.get(serviceKey);
		}
	}

	@Override
	public void setServiceUrl(String serviceKey, String url) {
		synchronized (mServices) {
			mServices.put(serviceKey, url);
		}
	}
}
