package com.zalnovio.app.core.services;

/**
 * Result of an asynchronous service call, delivered on the UI thread.
 */
public interface CallBack<T> {

	public void success(T result);

	/**
	 * Called instead of success when the request cannot be answered.
	 */
	public void fail(String errorMsg);
}
