package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;

import java.util.List;

/**
 * A row of tabs, one per feed title, that scrolls sideways when they don't fit. Under RTL the tabs run
 * from right to left; the listener is always given the feed index, never the position on screen.
 * Attributes: padding_vertical and padding_horizontal pad each tab's text; container_tag is put on
 * each tab as its tag, for the layout's colours.
 */
public class TabsView extends HorizontalScrollView {
	public interface OnTabChangedListener {
		void onTabChanged(int tabIndex);
	}

	/**
	 * Both colours are black with only some alpha: 0x33 is about 20% opacity and 0x1A about 10%,
	 * so the selected tab is the darker one.
	 */
	private static final int SELECTED_COLOR = 0x33000000;
	private static final int PRESSED_COLOR = 0x1A000000;

	private final LinearLayout mContainer;
	private final int mPaddingVertical;
	private final int mPaddingHorizontal;
	private final String mContainerTag;
	private OnTabChangedListener mOnTabChangedListener;
	private boolean mIsRtl;
	private int mSelectedIndex = -1;
	private boolean mScrollToSelected;

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabsView);
		float density = getResources().getDisplayMetrics().density;
		mPaddingVertical = a.getDimensionPixelSize(R.styleable.TabsView_padding_vertical, (int) (8 * density));
		mPaddingHorizontal = a.getDimensionPixelSize(R.styleable.TabsView_padding_horizontal, (int) (16 * density));
		mContainerTag = a.getString(R.styleable.TabsView_container_tag);
		a.recycle();

		setHorizontalScrollBarEnabled(false);
		// tabs share out the width when they fit, and scroll when they don't
		setFillViewport(true);
		mContainer = new LinearLayout(context);
		addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		mOnTabChangedListener = listener;
	}

	/**
	 * Builds one tab per title (none for null titles), the first feed leftmost, or rightmost when isRtl.
	 * No tab is selected until selectTab.
	 */
	public void setTabs(List<String> titles, boolean isRtl) {
		mIsRtl = isRtl;
		// -1 means no tab is selected; the scroll flag is cleared so a layout of the new tabs
		// doesn't scroll to an old selection.
		mSelectedIndex = -1;
		mScrollToSelected = false;
		mContainer.removeAllViews();
		int count = titles == null ? 0 : titles.size();
		for (int position = 0; position < count; position++) {
			// Under RTL, screen position and feed index run opposite ways. With 3 titles,
			// positions 0, 1 and 2 hold feeds 2, 1 and 0, so the first feed is rightmost.
			final int feedIndex = isRtl ? count - 1 - position : position;
			TextView tab = new TextView(getContext());
			tab.setText(titles.get(feedIndex));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(mPaddingHorizontal, mPaddingVertical, mPaddingHorizontal, mPaddingVertical);
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(PRESSED_COLOR));
			// A StateListDrawable uses the first state that matches, so a pressed tab shows
			// PRESSED_COLOR even while selected.
			background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(SELECTED_COLOR));
			tab.setBackgroundDrawable(background);
			tab.setTag(mContainerTag);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tab that is already selected does nothing, so the listener is
					// not told twice about the same feed.
					if (feedIndex != mSelectedIndex) {
						selectTab(feedIndex, true);
					}
				}
			});
			// With weight 1 and setFillViewport, tabs that fit share the spare width equally; tabs
			// that don't fit keep their own widths and scroll.
			mContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
	}

	/**
	 * Highlights the tab of feed index and scrolls it into view; the listener hears of it only when
	 * notify is true.
	 */
	public void selectTab(int index, boolean notify) {
		int count = mContainer.getChildCount();
		// An out-of-range index, including -1 or any index when there are no tabs, changes nothing
		// and tells no one.
		if (index < 0 || index >= count) {
			return;
		}
		mSelectedIndex = index;
		View selected = getTab(index);
		for (int i = 0; i < count; i++) {
			TextView tab = (TextView) mContainer.getChildAt(i);
			tab.setSelected(tab == selected);
			tab.setTypeface(null, tab == selected ? Typeface.BOLD : Typeface.NORMAL);
		}
		// the tab is scrolled to once laid out, its size and place being known only then
		mScrollToSelected = true;
		requestLayout();
		if (notify && mOnTabChangedListener != null) {
			mOnTabChangedListener.onTabChanged(index);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mScrollToSelected) {
			// The flag is cleared before scrolling, so later layouts leave the user's own
			// scrolling alone.
			mScrollToSelected = false;
			View tab = getTab(mSelectedIndex);
			// This centres the tab. For example, a tab with left 300 and width 100 in a 400-wide
			// view gives scrollTo(150), which shows 150..550 with the tab's middle, 350, in the
			// centre.
			scrollTo(tab.getLeft() + (tab.getWidth() - getWidth()) / 2, 0);
		}
	}

	private View getTab(int feedIndex) {
		int count = mContainer.getChildCount();
		// This reverses the mapping in setTabs, turning a feed index into a child position.
		// Callers pass an index between 0 and count-1: selectTab checks it, and onLayout only
		// calls this after a successful selectTab.
		return mContainer.getChildAt(mIsRtl ? count - 1 - feedIndex : feedIndex);
	}
}
