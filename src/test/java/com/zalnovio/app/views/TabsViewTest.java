/*
 * Checks TabsView with setTabs' flag set. The three names are laid out in reverse, and a click on
 * the leftmost tab reports feed index 2 and selects that tab. selectTab(0, false) then moves the
 * highlight to the rightmost tab without calling the listener.
 */
package com.zalnovio.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabsViewTest {
	@Test
	public void rtlTabsRunMirroredAndReportFeedIndex() {
		TabsView tabs = new TabsView(RuntimeEnvironment.getApplication(), null);
		List<Integer> changes = new ArrayList<Integer>();
		tabs.setOnTabChangedListener(changes::add);
		tabs.setTabs(Arrays.asList("first", "second", "third"), true);
		ViewGroup row = (ViewGroup) tabs.getChildAt(0);
		// Child 0 of the row is its leftmost tab, so with three tabs it holds the last name, index
		// 2.
		assertEquals("third", ((TextView) row.getChildAt(0)).getText().toString());

		// the leftmost tab under RTL is the last feed
		row.getChildAt(0).performClick();
		assertEquals(Arrays.asList(2), changes);
		assertTrue(row.getChildAt(0).isSelected());

		// selecting without notifying only moves the highlight, to the rightmost tab for feed 0
		tabs.selectTab(0, false);
		assertEquals(Arrays.asList(2), changes);
		assertTrue(row.getChildAt(2).isSelected());
		assertFalse(row.getChildAt(0).isSelected());
	}
}
