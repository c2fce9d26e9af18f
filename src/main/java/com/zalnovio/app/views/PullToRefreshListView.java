package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.zalnovio.app.pages.generic.IPullToRefreshView;

/**
 * ListView that reports a downward pull made while its first row is fully shown: the finger's travel
 * in dp at half rate (DRAG_RATE), so a value of 50, a full pull, takes 100dp; and -1 when the finger
 * lifts, the gesture is cancelled or the pull goes back above where it started. The list itself
 * scrolls as usual.
 */
public class PullToRefreshListView extends ListView implements IPullToRefreshView {
	private static final float DRAG_RATE = 0.5f;
	private static final int RELEASED = -1;

	private PullToRefreshListener mPullToRefreshListener;
	// finger position at which the pull started, or NaN while the list is not at its top
	private float mPullStartY = Float.NaN;
	private boolean mPulling;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPullToRefreshListener(PullToRefreshListener listener) {
		mPullToRefreshListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mPullToRefreshListener != null) {
			// Tracked here rather than in onTouchEvent so that every event is seen, even one a row
			// consumes, and before the list scrolls.
			trackPull(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	private void trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (!isAtTop()) {
				// Leaving the top drops the start point, so the pull restarts from wherever the
				// finger is when the top is reached again.
				mPullStartY = Float.NaN;
				endPull();
			} else if (Float.isNaN(mPullStartY)) {
				// the list has just reached its top (or the finger just came down on it)
				mPullStartY = ev.getY();
			} else {
				// Pixels are turned into dp. For example, 120px at density 2 is 60dp, which is
				// reported as 30.
				float dp = (ev.getY() - mPullStartY) / getResources().getDisplayMetrics().density;
				int value = (int) (dp * DRAG_RATE);
				// Travel that truncates to 0, under 2dp, or that goes back above the start ends
				// the pull, so only values of 1 and up are reported.
				if (value > 0) {
					mPulling = true;
					mPullToRefreshListener.trackRefresh(value);
				} else {
					endPull();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullStartY = Float.NaN;
			endPull();
			break;
		}
	}

	private void endPull() {
		if (mPulling) {
			mPulling = false;
			// Sent once per pull: clearing mPulling makes any further ends silent.
			mPullToRefreshListener.trackRefresh(RELEASED);
		}
	}

	private boolean isAtTop() {
		// An empty list counts as at its top. Otherwise the first row must be shown from its top
		// edge, inside the list's padding.
		return getChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop());
	}
}
