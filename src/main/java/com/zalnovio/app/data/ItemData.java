package com.zalnovio.app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one tab of a page and when they were last requested.
 */
public class ItemData {

	private final List<Object> mItems = new ArrayList<Object>();
	/**
	 * Not guarded by the lock, unlike the items; it stays zero until it is first set.
	 */
	private long mInitialDataRequestedTime;

	public synchronized int getSize() {
		return mItems.size();
	}

	public synchronized void setItems(List<?> items) {
		// A null list leaves the items empty.
		mItems.clear();
		if (items != null) {
			mItems.addAll(items);
		}
	}

	public long getInitialDataRequestedTime() {
		return mInitialDataRequestedTime;
	}

	public void setInitialDataRequestedTime(long initialDataRequestedTime) {
		mInitialDataRequestedTime = initialDataRequestedTime;
	}
}
