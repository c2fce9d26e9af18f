package com.zalnovio.app;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Map;

import org.json.JSONObject;

/**
 * Translations of the "mobile.client" product and number format of the "mobile.localeFormat" product
 * from AMS_TRANSLATION_GET.
 */
public class LocalizationManager {

	private static final String CLIENT_KEY = "mobile.client";
	private static final String LOCALE_FORMAT_KEY = "mobile.localeFormat";
	private static final String GROUPING_SEPARATOR_KEY = "groupingSeparator";

	/**
	 * One instance. Its methods are synchronised, so the data can be set on one thread and read on
	 * others.
	 */
	private static final LocalizationManager sInstance = new LocalizationManager();

	private JSONObject mTranslations = new JSONObject();
	private char mGroupingSeparator = ',';

	public static LocalizationManager getInstance() {
		return sInstance;
	}

	/**
	 * @param data The translation data, or null when the reply had none
	 */
	public synchronized void setLocalizationData(JSONObject data) {
		// Reset first, so a reply without a part drops the earlier one instead of keeping it.
		mTranslations = new JSONObject();
		mGroupingSeparator = ',';
		if (data != null) {
			JSONObject translations = data.optJSONObject(CLIENT_KEY);
			if (translations != null) {
				mTranslations = translations;
			}
			JSONObject format = data.optJSONObject(LOCALE_FORMAT_KEY);
			String separator = format == null ? "" : format.optString(GROUPING_SEPARATOR_KEY);
			// Only the first character counts; an empty or missing separator keeps ','.
			if (separator.length() > 0) {
				mGroupingSeparator = separator.charAt(0);
			}
		}
	}

	/**
	 * @param key A translation key; text that is no key comes back unchanged
	 * @param vars Values for the {name} placeholders of the translation, or null
	 */
	public synchronized String getTranslatedString(String key, Map<String, String> vars) {
		if (key == null) {
			return null;
		}
		String text = mTranslations.optString(key, key);
		if (vars != null) {
			for (Map.Entry<String, String> var : vars.entrySet()) {
				// Every {name} is replaced, and a null value writes "null".
				text = text.replace("{" + var.getKey() + "}", String.valueOf(var.getValue()));
			}
		}
		return text;
	}

	public synchronized String formatNumber(long n) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(mGroupingSeparator);
		// For example, 1234567 with '.' gives 1.234.567.
		return new DecimalFormat("#,##0", symbols).format(n);
	}
}
