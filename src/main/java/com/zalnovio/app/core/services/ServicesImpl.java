/*
 * executeService finds the base URL (the override, else the service map), adds the query through
 * UrlGenerator, and then either answers from mCache or calls fetchJson. fetchJson reads on the
 * shared thread pool. deliver posts every result, cached or fresh, to the main looper. Replies are
 * cached under the full request URL under either fetch policy, so a network call also refreshes
 * what later cache calls get.
 */
package com.zalnovio.app.core.services;

import android.os.Handler;
import android.os.Looper;

import com.zalnovio.app.core.Injector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests services over HTTP on a background thread and answers on the UI thread; replies of
 * cache-allowed calls are kept by URL.
 */
public class ServicesImpl implements IServices {

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final Map<String, JSONObject> mCache = new HashMap<String, JSONObject>();

	private ServicesImpl() {
	}

	@Override
	public void executeService(String serviceKey, JSONObject params, final CallBack<JSONObject> cb, Object unused, final int fetchPolicy, String overrideUrl) throws Exception {
		String baseUrl = overrideUrl;
		if (baseUrl == null) {
			// An unknown key throws here, synchronously, instead of reaching cb.fail.
			baseUrl = Injector.getInstance().inject(IServiceMap.class).getServiceUrl(serviceKey);
			if (baseUrl == null) {
				throw new IllegalArgumentException("No service " + serviceKey + " in the service map");
			}
		}
		// The cache key includes every parameter, so the same service with different params makes
		// separate entries.
		final String url = UrlGenerator.getInstance().generateUrl(baseUrl, params);
		if (fetchPolicy == FETCH_POLICY_CACHE) {
			final JSONObject cached;
			synchronized (mCache) {
				cached = mCache.get(url);
			}
			if (cached != null) {
				// Even a cache hit is posted, so cb never runs inside executeService itself.
				deliver(cb, cached, null);
				return;
			}
		}
		fetchJson(url, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				synchronized (mCache) {
					// Stored under both policies; only FETCH_POLICY_CACHE reads it back.
					mCache.put(url, result);
				}
				cb.success(result);
			}

			@Override
			public void fail(String errorMsg) {
				cb.fail(errorMsg);
			}
		});
	}

	@Override
	public void setOverrideServices(JSONArray overrideServices) {
		IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
		// A null array does nothing.
		for (int i = 0; overrideServices != null && i < overrideServices.length(); i++) {
			JSONObject service = overrideServices.optJSONObject(i);
			// Entries missing "key" or "url" are skipped, not reported.
			if (service != null && service.has("key") && service.has("url")) {
				serviceMap.setServiceUrl(service.optString("key"), service.optString("url"));
			}
		}
	}

	/**
	 * GETs the URL on a background thread and calls back on the UI thread with its JSON object.
	 */
	static void fetchJson(final String url, final CallBack<JSONObject> cb) {
		sExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					deliver(cb, new JSONObject(read(url)), null);
				} catch (IOException e) {
					deliver(cb, null, "Request to " + url + " failed: " + e.getMessage());
				} catch (JSONException e) {
					deliver(cb, null, "Reply of " + url + " is not JSON: " + e.getMessage());
				}
			}
		});
	}

	private static String read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The request gives up after 10 s to connect or 20 s without data.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		try {
			// Any status other than 200 becomes an IOException, reported for example as "Request
			// to … failed: HTTP 404".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Stops when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever the response headers say.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static void deliver(final CallBack<JSONObject> cb, final JSONObject result, final String errorMsg) {
		sMainHandler.post(new Runnable() {

			@Override
			public void run() {
				// A null errorMsg marks success; fetchJson passes a message only on failure.
				if (errorMsg == null) {
					cb.success(result);
				} else {
					cb.fail(errorMsg);
				}
			}
		});
	}
}
