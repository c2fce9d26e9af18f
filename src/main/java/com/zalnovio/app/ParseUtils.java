package com.zalnovio.app;

import org.json.JSONObject;

public class ParseUtils {

	/**
	 * @return The text at key, or defaultValue when json is null or the value is missing, null or blank
	 */
	public static String getStringValueNotNull(JSONObject json, String key, String defaultValue) {
		// isNull also catches JSON null, which optString would return as "null".
		if (json == null || json.isNull(key)) {
			return defaultValue;
		}
		String value = json.optString(key);
		return Utils.Strings.isBlankString(value) ? defaultValue : value;
	}
}
