/*
 * Checks that LocalizationManager fills {placeholders} from a map of values, formats numbers with
 * the data's grouping separator, and returns the key itself when there is no translation or no
 * data at all.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class LocalizationManagerTest {

	@Test
	public void translatesWithValuesAndKeepsUnknownKeys() throws Exception {
		LocalizationManager manager = LocalizationManager.getInstance();
		// With '.' as the grouping separator, 1234567 is formatted as 1.234.567 before it is put
		// into the template.
		manager.setLocalizationData(new JSONObject("{'mobile.client':{'HtmlTextTwitterTweets':'{number} tweets'},'mobile.localeFormat':{'groupingSeparator':'.'}}"));
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put("number", manager.formatNumber(1234567));
		assertEquals("1.234.567 tweets", manager.getTranslatedString("HtmlTextTwitterTweets", vars));
		assertEquals("Latest news", manager.getTranslatedString("Latest news", vars));

		manager.setLocalizationData(null);
		assertEquals("HtmlTextTwitterTweets", manager.getTranslatedString("HtmlTextTwitterTweets", null));
	}
}
