package com.zalnovio.app.pages.blog.data;

import android.text.Html;
import android.text.TextUtils;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one blog feed per entry of the "items" array under "meta"; getFeeds is empty without them.
 */
public class BlogPageDataImpl extends FeedsPageDataImpl<IBlogPageData.IBlogFeedData> implements IBlogPageData {

	public BlogPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	@Override
	protected IBlogFeedData createFeedData(JSONObject feedJson) {
		// Called from the FeedsPageDataImpl constructor once per meta.items entry. A non-object
		// entry passes null and yields an empty feed.
		return new BlogFeedDataImpl(feedJson);
	}

	private static class GeoImpl implements IGeo {

		private double mLat;
		private double mLng;
		private String mAddress;

		private GeoImpl(double lat, double lng, String address) {
			mLat = lat;
			mLng = lng;
			mAddress = address;
		}

		@Override
		public double getLat() {
			return mLat;
		}

		@Override
		public double getLng() {
			return mLng;
		}

		@Override
		public String getAddress() {
			return mAddress;
		}
	}

	private static class BlogFeedItemDataImpl implements IBlogFeedItemData {

		/**
		 * A src or href value that has no scheme (and is no in-page anchor), so a WebView without a
		 * base URL could not follow it.
		 */
		private static final Pattern RELATIVE_LINK = Pattern.compile("\\b(src|href)=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:|#)([^\"]*)\"");

		private String mTitle;
		private String mDescription;
		private long mDateTime;
		private String mImageUrl;
		private String mHtml;
		private String mLink;
		private IGeo mGeo;
		private SocialInfo mShareInfo;

		public BlogFeedItemDataImpl(JSONObject postData) {
			mTitle = getStringValueNotNull(postData, "title", EMPTY_STRING);
			// Null when the post has no link; the body's links then stay relative.
			mLink = getStringValueNotNull(postData, "link", null);
			// 0 when the post has no time.
			mDateTime = postData.optLong("time", 0);
			mImageUrl = getStringValueNotNull(postData, "imageUrl", EMPTY_STRING);
			String content = getStringValueNotNull(postData, "content", null);
			// Each text stands in for the other when missing: the summary is the body's plain text,
			// the body is the escaped summary.
			mDescription = getStringValueNotNull(postData, "description",
					content == null ? EMPTY_STRING : Html.fromHtml(content).toString().trim());
			mHtml = absoluteLinks(content == null ? TextUtils.htmlEncode(mDescription) : content, mLink);

			JSONObject geo = postData.optJSONObject("geo");
			if (geo != null) {
				// optDouble gives NaN for a missing or non-numeric value.
				double lat = geo.optDouble("lat");
				double lng = geo.optDouble("lng");
				// Both coordinates or no location at all
				if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
					mGeo = new GeoImpl(lat, lng, getStringValueNotNull(geo, "address", EMPTY_STRING));
				}
			}

			mShareInfo = SocialInfo.build(postData.optJSONObject("socialInfo"));
		}

		/**
		 * Resolves the html's relative links against base; the html is unchanged without a usable base.
		 */
		private static String absoluteLinks(String html, String base) {
			URI baseUri;
			try {
				// A null or malformed link throws here, and the html is returned unchanged.
				baseUri = new URI(base);
			} catch (Exception e) {
				return html;
			}
			// A relative base cannot make links absolute.
			if (!baseUri.isAbsolute()) {
				return html;
			}
			// Only double-quoted src and href values match; single-quoted and unquoted ones stay
			// as they are. With a post link ending in /blog/post, src="img.png" becomes
			// .../blog/img.png.
			Matcher matcher = RELATIVE_LINK.matcher(html);
			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				String link = matcher.group(2);
				try {
					link = baseUri.resolve(link).toString();
				} catch (IllegalArgumentException e) {
					// not a URI; left as it is
				}
				// quoteReplacement keeps a $ or \ in the link from being read as a group
				// reference.
				matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + "=\"" + link + "\""));
			}
			matcher.appendTail(result);
			return result.toString();
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getDateTime() {
			return mDateTime;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getManipulatedHtml() {
			return mHtml;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public IGeo getGeo() {
			return mGeo;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}
	}

	/**
	 * One blog; posts are cached and fetched from the blog service a page at a time.
	 */
	public static class BlogFeedDataImpl extends PageFeedDataImpl<IBlogFeedItemData> implements IBlogFeedData {

		private static final String BLOG_SERVICE_NAME = "CMS_BLOG_GET";

		/**
		 * A feed with no entry gets an empty title, no URL and empty params.
		 */
		public BlogFeedDataImpl() {
			this(null);
		}

		public BlogFeedDataImpl(JSONObject blogInfo) {
			super(BLOG_SERVICE_NAME, blogInfo);
		}

		@Override
		protected void putFeedParams(JSONObject params) throws JSONException {
			params.put("deviceType", DeviceSettings.getDeviceType());
			// The nested params travel as a JSON string, not as an object.
			params.put("params", getFeedParams().toString());
		}

		@Override
		protected IBlogFeedItemData createFeedItem(JSONObject itemJson) {
			return new BlogFeedItemDataImpl(itemJson);
		}
	}
}
