package com.zalnovio.app;

import android.content.res.Resources;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * General helpers shared by the whole application.
 */
public class Utils {

	private static String sApplicationVersion;

	public static void setApplicationVersion(String version) {
		sApplicationVersion = version;
	}

	public static String getApplicationVersion() {
		return sApplicationVersion;
	}

	public static class Log {

		public static void e(String tag, String msg) {
			android.util.Log.e(tag, msg);
		}

		public static void e(String tag, String msg, Throwable t) {
			android.util.Log.e(tag, msg, t);
		}

		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}

		public static void w(String tag, String msg, Throwable t) {
			android.util.Log.w(tag, msg, t);
		}
	}

	public static class Strings {

		/**
		 * @return true for null, empty or whitespace-only text
		 */
		public static boolean isBlankString(String s) {
			return s == null || s.trim().length() == 0;
		}
	}

	public static class UI {

		/**
		 * Converts dp to pixels with the system display metrics, so it works without a Context
		 * (HeaderFragment calls it from a static initialiser).
		 */
		public static int convertDpToPx(float dp) {
			return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
		}

		/**
		 * Loads the image at url into imageView, its corners rounded by cornerRadius dp.
		 */
		public static void setImage(ImageView imageView, String url, int cornerRadius) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory()
					.displayer(new RoundedBitmapDisplayer(convertDpToPx(cornerRadius))).build();
			ImageLoader.getInstance().displayImage(url, imageView, options);
		}
	}

	public static class DateTime {

		/**
		 * @param seconds A time in seconds since the epoch
		 * @return How long ago that was, in the largest whole unit
		 */
		public static String toTimeAgo(long seconds) {
			long diff = Math.max(0, System.currentTimeMillis() / 1000 - seconds);
			if (diff < 60) {
				return "just now";
			}
			long[] sizes = {60L * 60 * 24 * 365, 60L * 60 * 24 * 30, 60L * 60 * 24 * 7, 60L * 60 * 24, 60L * 60, 60};
			String[] names = {"year", "month", "week", "day", "hour", "minute"};
			for (int i = 0; i < sizes.length; i++) {
				long n = diff / sizes[i];
				if (n > 0) {
					return n + " " + names[i] + (n > 1 ? "s" : "") + " ago";
				}
			}
			return "just now";
		}
	}
}
