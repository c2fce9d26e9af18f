package com.zalnovio.app.gcm;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * One push message as GCM delivers it: its id, its text and whether it has rich content to download.
 * Kept as JSON in the shared preferences until the user has seen it.
 */
public class SimplePushObj {
	/**
	 * Gson writes these fields under their own names, so renaming one makes JSON that is already
	 * stored unreadable to jsonStringToObj.
	 */
	private String id;
	private String message;
	private boolean isRich;
	private boolean isRead;

	public SimplePushObj(String id, String message, boolean isRich, boolean isRead) {
		this.id = id;
		this.message = message;
		this.isRich = isRich;
		this.isRead = isRead;
	}

	public String getMessage() {
		return message;
	}

	public String toJSONString() {
		return new Gson().toJson(this);
	}

	/**
	 * @return the push object the JSON holds, or null for an empty or broken string
	 */
	public static SimplePushObj jsonStringToObj(String jsonStr) {
		try {
			// A key missing from the JSON leaves its field at the default, null or false.
			return new Gson().fromJson(jsonStr, SimplePushObj.class);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
