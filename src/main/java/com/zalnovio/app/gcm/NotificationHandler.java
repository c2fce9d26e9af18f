package com.zalnovio.app.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.Utils;
import com.zalnovio.app.gcm.RichPushObj.InitialObj;
import com.zalnovio.app.gcm.RichPushObj.RichPushButton;

import java.util.HashMap;
import java.util.Random;

/**
 * Turns a received push into either a system notification or a request for an in-app dialog. When
 * setMainActivity has set no activity, handlePush posts simple pushes at once. For rich pushes it
 * fills a shared builder and hands off to getImagesForRichPush, which downloads the icon and then
 * the big picture through chained AQuery callbacks. The last callback reaches
 * continueToGenarateRichPushNotif, which adds the style and buttons, posts the notification and
 * stops the service. Because the builder, bitmap map and flags are fields of the singleton, they
 * belong to the rich push currently being built. When an activity is set, a broadcast asks it to
 * show the dialog instead.
 */
public class NotificationHandler {
	/**
	 * GCMIntentService stores a simple push's JSON under this key; NotificationDialogFragment
	 * reads it, and the key is removed when a dialog closes or a rich notification is posted.
	 */
	public static final String SimplePushObjKey = "simple_push_obj_key";
	public final static String RichPushObjectStrKey = "rich_push_obj_Key";
	public static final String IsSimplePush = "isSimplePush";
	/**
	 * Created by the first getInstance call.
	 */
	private static NotificationHandler instance = null;
	/**
	 * Null sends pushes to the notification shade; non-null sends them to the in-app dialog
	 * broadcast instead.
	 */
	private Activity mainActivity;

	/**
	 * Every notification here is posted with this id and no tag, so each new one replaces the one
	 * before it.
	 */
	public static final int NOTIF_ID = 0;
	public static final String KEY_NOTIFICATION_ACTIONS = "notificationActions";
	/**
	 * Intent action that marks the intents opening ConduitFragAct as carrying an action list under
	 * KEY_NOTIFICATION_ACTIONS.
	 */
	public static final String RichPushButtonActionsMainKey = "richPushButtonActionsMainKey";

	public static final String ACTION = "gotNotification";

	/**
	 * Maps an image URL to its downloaded bitmap; getImagesForRichPush replaces it with an empty
	 * map for each rich push.
	 */
	private static HashMap<String, Bitmap> mRichPushBitmapsHashMap = null;
	// AQuery holds a download's view only weakly and drops its callback once the view is collected:
	// the view of the picture being downloaded is kept here until its callback has run
	private ImageView mRichPushImageView;
	/**
	 * Built in handlePush and finished only after the image downloads call back, so it has to
	 * outlive the method call.
	 */
	NotificationCompat.Builder richNotificationBuilder;

	/**
	 * Set by the download callbacks; continueToGenarateRichPushNotif uses them to decide whether
	 * to take a bitmap from the map.
	 */
	boolean isRichPushleftImageDownLoaded = false;
	boolean isRichPushBigStyleImageDownLoaded = false;
	boolean isAllRichPushImagesDownLoaded = false;

	protected NotificationHandler() {
		// defeat instantiation.
	}

	public static NotificationHandler getInstance() {
		if (instance == null)
			instance = new NotificationHandler();
		return instance;
	}

	// Cancel existing notification with the same id
	public void removeNotificationFromNotificationCenter(Context context,
			String tag, int id) {
		// cancel(tag, id) removes only a notification posted with that same tag and id;
		// notifications posted here use a null tag and NOTIF_ID.
		NotificationManager notifMan = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMan.cancel(tag, id);
	}

	public void handlePush(Context context, Object pushObject) {
		if (mainActivity == null) {
			PackageManager pm = context.getPackageManager();
			String appName = (String) pm.getApplicationLabel(context
					.getApplicationInfo());

			// Looks up a drawable named icon in the app's package; getIdentifier gives 0 when
			// there is no such resource.
			int notificationIcon = context.getResources().getIdentifier(
					"drawable/" + "icon", null, context.getPackageName());

			// Exact class comparison, so a subclass matches neither branch and is dropped.
			if (pushObject.getClass() == SimplePushObj.class) {
				// Create a notification in the notification center on the
				// device with the notification object passed to the handler.
				NotificationManager notifMan = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				SimplePushObj simplePushObj = (SimplePushObj) pushObject;
				Intent notifIntent = new Intent(context, ConduitFragAct.class);
				// Request code 0 with FLAG_UPDATE_CURRENT makes each simple push reuse one
				// PendingIntent, updated in place.
				PendingIntent contentIntent = PendingIntent
						.getActivity(context, 0, notifIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notif = new NotificationCompat.Builder(context)
						.setSmallIcon(notificationIcon)
						.setContentTitle(appName)
						.setContentText(simplePushObj.getMessage())
						.setWhen(java.lang.System.currentTimeMillis())
						.setTicker(simplePushObj.getMessage())
						.setContentIntent(contentIntent).build();
				notif.defaults |= Notification.DEFAULT_SOUND; // Add sound to
																// the
																// notification
				notif.flags |= Notification.FLAG_AUTO_CANCEL; // Make the
																// notification
																// automatically
																// cancelled when
																// user clicks on
																// it
				notifMan.notify(NOTIF_ID, notif);
			} else if (pushObject.getClass() == RichPushObj.class) {
				RichPushObj.InitialObj initialObj = ((RichPushObj) pushObject)
						.getPushDataObj().getInitialObj();
				boolean hasLeftImage = false;
				boolean hasBigStyleImage = false;

				final Intent mainIntent = new Intent(context,
						ConduitFragAct.class);

				// A rich push with no initial part produces no notification.
				if (initialObj != null) {
					try {

						richNotificationBuilder = new NotificationCompat.Builder(
								context);
						richNotificationBuilder.setSmallIcon(notificationIcon);
						richNotificationBuilder.setContentTitle(initialObj
								.getTitle());
						richNotificationBuilder.setContentText(initialObj
								.getText());
						richNotificationBuilder
								.setWhen(java.lang.System.currentTimeMillis());
						richNotificationBuilder.setTicker(initialObj.getTitle());

						// Only a push with actions gets a tap target on the notification body;
						// without actions, tapping the body opens nothing.
						if (initialObj.getRichPushActions() != null
								&& initialObj.getRichPushActions().size() > 0) {
							mainIntent
									.setAction(RichPushButtonActionsMainKey);
							mainIntent
							.putExtra(
									NotificationHandler.KEY_NOTIFICATION_ACTIONS,
									initialObj.getRichPushActions());
							// A fresh random request code gives each rich push its own
							// PendingIntent, so it doesn't overwrite the extras of an earlier one.
							final PendingIntent contentIntent = PendingIntent
									.getActivity(context, new Random(System
											.currentTimeMillis()).nextInt(),
											mainIntent,
											PendingIntent.FLAG_UPDATE_CURRENT);
							richNotificationBuilder
									.setContentIntent(contentIntent);
						}

						if (initialObj.getImageUrl() != null
								&& initialObj.getImageUrl().length() > 0) {
							hasBigStyleImage = true;
						}
						if (initialObj.getIconUrl() != null
								&& initialObj.getIconUrl().length() > 0) {
							hasLeftImage = true;
						}

						// Both branches go through getImagesForRichPush; with false and false it
						// only resets the flags and map before building, so images from an earlier
						// push are not reused.
						if (hasBigStyleImage || hasLeftImage) {
							// Have 1 or 2 images to download
							getImagesForRichPush(context, initialObj,
									hasBigStyleImage, hasLeftImage);
						} else {
							// No Images to download Generate Rich Push
							// notification now, without the images of an earlier push
							getImagesForRichPush(context, initialObj, false,
									false);
						}
					} catch (Exception e) {
						Utils.Log.e("NotificationHandler",
								"Error while building Rich notification:", e);
					}
				}
			}
		} else {
			// Anything other than a SimplePushObj is reported as a rich push, so the dialog reads
			// RichPushObjectStrKey.
			displayNotificationFragmentDialog(context,
					pushObject.getClass() == SimplePushObj.class);
		}
	}

	private void continueToGenarateRichPushNotif(Context context,
			InitialObj initialObj) {
		// A failed icon download leaves the flag false, and the notification is posted without a
		// large icon.
		if (isRichPushleftImageDownLoaded) {
			richNotificationBuilder.setLargeIcon(mRichPushBitmapsHashMap
					.get(initialObj.getIconUrl()));
		}
		// A downloaded big picture takes precedence over long text; with both present, only the
		// picture style is set.
		if (isRichPushBigStyleImageDownLoaded) {
			richNotificationBuilder
					.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(mRichPushBitmapsHashMap
									.get(initialObj.getImageUrl())));
		} else if (initialObj.getLongText() != null
				&& initialObj.getLongText().length() > 0) {
			richNotificationBuilder
			.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(initialObj.getLongText()));
		}

		if (initialObj.getRichPushButtons() != null
				&& initialObj.getRichPushButtons().size() > 0) {
			PendingIntent contentIntent;

			// Unseeded: a seed of the time would repeat the body's request code within the same
			// millisecond, and the first button's intent would replace the body's
			final Random rand = new Random();
			// Each button becomes a notification action that opens ConduitFragAct; a button with
			// null actions still opens it, but with no action and no extra.
			for (final RichPushButton richPushButton : initialObj
					.getRichPushButtons()) {
				final Intent buttonIntent = new Intent(context,
						ConduitFragAct.class);
				if (richPushButton.getRichPushActions() != null) {
					buttonIntent
					.setAction(RichPushButtonActionsMainKey);
					buttonIntent
					.putParcelableArrayListExtra(
							NotificationHandler.KEY_NOTIFICATION_ACTIONS,
							richPushButton.getRichPushActions());
				}
				contentIntent = PendingIntent.getActivity(context, rand
						.nextInt(), buttonIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// An unknown icon name gives 0 from getIdentifier.
				int buttonIcon = context.getResources().getIdentifier(
						"drawable/" + richPushButton.getIconName(), null,
						context.getPackageName());

				String buttonTitle = "";
				if (richPushButton.getTitle() != null
						&& richPushButton.getTitle().length() > 0) {
					buttonTitle = richPushButton.getTitle();
				}

				richNotificationBuilder.addAction(buttonIcon, buttonTitle,
						contentIntent);
			}
		}

		NotificationManager notifMan = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notif = richNotificationBuilder.build();
		notif.defaults |= Notification.DEFAULT_SOUND; // Add sound to
														// the notification
		notif.flags |= Notification.FLAG_AUTO_CANCEL; // Make the notification
														// automatically
														// cancelled when user
														// clicks on it
		notifMan.notify(NOTIF_ID, notif);

		// context must be the DownloadRichNotificationService, because the line after this cast
		// stops it; any other context throws ClassCastException there.
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		sharedPreferences.edit().remove(NotificationHandler.SimplePushObjKey)
				.commit();
		((DownloadRichNotificationService) context).stopSelf();
	}

	/**
	 * Resets the flags and map before each push, so a download that fails cannot leave an earlier
	 * push's flag or bitmap in use.
	 */
	private void getImagesForRichPush(Context context, InitialObj initialObj,
			boolean hasBigStyleImage, boolean hasLeftImage) {

		isRichPushleftImageDownLoaded = false;
		isRichPushBigStyleImageDownLoaded = false;
		isAllRichPushImagesDownLoaded = false;

		mRichPushBitmapsHashMap = new HashMap<String, Bitmap>();

		// The icon is fetched first and the big picture is fetched from its callback. With both
		// images: icon, then picture, then build; with only the picture: picture, then build; with
		// neither: build at once.
		if (hasLeftImage) {
			downloadRichPushLeftImage(context, initialObj, hasBigStyleImage);
		} else if (hasBigStyleImage) {
			downloadRichPushBigStyleImage(context, initialObj);
		} else {
			continueToGenarateRichPushNotif(context, initialObj);
		}
	}

	private void downloadRichPushLeftImage(final Context context,
			final InitialObj initialObj, final boolean hasBigStyleImage) {
		final AQuery aq = new AQuery(context);
		String imageUrl = initialObj.getIconUrl();

		mRichPushImageView = new ImageView(context);
		// The two false flags turn off AQuery's memory and file caches, so each push downloads its
		// images again.
		aq.id(mRichPushImageView).image(imageUrl, false, false, 0, 0,
				new BitmapAjaxCallback() {

					@Override
					public void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						// A null bitmap does not stop the chain; the next step runs either way,
						// and the missing image is simply left out.
						if (bm != null) {
							mRichPushBitmapsHashMap.put(url, bm);
							isRichPushleftImageDownLoaded = true;
						} else {
							isRichPushleftImageDownLoaded = false;
						}
						if (hasBigStyleImage) {
							downloadRichPushBigStyleImage(context, initialObj);
						} else {
							continueToGenarateRichPushNotif(context, initialObj);
						}
					}
				});
	}

	private void downloadRichPushBigStyleImage(final Context context,
			final InitialObj initialObj) {
		final AQuery aq = new AQuery(context);
		String imageUrl = initialObj.getImageUrl();

		mRichPushImageView = new ImageView(context);
		aq.id(mRichPushImageView).image(imageUrl, false, false, 0, 0,
				new BitmapAjaxCallback() {

					@Override
					public void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						// As with the icon, a failed picture download still builds the
						// notification; the long-text style is used instead if one is present.
						if (bm != null) {
							mRichPushBitmapsHashMap.put(url, bm);
							isRichPushBigStyleImageDownLoaded = true;
						} else {
							isRichPushBigStyleImageDownLoaded = false;
						}

						continueToGenarateRichPushNotif(context, initialObj);
					}
				});
	}

	/**
	 * Passing an activity switches handlePush to the dialog broadcast; passing null switches it
	 * back to system notifications.
	 */
	public void setMainActivity(Activity _mainActivity) {
		mainActivity = _mainActivity;
	}

	private void displayNotificationFragmentDialog(Context context,
			boolean isSimplePush) {
		final Intent i = new Intent();
		i.setAction(ACTION);
		// Carries the flag that NotificationDialogFragment.newInstance takes to choose which
		// stored object to read.
		i.putExtra(IsSimplePush, isSimplePush);
		context.sendBroadcast(i);
	}
}
