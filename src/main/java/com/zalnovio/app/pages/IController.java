package com.zalnovio.app.pages;

import com.zalnovio.app.pages.data.IPageData;

/**
 * What a page's fragments know of the controller that made them.
 */
public interface IController {
	/**
	 * @return The page data of the new model, or null when the page has only the old model
	 */
	public IPageData getIPageData();
}
