package com.zalnovio.app.pages.blog;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;

import org.json.JSONObject;

/**
 * A blog page in the old page model; its posts come with the new model (IBlogPageData).
 */
public class BlogPageData extends BasePageData {

	/**
	 * BasePageData reads everything from the page JSON; this class adds no fields.
	 */
	public BlogPageData(JSONObject pageJson) {
		super(pageJson);
	}

	/**
	 * The posts of one tab of the page.
	 */
	public static class FeedData extends ItemData {
	}
}
