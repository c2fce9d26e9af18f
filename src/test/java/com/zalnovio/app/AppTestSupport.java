package com.zalnovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnovio.app.data.initialization.AppEngine;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts each test on a fresh AppEngine and waits for the app's asynchronous work.
 */
public class AppTestSupport {

	public static void resetAppEngine() throws Exception {
		Field instance = AppEngine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Runs the UI thread's messages until the condition holds; fails after 20 seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
