/*
 * Checks that PullToRefreshListView passes pull distances to its listener only while the list sits
 * at its top. A 60-row adapter is attached and laid out, then a drag is dispatched through pull
 * and the listener's values are compared. After a scroll to row 30, the same drag must report
 * nothing.
 */
package com.zalnovio.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
	@Test
	public void pullFromTopReportsDistanceUntilRelease() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PullToRefreshListView list = new PullToRefreshListView(activity, null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 60; i++) {
			rows.add("row " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		activity.setContentView(list);
		// Runs the main thread's pending work, such as the layout that setContentView asks for, so
		// the list has rows before any touch arrives.
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> values = new ArrayList<Integer>();
		// The listener is set after layout, so values holds only what the drag produces.
		list.setPullToRefreshListener(values::add);

		// 60dp of finger travel is not yet a full pull; 100dp is (50), and the release sends -1
		pull(list, 60, 100);
		assertEquals(Arrays.asList(30, 50, -1), values);

		// away from the top the same pull only scrolls the list
		values.clear();
		list.setSelection(30);
		// Lets the selection take effect before the second drag.
		shadowOf(Looper.getMainLooper()).idle();
		pull(list, 60, 100);
		assertTrue(values.isEmpty());
	}

	/**
	 * Each dp is an offset from y = 20 converted to pixels, so pull(list, 60, 100) sends DOWN at
	 * 20, MOVEs at 20 + 60 × density and 20 + 100 × density, then UP at the last of these.
	 */
	private static void pull(PullToRefreshListView list, int... dps) {
		float density = list.getResources().getDisplayMetrics().density;
		float y = 20;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int dp : dps) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y + dp * density, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, y + dps[dps.length - 1] * density, 0));
	}
}
