/*
 * Exercises push handling end to end under Robolectric. A GCM message is broadcast to the app, the
 * services it starts are run by hand, and the results are read from the shadow
 * NotificationManager, the latest dialog or the started activities. NotificationHandler is a
 * singleton, so setUp clears its main activity first: without a launched app, pushes go to the
 * tray, and after launchApp they show as dialogs. Rich pushes are fetched from the test server by
 * DownloadRichNotificationService, whose last instance is kept in mDownload so its stop can be
 * checked. JSON and Parcel round trips and the push preference switch are covered too.
 */
package com.zalnovio.app.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.android.gcm.GCMBaseIntentService;
import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.InternalBrowserActivity;
import com.zalnovio.app.R;
import com.zalnovio.app.gcm.RichPushObj.InAppObj;
import com.zalnovio.app.gcm.RichPushObj.InitialObj;
import com.zalnovio.app.gcm.RichPushObj.RichPushAction;
import com.zalnovio.app.pages.map.MapPageActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Push messages end to end: GCM's intents delivered to the app, the stand-in server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

	/**
	 * The Robolectric application: pushes are broadcast to it, and its shadow records the services
	 * and activities started.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Set by runStartedServices to the last rich-push download service it ran; it stays null until
	 * a rich push has been handled.
	 */
	private DownloadRichNotificationService mDownload;

	@Before
	public void setUp() throws Exception {
		// Clears any activity an earlier test left on the singleton, so each test starts with the
		// app in the background.
		NotificationHandler.getInstance().setMainActivity(null);
		startServer(null);
	}

	/** Sends a GCM message to the app, as GCM would, and runs the services it starts. */
	private void push(String id, String message, boolean rich) throws Exception {
		// setPackage limits the broadcast to this app's receivers. is_extra carries the rich flag
		// as the text "true" or "false".
		mApp.sendBroadcast(new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).setPackage(mApp.getPackageName())
				.putExtra("id", id).putExtra("message", message).putExtra("is_extra", String.valueOf(rich)));
		runStartedServices();
	}

	/** Runs the services the app has started: the GCM intent service and the rich push download. */
	private void runStartedServices() {
		// Idling the main looper delivers the broadcast, and the receiver is what queues the
		// services.
		shadowOf(Looper.getMainLooper()).idle();
		// Loops until no started service is left, so a service started by another service also
		// runs. For example, the download that the GCM service starts for a rich message is picked
		// up on the next pass.
		for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null;) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DownloadRichNotificationService.class.getName())) {
				// The download service is created and started like a plain service with startId 1.
				// Its instance is kept so the tests can check that it stopped itself.
				ServiceController<DownloadRichNotificationService> controller = Robolectric.buildService(DownloadRichNotificationService.class, intent).create();
				controller.startCommand(0, 1);
				mDownload = controller.get();
			} else {
				// Any other started service is run as the GCM intent service, and its intent is
				// handled synchronously.
				Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
			}
			// Idling after each service lets the work it posted to the main thread finish before
			// the next service is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Notification notification() {
		// Looks up the single notification id NotificationHandler posts under; it returns null
		// when nothing was posted.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationHandler.NOTIF_ID);
	}

	private void waitForNotification(final String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A collection while a rich push's pictures load must not lose its notification
				System.gc();
				// The title is compared as text, so a rich push that replaces an earlier
				// notification under the same id is told apart by its new title.
				return notification() != null && title.equals(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			}
		});
	}

	private AlertDialog waitForDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// True once a dialog exists and is showing; the cast below expects that dialog to
				// be an AlertDialog.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The activities the app has started since the last call, by class and URL, sorted. */
	private List<String> startedActivities() {
		// settle runs first so that pending work has started its activities. Each entry is the
		// class name, followed by a space and the EXTRA_URL value when there is one.
		settle();
		List<String> started = new ArrayList<String>();
		// getNextStartedActivity consumes each intent, so a later call sees only newer starts.
		for (Intent intent; (intent = shadowOf(mActivity).getNextStartedActivity()) != null;) {
			String url = intent.getStringExtra(InternalBrowserActivity.EXTRA_URL);
			started.add(intent.getComponent().getClassName() + (url == null ? "" : " " + url));
		}
		// Sorting makes the assertions independent of the order in which activities were started.
		Collections.sort(started);
		return started;
	}

	@Test
	public void theAppRegistersAtStartAndTheServerRecordsItsId() throws Exception {
		launchApp(null);
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the registration intent in the queue, so runStartedServices still runs it.
		final Intent registration = shadowOf(mApp).peekNextStartedService();
		assertEquals(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK, registration.getAction());
		runStartedServices();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !mServer.requests("PUSH_REGISTER").isEmpty();
			}
		});
		// The id the server records is the registration_id extra of the callback intent.
		assertEquals(registration.getStringExtra("registration_id"), mServer.requests("PUSH_REGISTER").get(0).get("registrationId"));
		// The service the system makes retries a registration with the same sender
		assertArrayEquals(new String[] {mApp.getString(R.string.app_id)},
				ReflectionHelpers.callInstanceMethod(new GCMIntentService(), "getSenderIds", ClassParameter.from(Context.class, mApp)));
	}

	@Test
	public void simplePushInTheBackgroundGoesToTheTrayAndOpensTheApp() throws Exception {
		push("7", "Doors open at eight", false);
		Notification notification = notification();
		assertEquals("Zalnovio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Doors open at eight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent does what a tap in the tray would do, and the shadow records
		// the activity it starts.
		notification.contentIntent.send();
		assertEquals(ConduitFragAct.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void simplePushInFrontShowsTheDialog() throws Exception {
		launchApp(null);
		push("8", "Doors open at nine", false);
		AlertDialog dialog = waitForDialog();
		assertEquals("Doors open at nine", shadowOf(dialog).getMessage().toString());
		// With the app in front the message shows only as a dialog, and no notification is posted.
		assertNull(notification());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing with the negative button removes the stored simple push from the preferences
		// the app opens with a null name.
		assertFalse(mApp.getSharedPreferences((String) null, 0).contains(NotificationHandler.SimplePushObjKey));
	}

	@Test
	// The push classes read Robolectric's clock, which stands still: their Randoms are seeded in the same millisecond
	@Config(instrumentedPackages = "com.zalnovio.app.gcm")
	public void richPushInTheBackgroundIsDownloadedAndItsButtonRunsItsAction() throws Exception {
		push("1", "Summer sale", true);
		waitForNotification("Summer sale");
		// The download asks the server for the rich content by the push's id.
		assertEquals("1", mServer.requests("PUSH_RICH_GET").get(0).get("id"));
		Notification notification = notification();
		assertEquals("Half price on all tickets this week", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
		// Two action buttons; the intent of the second one, index 1, is kept below.
		assertEquals(2, notification.actions.length);
		assertEquals("Open site", notification.actions[1].title.toString());
		// The download service stops itself once the notification has been posted.
		assertTrue(shadowOf(mDownload).isStoppedBySelf());
		// The button's intent is read now, because the next push replaces the notification under
		// the same id.
		final Intent button = shadowOf(notification.actions[1].actionIntent).getSavedIntent();

		// A message with a long text and no images shows the text, not the last one's picture
		push("2", "New episode", true);
		waitForNotification("New episode");
		assertEquals("A new video is out: the making of our summer tour, with interviews and the full concert.",
				notification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertNull(notification().extras.getParcelable(Notification.EXTRA_PICTURE));
		// Its body carries its own action, not its button's
		ArrayList<RichPushAction> body = shadowOf(notification().contentIntent).getSavedIntent().getParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
		assertEquals("p-map", body.get(0).getValue());

		// The first one's button opens the app, which then opens the URL its action names
		assertEquals(ConduitFragAct.class.getName(), button.getComponent().getClassName());
		launchApp(button);
		// The check uses contains rather than equals, since launching the app may start other
		// activities too.
		assertTrue(startedActivities().contains(InternalBrowserActivity.class.getName() + " http://example.com/sale"));
	}

	@Test
	public void richPushInFrontShowsItsHtmlAndButtons() throws Exception {
		launchApp(null);
		// The first page may be one that opens a screen of its own
		startedActivities();
		// A message without an in-app part has nothing to show
		push("2", "New episode", true);
		// No dialog will appear to wait on, so this waits for the download to stop; only after
		// that does the null check mean anything.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(mDownload).isStoppedBySelf();
			}
		});
		assertNull(ShadowDialog.getLatestDialog());

		push("3", "You are invited", true);
		AlertDialog dialog = waitForDialog();
		WebView web = (WebView) dialog.findViewById(R.id.notificationWebView);
		// The in-app HTML reaches the dialog's WebView through loadDataWithBaseURL.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Come and meet us on Saturday."));
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertNull(notification());
		assertTrue(shadowOf(mDownload).isStoppedBySelf());

		// The positive button runs the in-app button's action, which opens the map page, and the
		// stored rich push is removed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList(MapPageActivity.class.getName()), startedActivities());
		assertFalse(mApp.getSharedPreferences((String) null, 0).contains(NotificationHandler.RichPushObjectStrKey));
	}

	@Test
	public void pushActionsOpenAUrlOrAPageOfTheApp() throws Exception {
		launchApp(null);
		startedActivities();
		// Three actions go in, but the one naming no-such-page starts nothing, so only two
		// activities start: the browser with the URL and the map page.
		mApp.sendBroadcast(new Intent(NotificationHandler.KEY_NOTIFICATION_ACTIONS).putParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS,
				actions("[{'type': 'url', 'value': 'http://example.com/sale'}, {'type': 'page', 'value': 'no-such-page'}, {'type': 'page', 'value': 'p-map'}]")));
		assertEquals(Arrays.asList(InternalBrowserActivity.class.getName() + " http://example.com/sale", MapPageActivity.class.getName()), startedActivities());
	}

	private static ArrayList<RichPushAction> actions(String json) {
		// Wraps the action array in the pushData.initial shape that richPushObjFromJsonStr reads
		// and returns the parsed actions.
		return RichPushObj.richPushObjFromJsonStr("{'pushData': {'initial': {'actions': " + json + "}}}").getPushDataObj().getInitialObj().getRichPushActions();
	}

	@Test
	public void pushObjectsRoundTripThroughTheirJsonAndActionsThroughParcels() throws Exception {
		// A round trip through toJSONString keeps the message, and empty or malformed JSON gives
		// null rather than an exception.
		assertEquals("Hi", SimplePushObj.jsonStringToObj(new SimplePushObj("1", "Hi", true, false).toJSONString()).getMessage());
		assertNull(SimplePushObj.jsonStringToObj(""));
		assertNull(SimplePushObj.jsonStringToObj("{broken"));
		assertNull(RichPushObj.richPushObjFromJsonStr(""));

		// Reads the push messages the test server serves, keyed by push id, from the stub file
		// relative to the working directory.
		JSONObject messages = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/push.json")), StandardCharsets.UTF_8));
		// Each message is parsed, written back with toJSONString and parsed again, so the checks
		// cover both directions.
		RichPushObj rich = RichPushObj.richPushObjFromJsonStr(RichPushObj.richPushObjFromJsonStr(messages.getJSONObject("1").toString()).toJSONString());
		InitialObj initial = rich.getPushDataObj().getInitialObj();
		assertEquals("http://localhost:8642/img/push-icon.png", initial.getIconUrl());
		assertEquals("http://localhost:8642/img/push-banner.png", initial.getImageUrl());
		assertEquals("icon", initial.getRichPushButtons().get(1).getIconName());
		// Message 1 has no in-app part; message 3 has one, and its second button carries no
		// actions.
		assertNull(rich.getPushDataObj().getInAppObj());
		InAppObj inApp = RichPushObj.richPushObjFromJsonStr(RichPushObj.richPushObjFromJsonStr(messages.getJSONObject("3").toString()).toJSONString())
				.getPushDataObj().getInAppObj();
		assertEquals("<h1>Open day</h1><p>Come and meet us on Saturday.</p>", inApp.getHtml());
		assertNull(inApp.getRichPushButtons().get(1).getRichPushActions());

		// Writes the actions into a Parcel and reads them back through CREATOR; setDataPosition(0)
		// rewinds the parcel before the read.
		Parcel parcel = Parcel.obtain();
		parcel.writeTypedList(initial.getRichPushButtons().get(1).getRichPushActions());
		parcel.setDataPosition(0);
		RichPushAction action = parcel.createTypedArrayList(RichPushAction.CREATOR).get(0);
		assertEquals(RichPushAction.TYPE_URL, action.getType());
		assertEquals("http://example.com/sale", action.getValue());
	}

	@Test
	public void pushesAreDroppedWhenTurnedOff() throws Exception {
		// commit writes synchronously, so the switch is off before the push arrives.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("set_push_notification", false).commit();
		push("9", "Unwanted", false);
		assertNull(notification());
		// A dropped push is neither shown nor stored.
		assertFalse(mApp.getSharedPreferences((String) null, 0).contains(NotificationHandler.SimplePushObjKey));
	}
}
