/*
 * Drives AppEngine through a full app load under Robolectric against the test server, with the
 * test class itself registered as the observer. The two callbacks only count outcomes, and mDone
 * becomes true once either one has fired, so waitFor returns on success and on failure alike. Each
 * test starts the server, sometimes editing the app JSON or failing one file, then runs
 * startAppEngine and waits. It then checks the parsed data, the requests the server recorded, or
 * the retry path.
 */
package com.zalnovio.app.data.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalnovio.app.AppTestSupport;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEngineTest extends AppTestSupport implements AppEngine.AppEngineObserver {

	/**
	 * Counts of updateFinishUploadData and appLoadingFailed calls; the tests assert exactly one
	 * call of the expected kind.
	 */
	private int mLoaded;
	private int mFailed;

	@Override
	public void updateFinishUploadData() {
		mLoaded++;
	}

	@Override
	public void appLoadingFailed() {
		mFailed++;
	}

	/**
	 * The Injector is initialised before the engine. The version, service map URL and app id all
	 * come from the app's string resources, and the observer is registered before setAppId, the
	 * last step.
	 */
	private void startAppEngine() {
		Context context = RuntimeEnvironment.getApplication();
		Injector.getInstance().init(context);
		AppEngine.getInstance().initialAppEngine(context, context.getString(R.string.app_version), context.getString(R.string.servicemap_url));
		AppEngine.getInstance().registerObserver(this);
		AppEngine.getInstance().setAppId(context.getString(R.string.app_id));
	}

	private final Callable<Boolean> mDone = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return mLoaded + mFailed > 0;
		}
	};

	@Test
	public void appDataLoadsFromTheServer() throws Exception {
		startServer(null);
		startAppEngine();
		waitFor(mDone);
		assertEquals(1, mLoaded);

		IAppData appData = Injector.getInstance().inject(IAppData.class);
		// The injected IAppData and the AppDataOld singleton both hold the same eight pages; the
		// page at index 5 is of type map.
		assertEquals(8, appData.getPages().length);
		assertEquals(8, AppDataOld.getInstance().getPages().size());
		assertEquals("map", AppDataOld.getInstance().getPages().get(5).getType());
		assertEquals("Zalnovio Demo", appData.getApplicationHeader().getContent());
		assertFalse(appData.isRtl());
		assertTrue(appData.getApplicationBrand().getBrandName().length() > 0);
		// A non-zero default colour for this tag shows that the colours from the load reached
		// LayoutApplier.
		assertTrue(LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_bubbleItem_bg") != 0);
		// The key comes back unchanged when no translation is loaded, so a different value shows
		// the translations arrived.
		assertFalse("TitleShareVia".equals(LocalizationManager.getInstance().getTranslatedString("TitleShareVia", null)));

		// The default params reach every request, and the app's overrides replace map entries
		Map<String, String> request = mServer.requests("AMS_TRANSLATION_GET").get(0);
		assertEquals("demo-app", request.get("appId"));
		assertEquals("en-US", request.get("culture"));
		assertEquals("http://localhost:8642/usage", Injector.getInstance().inject(IServiceMap.class).getServiceUrl("USAGE_REPORT"));
	}

	@Test
	public void failedLoadIsRetried() throws Exception {
		// The service map fails (the server drops the connection), so the retry restarts the whole load
		startServer(null, "servicemap.json");
		startAppEngine();
		waitFor(mDone);
		// waitFor returns on the first callback, so this checks the state before any retry.
		assertEquals(1, mFailed);

		// The failing file is served again before the retry; otherwise the retry would fail in the
		// same way.
		restore("servicemap.json");
		AppEngine.getInstance().startRetryProcess();
		// A new condition is needed here because mDone is already true from the failure.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mLoaded > 0;
			}
		});
		List<Map<String, String>> appRequests = mServer.requests("AMS_APP_GET");
		// Only one app request in total shows that the first attempt never got past the service
		// map.
		assertEquals(1, appRequests.size());
		assertEquals("1.0", appRequests.get(0).get("appVersion"));
	}

	@Test
	public void appDataWithoutSocialOrReportItemsLoads() throws Exception {
		// Removes the app's social block and the items list from the meta of page 7 before the app
		// JSON is served.
		startServer(app -> {
			app.remove("social");
			app.getJSONArray("pages").getJSONObject(7).getJSONObject("meta").remove("items");
		});
		startAppEngine();
		waitFor(mDone);
		assertEquals(1, mLoaded);
		// Page 7 without meta items gives an empty feed list rather than a failed load.
		assertTrue(Injector.getInstance().inject(IAppData.class).getPages()[7].getFeeds().isEmpty());
	}
}
