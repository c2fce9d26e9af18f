/*
 * A WebView that passes every size change on to at most one registered listener once its own
 * handling of the change is done.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SizeChangedListenerWebView extends WebView {
	public interface OnSizeChangedListener {
		/**
		 * The first two values are the new width and height and the last two are the previous
		 * ones, in pixels.
		 */
		void onSizeChanged(int w, int h, int ow, int oh);
	}

	/**
	 * Only one listener is held at a time, and null means none.
	 */
	private OnSizeChangedListener mOnSizeChangedListener;

	public SizeChangedListenerWebView(Context context) {
		super(context);
	}

	public SizeChangedListenerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeChangedListenerWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SizeChangedListenerWebView(Context context, AttributeSet attrs,
			int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// The base WebView handles the resize before the listener is called.
		super.onSizeChanged(w, h, ow, oh);
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged(w, h, ow, oh);
		}
	}

	/**
	 * A new listener replaces the current one, and passing null stops the callbacks.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}
}
