package com.zalnovio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalnovio.app.data.SocialInfo;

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

		/**
		 * Offers the item's share texts (subject, then body and link) to the apps that send text, in a
		 * chooser titled title, or the item's dialog title when title is null.
		 */
		public static void openShareIntent(SocialInfo info, String title, Activity activity) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, info.getEmailSubject());
			String text = info.getEmailBody();
			if (Strings.isBlankString(text)) {
				text = info.getUrl();
			} else if (!Strings.isBlankString(info.getUrl())) {
				text = text + "\n" + info.getUrl();
			}
			share.putExtra(Intent.EXTRA_TEXT, text);
			activity.startActivity(Intent.createChooser(share, title != null ? title : info.getDialogTitle()));
		}

		/**
		 * @return A copy of the video thumbnail with a play mark in its middle, or null for null
		 */
		public static Bitmap drawPlayOnBitmap(Bitmap bitmap) {
			if (bitmap == null) {
				return null;
			}
			Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(result);
			float cx = result.getWidth() / 2f;
			float cy = result.getHeight() / 2f;
			float r = Math.min(result.getWidth(), result.getHeight()) / 5f;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0x99000000);
			canvas.drawCircle(cx, cy, r, paint);
			Path triangle = new Path();
			triangle.moveTo(cx - r * 0.4f, cy - r * 0.5f);
			triangle.lineTo(cx + r * 0.6f, cy);
			triangle.lineTo(cx - r * 0.4f, cy + r * 0.5f);
			triangle.close();
			paint.setColor(Color.WHITE);
			canvas.drawPath(triangle, paint);
			return result;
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
