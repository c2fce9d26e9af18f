// Stands in for TwoWayGridView of the two-way grid library that no registry serves: written from the
// app's callers, a grid that scrolls either way. Scrolling vertically it lays its adapter's views out in
// numColumns columns, horizontally in numRows rows; the direction is set apart for portrait and
// landscape. Only the lines on screen hold views, reused by view type as lines come and go.
package com.zalnovio.app.views.TwoWayGridView;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.zalnovio.app.R;

import java.util.ArrayList;

public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {
	public static final int SCROLL_VERTICAL = 0;
	public static final int SCROLL_HORIZONTAL = 1;

	private ListAdapter mAdapter;
	private int mNumColumns;
	private int mNumRows;
	private int mScrollDirectionPortrait;
	private int mScrollDirectionLandscape;
	private final int mHorizontalSpacing;
	private final int mVerticalSpacing;
	// fixed cell size along the scroll axis, or 0 for the cell's own
	private final int mColumnWidth;
	private final int mRowHeight;

	// the first position of the first line shown, and that line's start along the scroll axis
	private int mFirstPosition;
	private int mFirstLineStart;
	private int mPendingSelection = -1;
	private boolean mDataChanged;
	private SparseArray<View> mActiveViews = new SparseArray<View>();
	private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();

	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mDownMotion;
	private float mLastMotion;
	private boolean mDragging;
	private View mTouchedChild;
	private int mLastFling;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			updateEmptyStatus();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int pos = isHorizontal() ? mScroller.getCurrX() : mScroller.getCurrY();
				boolean held = trackMotion(pos - mLastFling);
				mLastFling = pos;
				if (held) {
					mScroller.forceFinished(true);
				} else {
					postOnAnimation(this);
				}
			}
		}
	};

	// a cell's layout params keep the view type it was made for, to reuse it for that type only
	private static class CellParams extends LayoutParams {
		int viewType;

		CellParams(LayoutParams source) {
			super(source);
		}
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayGridView);
		mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_horizontalSpacing, 0);
		mVerticalSpacing = a.getDimensionPixelSize(R.styleable.TwoWayGridView_verticalSpacing, 0);
		mColumnWidth = a.getDimensionPixelSize(R.styleable.TwoWayGridView_columnWidth, 0);
		mRowHeight = a.getDimensionPixelSize(R.styleable.TwoWayGridView_rowHeight, 0);
		mNumColumns = Math.max(1, a.getInt(R.styleable.TwoWayGridView_numColumns, 1));
		mNumRows = Math.max(1, a.getInt(R.styleable.TwoWayGridView_numRows, 1));
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayAbsListView);
		mScrollDirectionPortrait = a.getInt(R.styleable.TwoWayAbsListView_scrollDirectionPortrait, SCROLL_VERTICAL);
		mScrollDirectionLandscape = a.getInt(R.styleable.TwoWayAbsListView_scrollDirectionLandscape, SCROLL_VERTICAL);
		a.recycle();

		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mScroller = new OverScroller(context);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		removeAllViewsInLayout();
		mActiveViews.clear();
		mScrapViews.clear();
		mFirstPosition = 0;
		mFirstLineStart = 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mDataChanged = true;
		updateEmptyStatus();
		requestLayout();
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = Math.max(1, numColumns);
		requestLayout();
	}

	public void setNumRows(int numRows) {
		mNumRows = Math.max(1, numRows);
		requestLayout();
	}

	/**
	 * SCROLL_VERTICAL or SCROLL_HORIZONTAL, while the screen is in portrait.
	 */
	public void setScrollDirectionPortrait(int direction) {
		mScrollDirectionPortrait = direction;
		mFirstLineStart = 0;
		requestLayout();
	}

	/**
	 * SCROLL_VERTICAL or SCROLL_HORIZONTAL, while the screen is in landscape.
	 */
	public void setScrollDirectionLandscape(int direction) {
		mScrollDirectionLandscape = direction;
		mFirstLineStart = 0;
		requestLayout();
	}

	/**
	 * Scrolls so that the line holding position comes first (or as far as the grid's end allows).
	 */
	public void setSelection(int position) {
		mPendingSelection = position;
		requestLayout();
	}

	private boolean isHorizontal() {
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return (landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait) == SCROLL_HORIZONTAL;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mFirstLineStart = 0;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	/**
	 * Lays out the lines that show from mFirstPosition and mFirstLineStart on, first moving the grid
	 * back inside its content where it went past the start or the end; returns true when it had to.
	 */
	private boolean layoutChildren() {
		SparseArray<View> old = mActiveViews;
		mActiveViews = new SparseArray<View>();
		if (mDataChanged) {
			mDataChanged = false;
			scrapAll(old);
		}
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		boolean held = false;
		if (count == 0) {
			mFirstPosition = 0;
			mFirstLineStart = 0;
		} else {
			boolean horizontal = isHorizontal();
			int lanes = horizontal ? mNumRows : mNumColumns;
			int lines = (count + lanes - 1) / lanes;
			int spacing = horizontal ? mHorizontalSpacing : mVerticalSpacing;
			int end = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
					: getHeight() - getPaddingTop() - getPaddingBottom();
			SparseIntArray sizes = new SparseIntArray();

			int first = Math.min(mFirstPosition, count - 1) / lanes;
			int start = mFirstLineStart;
			if (mPendingSelection >= 0) {
				first = Math.min(mPendingSelection, count - 1) / lanes;
				start = 0;
				mPendingSelection = -1;
			}
			for (int pass = 0; pass < 2; pass++) {
				// room before the first line takes in the lines before it
				while (start > 0 && first > 0) {
					first--;
					start -= lineSize(first, lanes, count, sizes, old) + spacing;
				}
				if (start > 0) {
					start = 0;
					held = true;
				}
				if (pass == 1) {
					break;
				}
				// room after the last line moves the lines toward the end
				int line = first;
				int pos = start;
				while (line < lines && pos < end) {
					pos += lineSize(line++, lanes, count, sizes, old) + spacing;
				}
				int gap = end - (pos - spacing);
				if (line == lines && gap > 0 && (first > 0 || start < 0)) {
					start += gap;
					held = true;
				}
			}

			// lines gone past the start are left out; the rest are placed until the end is reached
			while (first < lines - 1 && start + lineSize(first, lanes, count, sizes, old) + spacing <= 0) {
				start += sizes.get(first) + spacing;
				first++;
			}
			mFirstPosition = first * lanes;
			mFirstLineStart = start;
			SparseArray<View> laidOut = new SparseArray<View>();
			for (int line = first, pos = start; line < lines && pos < end; line++) {
				int size = lineSize(line, lanes, count, sizes, old);
				placeLine(line, lanes, count, pos, horizontal, laidOut);
				pos += size + spacing;
			}
			// views taken for lines that are not shown go back with the old ones
			for (int i = 0; i < mActiveViews.size(); i++) {
				if (laidOut.indexOfKey(mActiveViews.keyAt(i)) < 0) {
					old.put(mActiveViews.keyAt(i), mActiveViews.valueAt(i));
				}
			}
			mActiveViews = laidOut;
		}
		scrapAll(old);
		invalidate();
		return held;
	}

	// the size along the scroll axis of a line, its views taken and measured the first time
	private int lineSize(int line, int lanes, int count, SparseIntArray sizes, SparseArray<View> old) {
		int index = sizes.indexOfKey(line);
		if (index >= 0) {
			return sizes.valueAt(index);
		}
		boolean horizontal = isHorizontal();
		int spacing = horizontal ? mVerticalSpacing : mHorizontalSpacing;
		int across = horizontal ? getHeight() - getPaddingTop() - getPaddingBottom()
				: getWidth() - getPaddingLeft() - getPaddingRight();
		int cellSpec = MeasureSpec.makeMeasureSpec(Math.max(0, (across - (lanes - 1) * spacing) / lanes), MeasureSpec.EXACTLY);
		int size = 0;
		for (int position = line * lanes; position < Math.min(count, (line + 1) * lanes); position++) {
			View child = obtainView(position, old);
			LayoutParams lp = child.getLayoutParams();
			int fixed = horizontal ? (mColumnWidth > 0 ? mColumnWidth : lp.width) : (mRowHeight > 0 ? mRowHeight : lp.height);
			int alongSpec = fixed > 0 ? MeasureSpec.makeMeasureSpec(fixed, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			if (horizontal) {
				child.measure(alongSpec, cellSpec);
				size = Math.max(size, child.getMeasuredWidth());
			} else {
				child.measure(cellSpec, alongSpec);
				size = Math.max(size, child.getMeasuredHeight());
			}
		}
		sizes.put(line, size);
		return size;
	}

	// the view shown at position: the one already there, else the adapter's, given a scrapped view of its type
	private View obtainView(int position, SparseArray<View> old) {
		View child = old.get(position);
		if (child != null) {
			old.remove(position);
		} else {
			int type = mAdapter.getItemViewType(position);
			ArrayList<View> scrap = mScrapViews.get(type);
			View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
			child = mAdapter.getView(position, convertView, this);
			if (convertView != null && convertView != child) {
				scrap.add(convertView);
			}
			LayoutParams source = child.getLayoutParams();
			CellParams lp = new CellParams(source != null ? source : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			lp.viewType = type;
			addViewInLayout(child, -1, lp, true);
		}
		mActiveViews.put(position, child);
		return child;
	}

	private void placeLine(int line, int lanes, int count, int pos, boolean horizontal, SparseArray<View> laidOut) {
		int across = horizontal ? getPaddingTop() : getPaddingLeft();
		for (int position = line * lanes; position < Math.min(count, (line + 1) * lanes); position++) {
			View child = mActiveViews.get(position);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (horizontal) {
				int left = getPaddingLeft() + pos;
				child.layout(left, across, left + w, across + h);
				across += h + mVerticalSpacing;
			} else {
				int top = getPaddingTop() + pos;
				child.layout(across, top, across + w, top + h);
				across += w + mHorizontalSpacing;
			}
			laidOut.put(position, child);
		}
	}

	private void scrapAll(SparseArray<View> views) {
		for (int i = 0; i < views.size(); i++) {
			View child = views.valueAt(i);
			removeViewInLayout(child);
			int type = ((CellParams) child.getLayoutParams()).viewType;
			if (type >= 0) {
				ArrayList<View> scrap = mScrapViews.get(type);
				if (scrap == null) {
					scrap = new ArrayList<View>();
					mScrapViews.put(type, scrap);
				}
				scrap.add(child);
			}
		}
		views.clear();
	}

	// moves the content by delta pixels toward the start; returns true when it was held at an end
	private boolean trackMotion(int delta) {
		mFirstLineStart -= delta;
		return layoutChildren();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float motion = isHorizontal() ? ev.getX() : ev.getY();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mScroller.forceFinished(true);
			mDownMotion = motion;
			mLastMotion = motion;
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging
				&& Math.abs(motion - mDownMotion) > mTouchSlop) {
			startDragging(motion);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		boolean horizontal = isHorizontal();
		float motion = horizontal ? ev.getX() : ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownMotion = motion;
			mLastMotion = motion;
			mDragging = false;
			mTouchedChild = childAt((int) ev.getX(), (int) ev.getY());
			if (mTouchedChild != null) {
				mTouchedChild.setPressed(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(motion - mDownMotion) > mTouchSlop) {
				startDragging(motion);
				releaseTouchedChild();
			}
			int delta = (int) (mLastMotion - motion);
			if (mDragging && delta != 0) {
				trackMotion(delta);
				mLastMotion -= delta;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) (horizontal ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity());
				if (Math.abs(velocity) > mMinFlingVelocity) {
					mLastFling = 0;
					mScroller.fling(0, 0, horizontal ? -velocity : 0, horizontal ? 0 : -velocity,
							-Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
					postOnAnimation(mFlingRunnable);
				}
			} else if (mTouchedChild != null) {
				int index = mActiveViews.indexOfValue(mTouchedChild);
				int position = index < 0 ? -1 : mActiveViews.keyAt(index);
				if (position >= 0 && mAdapter.isEnabled(position)) {
					performItemClick(mTouchedChild, position, mAdapter.getItemId(position));
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			releaseTouchedChild();
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}

	// a drag along the scroll axis is the grid's: a scrolling parent (a list of grids, a pager) stays out of it
	private void startDragging(float motion) {
		mDragging = true;
		mLastMotion = motion;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

		private View childAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	private void releaseTouchedChild() {
		if (mTouchedChild != null) {
			mTouchedChild.setPressed(false);
			mTouchedChild = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mFlingRunnable);
		mScroller.forceFinished(true);
	}
}
