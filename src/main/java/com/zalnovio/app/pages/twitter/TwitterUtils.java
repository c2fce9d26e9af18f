package com.zalnovio.app.pages.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links in tweets and the actions they lead to.
 */
public final class TwitterUtils {

	/**
	 * An http(s) URL (without the punctuation that ends a sentence), an @mention or a #hashtag,
	 * each not glued to a word before it.
	 */
	private static final Pattern LINK_PATTERN = Pattern.compile("(?<![\\w@#])(https?://\\S+?(?=[.,;:!?)]*(\\s|$))|@\\w+|#\\w+)");

	private static final String FOLLOW_URL = "https://twitter.com/intent/follow?screen_name=";

	/**
	 * Runs the link under a touch on a tweet's text; a touch that misses every link is not
	 * consumed, so it goes on to the views around the text (e.g. a list row stays tappable).
	 */
	private static final View.OnTouchListener LINK_TOUCH_LISTENER = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView textView = (TextView) v;
			Layout layout = textView.getLayout();
			if (layout == null || !(textView.getText() instanceof Spanned)) {
				return false;
			}
			// Moves the touch into text coordinates: padding is subtracted and scroll is added,
			// since the layout measures from the text's own origin.
			int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
			int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			ClickableSpan[] links = ((Spanned) textView.getText()).getSpans(offset, offset, ClickableSpan.class);
			if (links.length == 0) {
				return false;
			}
			// Down and move on a link are consumed too, so the up of the same gesture reaches this
			// listener. Only the up runs the link.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				links[0].onClick(textView);
			}
			return true;
		}
	};

	private TwitterUtils() {
	}

	/**
	 * What a tapped link in a tweet does, for one screen of one page.
	 */
	public static class TwitterLinkedText {

		private FragmentActivity mActivity;
		private ITwitterController mController;

		public TwitterLinkedText(FragmentActivity activity, ITwitterController controller) {
			mActivity = activity;
			mController = controller;
		}

		public void onLinkPressed(String link) {
			TwitterUtils.onLinkPressed(mActivity, mController, link);
		}
	}

	/**
	 * Shows text in textView with its URLs, mentions and hashtags tappable, each tap going to
	 * linkedText. The container around the text is hidden when there is no text.
	 */
	public static void setTextLinks(TextView textView, String text, final TwitterLinkedText linkedText, View container) {
		if (container != null) {
			container.setVisibility(Utils.Strings.isBlankString(text) ? View.GONE : View.VISIBLE);
		}
		// Null text shows as empty, with no links.
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		Matcher matcher = LINK_PATTERN.matcher(spannable);
		while (matcher.find()) {
			// The lookbehind takes no characters, so the span covers only the link itself.
			final String link = matcher.group(1);
			spannable.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					linkedText.onLinkPressed(link);
				}
			}, matcher.start(1), matcher.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannable);
		// The listener holds no state of its own, so the one shared instance serves every text
		// view.
		textView.setOnTouchListener(LINK_TOUCH_LISTENER);
	}

	/**
	 * A mention ("@name") opens that account's tweets and a hashtag ("#tag") its search, both
	 * through the controller's openNextFeed; any other link opens in the browser.
	 */
	public static void onLinkPressed(FragmentActivity activity, ITwitterController controller, String link) {
		if (link.startsWith("@")) {
			// The "@" is dropped because feeds take the bare account name. A hashtag keeps its "#"
			// as part of the query.
			controller.openNextFeed(activity, ITwitterPageData.FEED_TYPE_USER, link.substring(1));
		} else if (link.startsWith("#")) {
			controller.openNextFeed(activity, ITwitterPageData.FEED_TYPE_QUERY, link);
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	}

	/**
	 * Opens Twitter's page for following the account accountName.
	 */
	public static void onFollowPressed(Context context, String accountName) {
		// Encoding keeps a name with special characters inside the screen_name parameter.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FOLLOW_URL + Uri.encode(accountName))));
	}
}
