package com.zalnovio.app.data.initialization;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle the initialization of the whole application.
 * AppEngine is responsible for calling the services needed for application and populating 
 * all the relevant objects.
 * 
 */
public class AppEngine {

	private static final String AMS_GET_KEY = "AMS_APP_GET";
	private static final String AMS_TRANSLATION_PRODUCT = "mobile.client,mobile.localeFormat";
	private static final String AMS_TRANSLATION_KEY =
			"AMS_TRANSLATION_GET";
	private static final String AMS_APP_STYLE_KEY = "AMS_APP_STYLE_GET";

	private static final int ACTION_FINISHED_UPLOAD_DATA = 0;
	private static final int ACTION_ERROR_LOADING = 1;

	private JSONObject mAms;
	private JSONObject mLocalizationJson;
	private JSONObject mTemplateJson;

	private static final int SERVICE_RUNNING = 0;
	private static final int SERVICE_FINISHED = 1;
	private static final int SERVICE_FAILED = 2;

	private int serviceMapLoaded = SERVICE_RUNNING;
	private int setAppIdFinished = SERVICE_RUNNING;
	private int colorServiceFlag = SERVICE_RUNNING;
	private int translationServiceFlag = SERVICE_RUNNING;

	private String mAppId;
	private String mAppVersion;

	private String mServiceMapUrl;

	private Context mContext;

	private boolean changed = false;

	private static AppEngine instance = null;

	private List<AppEngineObserver> mObservers;

	private final Object MUTEX = new Object();

	private boolean mWebPlatformFinishedLoading;
	private boolean mShouldLoadWebView;

	/**
	 * Returns An instance of an AppEngine object
	 * 
	 * @return The wanted AppEngine instance
	 */
	public static AppEngine getInstance(){
		// Lazy creation with no lock, so two threads calling this at the same moment could each
		// build their own instance.
		if(instance == null){
			instance = new AppEngine();
		}
		return instance;
	}

	public interface AppEngineObserver {

		/**
		 * Called when all the data was uploaded
		 */
		public void updateFinishUploadData();

		/**
		 * Called when the uploading of application failed
		 */
		public void appLoadingFailed();
	}

	/**
	 * Initializes the entire application
	 * 
	 * @param context The context that called the applicaion
	 * @param appVersion The build version of the application
	 * @param serviceMapUrl The Service Map URL to be parsed
	 * 
	 */
	public void initialAppEngine(final Context context, final String appVersion,
			final String serviceMapUrl){

		// initialAppEngine must run before registerObserver, because it is the only place
		// mObservers is created; calling it again throws away every observer already registered.
		mContext = context;
		mAppVersion = appVersion;
		mServiceMapUrl = serviceMapUrl;

		mObservers = new ArrayList<AppEngineObserver>();
		serviceMapLoaded = setAppIdFinished = colorServiceFlag = translationServiceFlag = SERVICE_RUNNING;

		mWebPlatformFinishedLoading = false;
		mShouldLoadWebView = false;

		//This thread is responsible for the calling of loadServiceMap functions 
		
		Thread t = new Thread(
				new Runnable()
				{
					public void run()
					{
						loadServiceMap();
					}
				});
		t.start();
	}

	private void loadServiceMap(){
		//fire initial app loader
		Injector.getInstance().inject(IServiceMap.class).getServiceMap(mServiceMapUrl, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				loadServiceMapFinished();

			}

			@Override
			public void fail(String errorMsg) {
				// Marking the map as failed makes startRetryProcess reload the service map instead
				// of the color or translation services.
				serviceMapLoaded = SERVICE_FAILED;
				changed = true;
				// changed must be set first, because notifyObservers returns without doing
				// anything while it is false.
				notifyObservers(ACTION_ERROR_LOADING);
				Utils.Log.e(this.getClass().getName(),"Error while trying to load the service map");

			}
		});
	}

	/**
	 * Function to make sure the service map is loaded before calling more services
	 */
	public synchronized void loadServiceMapFinished(){
		serviceMapLoaded = SERVICE_FINISHED;
		// Both this method and setAppId are synchronized on the instance, so the two flags are
		// checked together and loadAMS cannot be started twice by that race.
		if (setAppIdFinished == SERVICE_FINISHED){
			loadAMS();
		}
	}

	/**
	 * Stores appId and appVersion as default URL parameters before loadAMS can run, so every later
	 * service call carries them.
	 */
	public synchronized void setAppId(String appId) {

		mAppId = appId;
		JSONObject defaultParams = new JSONObject();
		try {
			defaultParams.put("appId", mAppId);
			defaultParams.put("appVersion", mAppVersion);
		} catch (JSONException e) {
			Utils.Log.e(this.getClass().getName(),"Json Put Error");
		}

		Utils.setApplicationVersion(mAppVersion);
		UrlGenerator.getInstance().addDefaultParams(defaultParams);

		setAppIdFinished = SERVICE_FINISHED;
		// Second gate, matching loadServiceMapFinished.
		if (serviceMapLoaded == SERVICE_FINISHED){
			loadAMS();
		}
	}

	private void loadAMS(){
		//This thread is responsible for the calling of AMS_APP_GET service 
		Thread t = new Thread(
				new Runnable()
				{
					public void run()
					{
						JSONObject params = new JSONObject();
						try {
							params.put("appId", mAppId);
							params.put("deviceType", DeviceSettings.getDeviceType());
							params.put("appVersion", mAppVersion);
						} catch (JSONException e) {
							Utils.Log.e(this.getClass().getName(),"Error while trying to put params for AMS service");
						}
						try {
							Injector.getInstance().inject(IServices.class).executeService(AMS_GET_KEY, params, new CallBack<JSONObject>() {

								@Override
								public void success(JSONObject result) {
									// A null result is a failure of the AMS, as a reply with no
									// "data" object is.
									if (result != null){
										mAms = result.optJSONObject("data");
										if (mAms != null){
											// The template and translation requests run in
											// parallel; createApp runs only once both
											// colorFinished and translationFinished have been
											// reached.
											loadTemplate(mAms); //Load the style template
											loadTranslation(mAms); //Call AMS_TRANSLATION_GET service
										}
										else{
											// A reply with no "data" object is treated as a
											// service map failure, so a retry restarts the whole
											// chain from the service map.
											serviceMapLoaded = SERVICE_FAILED;
											changed = true;
											notifyObservers(ACTION_ERROR_LOADING);
										}
									}
									else{
										serviceMapLoaded = SERVICE_FAILED;
										changed = true;
										notifyObservers(ACTION_ERROR_LOADING);
									}

								}

								@Override
								public void fail(String errorMsg) {
									Utils.Log.e(this.getClass().getName(),"Error while trying to load the AMS");
									serviceMapLoaded = SERVICE_FAILED;
									changed = true;
									notifyObservers(ACTION_ERROR_LOADING);
								}
							},null, IServices.FETCH_POLICY_CACHE, null);
						} catch (Exception e) {
							Utils.Log.e(this.getClass().getName(),"Error while trying to execute AMS_APP_GET service", e);

							serviceMapLoaded = SERVICE_FAILED;
							changed = true;
							notifyObservers(ACTION_ERROR_LOADING);
						}
					}
				});
		t.start();
	}

	private void loadTemplate(JSONObject ams){
		// Requires "layout.template" in the AMS data; if either is missing this throws
		// NullPointerException.
		JSONObject template = ams.optJSONObject("layout").optJSONObject("template");

		String styleTemplateId = template.optString("styleTemplateId");
		// A blank styleTemplateId means the inline template is used as is, and no style service is
		// called.
		if (Utils.Strings.isBlankString(styleTemplateId)){
			mTemplateJson = template;
			colorFinished();
		}
		else{
			JSONObject params = new JSONObject();
			try {
				params.put("styleTemplateId", styleTemplateId);
			} catch (JSONException e) {
				Utils.Log.e(this.getClass().getName(),"Error while trying to put params for AMS service");				
			}
			try {
				Injector.getInstance().inject(IServices.class).executeService(AMS_APP_STYLE_KEY, params, new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						if (result != null){
							mTemplateJson = result.optJSONObject("data");
							colorFinished();
						}
						else{
							colorServiceFlag = SERVICE_FAILED;
							changed = true;
							notifyObservers(ACTION_ERROR_LOADING);
						}
					}

					@Override
					public void fail(String errorMsg) {
						Utils.Log.e(this.getClass().getName(),"Failed to execute service "+ AMS_APP_STYLE_KEY);
						colorServiceFlag = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}, null, IServices.FETCH_POLICY_CACHE, null);

			} catch (Exception e) {
				// An exception here fails the template as the service's own failure does, so
				// startRetryProcess retries it.
				Utils.Log.e(this.getClass().getName(),"Error while trying to execute " + AMS_APP_STYLE_KEY + " service");
				e.printStackTrace();
				colorServiceFlag = SERVICE_FAILED;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
			}
		}
	}

	private void loadTranslation(JSONObject ams){
		// Requires a "meta" object in the AMS data; if it is missing this throws
		// NullPointerException.
		JSONObject meta = ams.optJSONObject("meta");
		String culture = meta.optString("culture");
		JSONObject params = new JSONObject();
		try {
			params.put("product", 
					AMS_TRANSLATION_PRODUCT);
			params.put("culture", culture);
			params.put("deviceType",
					DeviceSettings.getDeviceType());
		} catch (JSONException e) {
			Utils.Log.e(this.getClass().getName(),"Error while trying to put params for AMS_TRANSLATION service");
		}
		try{
			Injector.getInstance().inject(IServices.class).executeService(AMS_TRANSLATION_KEY,
					params,
					new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject result) {
					if (result != null){
						mLocalizationJson = result.optJSONObject("data");
						translationFinished();
					}
					else{
						translationServiceFlag = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}

				@Override
				public void fail(String errorMsg) {
					Utils.Log.e(this.getClass().getName(),"Failed to execute service "+ AMS_TRANSLATION_KEY);		
					translationServiceFlag = SERVICE_FAILED;
					changed = true;
					notifyObservers(ACTION_ERROR_LOADING);
				}
			}, null, IServices.FETCH_POLICY_CACHE, null);
		}
		catch (Exception e){
			Utils.Log.e(this.getClass().getName(),"Error while trying to execute " + AMS_TRANSLATION_KEY + " service", e);
			translationServiceFlag = SERVICE_FAILED;
			changed = true;
			notifyObservers(ACTION_ERROR_LOADING);
		}

	}

	/**
	 * Runs once both the template and the translation are ready. It requires
	 * "settings.overrideServices", "layout.colorTheme" and "pages", and a missing one ends with a
	 * JSONException that observers get as a loading failure; without "social.facebook" the stored
	 * facebook app id is empty.
	 */
	private void createApp() throws JSONException{
		JSONObject appSettings = mAms.getJSONObject("settings");
		JSONObject appSocial = mAms.optJSONObject("social");
		JSONObject facebookJson = (appSocial != null) ? appSocial.optJSONObject("facebook") : null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("access_token", appSettings.optString("fbAccessToken", ""));
		editor.putString("facebook_app_id", (facebookJson != null) ? facebookJson.optString("appId","") : "");
		editor.commit();

		JSONArray overrideServicesArray = appSettings.getJSONArray("overrideServices");
		Injector.getInstance().inject(IServices.class).setOverrideServices(overrideServicesArray);
		Gson gson = new Gson();

		LocalizationManager.getInstance().setLocalizationData(mLocalizationJson);

		JSONObject appLayout = mAms.getJSONObject("layout");
		JSONObject colorTheme = appLayout.getJSONObject("colorTheme");

		// Replaces colors in mTemplateJson itself, because replaceTemplateWithColors edits its
		// argument in place and returns the same object.
		JSONObject templateWithColors = ColorsEngine.replaceTemplateWithColors(mTemplateJson, colorTheme);
		HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> colorAppliersMap = LayoutParser.parse(templateWithColors);
		// getJSONObject above already throws when colorTheme is missing, so colorTheme is never
		// null here.
		if(colorTheme != null){
			JSONObject layout = colorTheme.optJSONObject("layout");
			HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> colorAppliersMapCustom = null;
			JSONObject templateWithCustomColors;
						
			if (layout != null) {
				templateWithCustomColors = ColorsEngine.replaceTemplateWithColors(layout, colorTheme);
				colorAppliersMapCustom = LayoutParser.parse(templateWithCustomColors);				
			}
			
			// Custom colors override the template's appliers per key and state
			if(colorAppliersMapCustom != null){
				for(String key : colorAppliersMapCustom.keySet()){
					HashMap<String, LayoutApplier.ColorApplier> defaultParams = colorAppliersMap.get(key);
					HashMap<String, LayoutApplier.ColorApplier> customParams = colorAppliersMapCustom.get(key);
					
					if(defaultParams == null){
						colorAppliersMap.put(key, customParams);
					}
					else{
						for (String stateKey : customParams.keySet()){
							defaultParams.put(stateKey, customParams.get(stateKey));
						}
					}
				}
			}
		}
		LayoutApplier.getInstance().setColorAppliersMap(colorAppliersMap);

		JSONObject defaultParams = new JSONObject();
		defaultParams.put("globalAppId", mAms.optString("globalAppId"));
		UrlGenerator.getInstance().addDefaultParams(defaultParams);

		Injector.getInstance().inject(INavigationProvider.class).setNavigation(mAms.optJSONObject("layout"));
		Injector.getInstance().inject(IAppData.class).setData(mAms);
		Injector.getInstance().inject(IAdManager.class).setData(mAms);

		JSONArray pages = this.mAms.getJSONArray("pages");

		// The parsed object is discarded, so any effect comes only from AppDataOld's own handling
		// during Gson construction; the pages are then set on the singleton.
		gson.fromJson(this.mAms.toString(), AppDataOld.class);
		AppDataOld.getInstance().setPages(pages);
		changed = true;
		notifyObservers(ACTION_FINISHED_UPLOAD_DATA);
	}

	/**
	 * Completion gate shared with translationFinished; synchronization makes sure createApp runs
	 * once when the second of the two finishes.
	 */
	public synchronized void colorFinished() {
		colorServiceFlag = SERVICE_FINISHED;
		if (translationServiceFlag == SERVICE_FINISHED){
			try {
				createApp();
			} catch (JSONException e) {
				Utils.Log.e(this.getClass().getName(),"Error while executing createApp function");
				// Data createApp cannot use fails the AMS: a retry loads it again from the service
				// map and runs the template and translation afresh.
				serviceMapLoaded = SERVICE_FAILED;
				colorServiceFlag = translationServiceFlag = SERVICE_RUNNING;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
			}
		}
	}

	public synchronized void translationFinished(){
		translationServiceFlag = SERVICE_FINISHED;
		if (colorServiceFlag == SERVICE_FINISHED){
			try {
				createApp();
			} catch (JSONException e) {
				Utils.Log.e(this.getClass().getName(),"Error while executing createApp function");
				serviceMapLoaded = SERVICE_FAILED;
				colorServiceFlag = translationServiceFlag = SERVICE_RUNNING;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
			}
		}
	}


	/**
	 * Used to add an observer to an appEngine object
	 * 
	 * @param obj Observer to be added
	 */
	public void registerObserver(AppEngineObserver obj){
		if (obj == null)
			throw new NullPointerException("Null Observer");
		// Duplicates are ignored, so an observer is never called twice for one event. MUTEX guards
		// the list against notifyObservers' snapshot.
		synchronized (MUTEX) {
			if (!mObservers.contains(obj)) mObservers.add(obj);
		}
	}

	/**
	 * Used to remove an observer from an appEngine object
	 * 
	 * @param obj Observer to be removed
	 */
	public void unregisterObserver(AppEngineObserver obj){
		synchronized (MUTEX) {
			mObservers.remove(obj);
		}
	}

	/**
	 * Notifies all the observers in <code>mObservers</code> List about an action from the appEngine object
	 * 
	 * @param action Specifies the kind of action that was performed
	 * 
	 */
	public void notifyObservers(int action){

		List<AppEngineObserver> observersLocal = null;

		// Takes a snapshot under MUTEX so observers may register or unregister during the
		// callbacks. The changed flag lets only the first caller after a state change deliver the
		// event.
		synchronized (MUTEX) {
			if (!changed)
				return;
			observersLocal = new ArrayList<AppEngineObserver>(mObservers);
			changed = false;
		}
		for (AppEngineObserver obj : observersLocal){
			// Unknown action codes are ignored.
			switch (action){

			case ACTION_FINISHED_UPLOAD_DATA:
				obj.updateFinishUploadData();
				break;

			case ACTION_ERROR_LOADING:
				obj.appLoadingFailed();
			}
		}
	}

	/**
	 * Retries the loading of a certain service, determined by the previous failure
	 */
	public void startRetryProcess(){
		// A service map failure takes priority: it restarts the whole chain, and the color and
		// translation flags are not checked in that case.
		if (serviceMapLoaded == SERVICE_FAILED){
			serviceMapLoaded = SERVICE_RUNNING;
			// Runs on the caller's thread, but the network call is asynchronous through the
			// callback.
			loadServiceMap();
		}
		else{
			if (colorServiceFlag == SERVICE_FAILED){
				colorServiceFlag = SERVICE_RUNNING;
				// Needs mAms from an earlier successful AMS load; a null mAms throws
				// NullPointerException here.
				loadTemplate(mAms);
			}
			if (translationServiceFlag == SERVICE_FAILED){
				translationServiceFlag = SERVICE_RUNNING;
				loadTranslation(mAms);
			}
		}
	}

	/**
	 * Used to inform AppEngine that the WebViews are loaded
	 * 
	 * @param isFinished Boolean that indicated if the WebViews finished loading
	 */
	public void setWebViewFinishedLoading(boolean isFinished){
		mWebPlatformFinishedLoading = isFinished;
	}

	/**
	 * Used to inform the application whether it should start loading the WebViews
	 * 
	 * @param shouldLoad Boolean that indicate if the application should start loading the WebViews
	 */
	public void setShouldLoadWebView(boolean shouldLoad){
		mShouldLoadWebView = shouldLoad;
	}

	/**
	 * Returns a boolean that indicated if the application should load the WebViews
	 * @return Whether the application should start loading the WebViews
	 */
	public boolean getShouldLoadWebView() {
		return mShouldLoadWebView;
	}

	/**
	 * Returns if the WebViews have finished Loading
	 * 
	 * @return Whether the WebViews have finished loading
	 */
	public boolean getWebPageFinishedLoading(){
		return mWebPlatformFinishedLoading;
	}

	/**
	 * Returns the mAms JSON
	 * 
	 * @return The mAms JSON
	 */
	public JSONObject getAms() {
		return mAms;
	}

	/**
	 * Returns the mLocalizationJson JSON
	 * 
	 * @return The mLocalizationJson JSON
	 */
	public JSONObject getLocalization() {
		return mLocalizationJson;
	}
	
	/**
	 * Returns the mTemplateJson JSON
	 * 
	 * @return The mTemplateJson JSON
	 */
	public JSONObject getTemplate() {
		return mTemplateJson;
	}
	
	/**
	 * Returns the application ID
	 * 
	 * @return The application ID
	 */
	public String getAppId() {
		return mAppId;
	}

	/**
	 * Returns the application version
	 * 
	 * @return The application version
	 */
	public String getAppVersion() {
		return mAppVersion;
	}

	/**
	 * Returns the service map URL
	 * 
	 * @return The service map URL
	 */
	public String getServiceMapUrl(){
		return mServiceMapUrl;
	}
}
