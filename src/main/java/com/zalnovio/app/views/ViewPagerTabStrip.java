/*
 * Draws a scrolling row of page tabs for a ViewPager and keeps it in step with the pager.
 * setViewPager builds one TextView per adapter page, puts the inner listener on the pager and
 * marks the current item selected. As the pager scrolls, that listener stores the page position
 * and fraction, scrolls the strip toward that tab and invalidates. onDraw then paints the
 * underline, the sliding indicator and the dividers from those two fields and the tabs' laid-out
 * bounds. Page events reach the optional delegate after the strip has updated itself.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;

/**
 * Tab strip over a ViewPager: one tab per page title, an indicator under the current page that follows
 * the swipe, an underline along the bottom and dividers between the tabs. Tapping a tab shows its page.
 * The strip is the pager's page-change listener and passes every change on to its own listener.
 * Attributes (PagerSlidingTabStrip): indicatorColor, underlineColor, dividerColor, indicatorHeight,
 * underlineHeight, dividerPadding, tabPaddingLeftRight.
 */
public class ViewPagerTabStrip extends HorizontalScrollView {
	/**
	 * Holds the tabs in page order, so child i is the tab of page i.
	 */
	private final LinearLayout mTabsContainer;
	private final Paint mPaint = new Paint();
	private final int mDividerWidth;
	private final int mIndicatorHeight;
	private final int mDividerPadding;
	private final int mTabPadding;
	private int mIndicatorColor;
	private int mUnderlineColor;
	private int mDividerColor;
	private int mUnderlineHeight;
	/**
	 * Pressed-state colour read by createTabBackground; transparent until setTabBackgroundColor
	 * changes it.
	 */
	private int mTabBackgroundColor = Color.TRANSPARENT;

	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegatePageListener;
	/**
	 * The page at the left of the visible pair, and how far (from 0 up to but not including 1) the
	 * pager has moved past it. Both scrollToTab and onDraw read these two fields.
	 */
	private int mCurrentPosition;
	private float mCurrentPositionOffset;

	/**
	 * Each callback updates the strip first and then forwards the same arguments to the delegate,
	 * so the delegate sees the strip already moved.
	 */
	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			scrollToTab();
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only the selected flags change here; the indicator itself is moved by
			// onPageScrolled.
			markSelected(position);
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}
	};

	public ViewPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With fillViewport and each tab's weight of 1, a set of tabs narrower than the strip
		// stretches to fill it; a wider set keeps its natural widths and scrolls.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; clearing this flag lets the underline, indicator
		// and dividers be painted.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		addView(mTabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		float density = getResources().getDisplayMetrics().density;
		// At least one pixel wide: a density of 0.75 truncates to 0 and becomes 1, while 2.0 gives
		// 2.
		mDividerWidth = Math.max(1, (int) density);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		mIndicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_indicatorColor, 0xFF666666);
		mUnderlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_underlineColor, 0x1A000000);
		mDividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_dividerColor, 0x1A000000);
		mIndicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_indicatorHeight, (int) (4 * density));
		mUnderlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_underlineHeight, (int) (2 * density));
		mDividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_dividerPadding, (int) (12 * density));
		mTabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tabPaddingLeftRight, (int) (24 * density));
		a.recycle();
	}

	/**
	 * Builds the tabs from the pager's page titles and listens to its page changes; null detaches the
	 * strip from its pager and clears the tabs.
	 */
	public void setViewPager(ViewPager pager) {
		if (mPager != null) {
			// Unhooks the old pager first, so its page events stop moving this strip.
			mPager.setOnPageChangeListener(null);
		}
		mPager = pager;
		mTabsContainer.removeAllViews();
		if (pager == null) {
			return;
		}
		// The pager keeps one listener through this setter, so any listener set on it earlier is
		// replaced; the delegate field is how another listener still hears page changes.
		pager.setOnPageChangeListener(mPageListener);
		PagerAdapter adapter = pager.getAdapter();
		// A pager without an adapter gets no tabs but is still listened to.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			tab.setBackgroundDrawable(createTabBackground());
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads mPager at tap time, so it goes to whichever pager is set then; the
					// resulting page change comes back through mPageListener.
					mPager.setCurrentItem(position);
				}
			});
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
		// The indicator starts flat on the current item, since no scroll event has arrived for it
		// yet.
		mCurrentPosition = pager.getCurrentItem();
		mCurrentPositionOffset = 0;
		markSelected(mCurrentPosition);
		invalidate();
	}

	/**
	 * The listener that hears every page change of the pager, after the strip.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegatePageListener = listener;
	}

	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		mUnderlineColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int height) {
		mUnderlineHeight = height;
		invalidate();
	}

	public void setDividerColor(int color) {
		mDividerColor = color;
		invalidate();
	}

	/**
	 * The colour of a tab while it is pressed.
	 */
	public void setTabBackgroundColor(int color) {
		mTabBackgroundColor = color;
		// Existing tabs get fresh drawables so the new colour shows at once; tabs built later get
		// it from createTabBackground in setViewPager.
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setBackgroundDrawable(createTabBackground());
		}
	}

	private StateListDrawable createTabBackground() {
		// Only the pressed state has a drawable, so a tab that is not pressed shows no background.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(mTabBackgroundColor));
		return background;
	}

	private void markSelected(int position) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == position);
		}
	}

	// keeps the indicator's place in the middle of the strip as far as the tabs allow
	private void scrollToTab() {
		// Positions with no tab are ignored.
		if (mCurrentPosition < mTabsContainer.getChildCount()) {
			View tab = mTabsContainer.getChildAt(mCurrentPosition);
			// Example: a tab with left 200 and width 100 at offset 0.5 gives x = 250. On a strip
			// 400 wide, the scroll target is 250 + (100 - 400) / 2 = 100.
			int x = tab.getLeft() + (int) (mCurrentPositionOffset * tab.getWidth());
			scrollTo(x + (tab.getWidth() - getWidth()) / 2, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mTabsContainer.getChildCount();
		// With no tabs there is nothing to draw, and the child lookups below would have no view.
		if (count == 0) {
			return;
		}
		int height = getHeight();

		mPaint.setColor(mUnderlineColor);
		// The underline spans the whole tab row, not only the visible part, so it scrolls with the
		// tabs.
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

		// the indicator slides from the current tab toward the next as the pager moves
		View current = mTabsContainer.getChildAt(Math.min(mCurrentPosition, count - 1));
		float left = current.getLeft();
		float right = current.getRight();
		// Example: the current tab spans 0 to 100, the next 100 to 250, and the offset is 0.5.
		// That gives left 50 and right 175, so the indicator also grows toward the next tab's
		// width. On the last tab there is no next tab, and the indicator stays on it.
		if (mCurrentPositionOffset > 0 && mCurrentPosition < count - 1) {
			View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
			left += mCurrentPositionOffset * (next.getLeft() - left);
			right += mCurrentPositionOffset * (next.getRight() - right);
		}
		mPaint.setColor(mIndicatorColor);
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);

		mPaint.setColor(mDividerColor);
		// Draws count - 1 dividers, one at each tab's right edge and none after the last tab,
		// inset by dividerPadding from the top and bottom.
		for (int i = 0; i < count - 1; i++) {
			int x = mTabsContainer.getChildAt(i).getRight();
			canvas.drawRect(x, mDividerPadding, x + mDividerWidth, height - mDividerPadding, mPaint);
		}
	}
}
