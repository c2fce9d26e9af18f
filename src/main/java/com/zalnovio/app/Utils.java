package com.zalnovio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.blog.data.IBlogPageData;

/**
 * General helpers shared by the whole application.
 */
public class Utils {

	private static String sApplicationVersion;

	public static void setApplicationVersion(String version) {
		sApplicationVersion = version;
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
			// trim also counts control characters as whitespace.
			return s == null || s.trim().length() == 0;
		}
	}

	public static class UI {

		/**
		 * Converts dp to pixels with the system display metrics, so it works without a Context
		 * (HeaderFragment calls it from a static initialiser).
		 */
		public static int convertDpToPx(float dp) {
			// For example, 10 dp at density 1.5 gives 15 px, rounded rather than truncated.
			return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
		}

		/**
		 * @param res The resources (unused)
		 * @param html The body to wrap
		 * @param rtl Whether the body reads right to left
		 * @param textColor The CSS colour of the text, or null for the WebView's default
		 * @param linkColor The CSS colour of links, or null for the WebView's default
		 * @return A UTF-8 HTML document holding html, in the direction of rtl, in the app's font
		 * (the assets' DroidSansHebrew.ttf), its images no wider than the view
		 */
		public static String wrapHTMLWithStyle(Resources res, String html, boolean rtl, String textColor, String linkColor) {
			String dir = rtl ? "rtl" : "ltr";
			StringBuilder style = new StringBuilder()
					.append("@font-face{font-family:'DroidSansHebrew.ttf';src:url('file:///android_asset/DroidSansHebrew.ttf')}")
					.append("body{margin:0;direction:").append(dir).append(";text-align:").append(rtl ? "right" : "left")
					.append(";font-family:'DroidSansHebrew.ttf',sans-serif;word-wrap:break-word}")
					.append("img{max-width:100%;height:auto}");
			if (textColor != null) {
				style.append("body{color:").append(textColor).append('}');
			}
			if (linkColor != null) {
				style.append("a{color:").append(linkColor).append('}');
			}
			// html goes in as markup, unescaped; null gives an empty body.
			return "<!DOCTYPE html><html dir=\"" + dir + "\"><head><meta charset=\"UTF-8\">"
					+ "<meta name=\"viewport\" content=\"width=device-width\"><style>" + style + "</style></head><body>"
					+ (html == null ? "" : html) + "</body></html>";
		}

		/**
		 * Shows a details view's "show on map" button (button_show_on_map) when there is a geo; it
		 * opens the map screen with that one point, titled title.
		 */
		public static void addShowOnMap(final IBlogPageData.IGeo geo, final ConduitFragAct activity, AQuery aq, final String title) {
			if (geo == null) {
				// Without a geo the whole button container is hidden, so a reused view loses an
				// earlier button.
				aq.id(R.id.show_on_map_button_container).gone();
				return;
			}
			aq.id(R.id.show_on_map_button_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextShowOnMap", null));
			aq.id(R.id.show_on_map_button_container).visible().clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showMap(new double[] { geo.getLat() }, new double[] { geo.getLng() }, new String[] { title },
							new String[] { geo.getAddress() });
				}
			});
		}

		/**
		 * Shows a details view's share button (button_share, in the view stub share_button_view_stub
		 * or included as share_button_container) that opens the share chooser for info; without info
		 * there is no button.
		 */
		public static void addShareButton(final SocialInfo info, AQuery aq, final Activity activity) {
			if (info == null) {
				// The container is hidden, and no stub is inflated.
				aq.id(R.id.share_button_container).gone();
				return;
			}
			View stub = aq.id(R.id.share_button_view_stub).getView();
			// After the first inflate the stub is no longer in the view, so a second call inflates
			// nothing. A layout that includes share_button_container directly has no stub.
			if (stub instanceof ViewStub) {
				((ViewStub) stub).inflate();
			}
			aq.id(R.id.share_button_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", null));
			aq.id(R.id.share_button_container).visible().clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openShareIntent(info, null, activity);
				}
			});
		}

		/**
		 * Loads the image at url into imageView, its corners rounded by cornerRadius dp.
		 */
		public static void setImage(ImageView imageView, String url, int cornerRadius) {
			// Cached in memory. The radius is turned into pixels; for example, 8 dp at density 2
			// gives 16 px.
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
			// text/plain: every app that accepts plain text is offered.
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, info.getEmailSubject());
			String text = info.getEmailBody();
			// The body comes first, then the link on its own line. With a blank body, the link is
			// sent alone.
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
			// A mutable ARGB_8888 copy, because a Canvas needs one; the input bitmap is left
			// untouched.
			Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(result);
			float cx = result.getWidth() / 2f;
			float cy = result.getHeight() / 2f;
			// A fifth of the shorter side: a 400x300 thumbnail gets a 60 px circle radius.
			float r = Math.min(result.getWidth(), result.getHeight()) / 5f;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Translucent black behind the white triangle.
			paint.setColor(0x99000000);
			canvas.drawCircle(cx, cy, r, paint);
			Path triangle = new Path();
			// The triangle points right. It spans from 0.4r left to 0.6r right of the centre, and
			// r in height.
			triangle.moveTo(cx - r * 0.4f, cy - r * 0.5f);
			triangle.lineTo(cx + r * 0.6f, cy);
			triangle.lineTo(cx - r * 0.4f, cy + r * 0.5f);
			triangle.close();
			paint.setColor(Color.WHITE);
			canvas.drawPath(triangle, paint);
			return result;
		}

		/**
		 * @param activity The activity whose display is measured when metrics is null
		 * @param outSize A point to fill, or null for a new one
		 * @param metrics The display metrics to read, or null for the activity's display
		 * @return The screen width (x) and height (y) in pixels
		 */
		public static Point getScreenDimensions(Activity activity, Point outSize, DisplayMetrics metrics) {
			DisplayMetrics dm = metrics;
			if (dm == null) {
				dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			}
			// outSize is filled and returned, so callers can reuse one Point.
			Point size = (outSize != null) ? outSize : new Point();
			size.set(dm.widthPixels, dm.heightPixels);
			return size;
		}

		/**
		 * Pages opened from a list or grid navigation page slide in from the reading side (and back
		 * out on Back); the other navigation types switch pages with a fade.
		 */
		public static void setTransactionAnimByNav(FragmentTransaction transaction) {
			int navType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
			if (navType == INavigationProvider.NAV_LIST || navType == INavigationProvider.NAV_GRID) {
				if (Injector.getInstance().inject(IAppData.class).isRtl()) {
					// The RTL set is the LTR set mirrored, each left animation swapped for its
					// right one.
					transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
				} else {
					transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				}
			} else {
				// Only enter and exit are set, so popping the back stack runs no animation here.
				transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
			}
		}

		/**
		 * @return The bitmap scaled to the width dimen, or down to the max height dimen where it
		 *         would be taller (keeping its proportions), with a play mark for a video; null for null
		 */
		public static Bitmap getBitmap(Resources resources, Bitmap bitmap, int widthDimenId, int maxHeightDimenId, boolean hasVideo) {
			if (bitmap == null) {
				return null;
			}
			// The smaller scale fits both limits and can also enlarge. An 800x600 bitmap into 400
			// wide and 250 high scales by 0.4167 to 333x250.
			float scale = Math.min((float) resources.getDimensionPixelSize(widthDimenId) / bitmap.getWidth(),
					(float) resources.getDimensionPixelSize(maxHeightDimenId) / bitmap.getHeight());
			// At least 1 px each way, because createScaledBitmap rejects zero sizes.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			return hasVideo ? drawPlayOnBitmap(scaled) : scaled;
		}
	}

	public static class Navigation {

		/**
		 * Shows the image at startIndex full screen with its title and date, and a share action that
		 * shares the image's link with its share texts; Back closes it.
		 */
		public static void showGallery(final Activity activity, int startIndex, String[] imageUrls, String[] titles, String[] dates,
				String[] shareTitles, String[] shareEmailSubjects, String[] shareFbDescs) {
			// startIndex must be a valid index of every array. Only that one image is shown.
			Dialog gallery = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			gallery.setContentView(R.layout.photo_gallery);
			final SocialInfo info = new SocialInfo();
			// The shared link is the image's own URL.
			info.setUrl(imageUrls[startIndex]);
			info.setTitle(shareTitles[startIndex]);
			info.setEmailSubject(shareEmailSubjects[startIndex]);
			info.setFbDesc(shareFbDescs[startIndex]);
			AQuery aq = new AQuery(activity, gallery.getWindow().getDecorView());
			aq.id(R.id.image).image(imageUrls[startIndex]);
			aq.id(R.id.photo_title).text(titles[startIndex]);
			aq.id(R.id.photo_date).text(dates[startIndex]);
			aq.id(R.id.photo_gallery_share_button).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", null))
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UI.openShareIntent(info, null, activity);
						}
					});
			gallery.show();
		}

		/**
		 * Opens url in the app's own browser (InternalBrowserActivity).
		 * @param keepLinksInside true to follow the page's links there too, false to hand them to
		 * the system's browser
		 */
		public static void openInternalBrowser(Context context, String url, boolean keepLinksInside) {
			Intent intent = new Intent(context, InternalBrowserActivity.class);
			intent.putExtra(InternalBrowserActivity.EXTRA_URL, url);
			intent.putExtra(InternalBrowserActivity.EXTRA_KEEP_LINKS_INSIDE, keepLinksInside);
			context.startActivity(intent);
		}
	}

	public static class Images {

		/**
		 * @param width The new width, or -1 to keep the aspect ratio from the height
		 * @param height The new height, or -1 to keep the aspect ratio from the width
		 * @param filter Whether the scaling is filtered (smoother)
		 */
		public static Bitmap scaleImage(Bitmap src, int width, int height, boolean filter) {
			if (width < 0) {
				// For example, a 200x100 source with height 50 gets width 100. Both below zero
				// gives 1x1.
				width = Math.round((float) src.getWidth() * height / src.getHeight());
			} else if (height < 0) {
				height = Math.round((float) src.getHeight() * width / src.getWidth());
			}
			return Bitmap.createScaledBitmap(src, Math.max(1, width), Math.max(1, height), filter);
		}
	}

	public static class DateTime {

		/**
		 * @param seconds A time in seconds since the epoch
		 * @return How long ago that was, in the largest whole unit
		 */
		public static String toTimeAgo(long seconds) {
			// A time in the future counts as now.
			long diff = Math.max(0, System.currentTimeMillis() / 1000 - seconds);
			if (diff < 60) {
				return "just now";
			}
			// Months count as 30 days and years as 365. For example, 90000 s is "1 day ago" and 40
			// days is "1 month ago".
			long[] sizes = {60L * 60 * 24 * 365, 60L * 60 * 24 * 30, 60L * 60 * 24 * 7, 60L * 60 * 24, 60L * 60, 60};
			String[] names = {"year", "month", "week", "day", "hour", "minute"};
			for (int i = 0; i < sizes.length; i++) {
				long n = diff / sizes[i];
				if (n > 0) {
					// n is whole, so 119 s gives "1 minute ago".
					return n + " " + names[i] + (n > 1 ? "s" : "") + " ago";
				}
			}
			return "just now";
		}
	}
}
