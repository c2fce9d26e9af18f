package com.zalnovio.app.core.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds service request URLs: the default parameters and the call's parameters as the query.
 */
public class UrlGenerator {

	private static final UrlGenerator sInstance = new UrlGenerator();

	private final JSONObject mDefaultParams = new JSONObject();

	public static UrlGenerator getInstance() {
		return sInstance;
	}

	/**
	 * Adds to the parameters of every request; a name given again takes the new value.
	 */
	public synchronized void addDefaultParams(JSONObject params) {
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String key = keys.next();
			try {
				mDefaultParams.put(key, params.opt(key));
			} catch (JSONException e) {
				// a key from another JSONObject is never null
			}
		}
	}

	/**
	 * @return baseUrl with the default parameters and then params in its query; a parameter already
	 *         in baseUrl's query, or given again, keeps its first value
	 */
	public synchronized String generateUrl(String baseUrl, JSONObject params) {
		StringBuilder url = new StringBuilder(baseUrl);
		String query = baseUrl.contains("?") ? baseUrl.substring(baseUrl.indexOf('?') + 1) : "";
		// The defaults come first and the first value of a name wins, so a call cannot override a
		// default parameter.
		JSONObject[] sources = {mDefaultParams, params};
		for (JSONObject source : sources) {
			for (Iterator<String> keys = source == null ? null : source.keys(); keys != null && keys.hasNext();) {
				String key = keys.next();
				String name = encode(key);
				// Example: the query "a=1&b=2" becomes "&a=1&b=2", which contains "&b=" but not
				// "&ab=". The leading & stops a name from matching the tail of another name.
				if (("&" + query).contains("&" + name + "=")) {
					continue;
				}
				String pair = name + "=" + encode(String.valueOf(source.opt(key)));
				// If baseUrl ends in ?, the first pair is joined with &, as in "x?&a=1".
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(pair);
				query = query + "&" + pair;
			}
		}
		return url.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
