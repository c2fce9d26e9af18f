package com.zalnovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.stubs.CmsServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONObject;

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

	/** An edit a test makes to the stand-in's app (app.json). */
	public interface AppEdit {
		void apply(JSONObject app) throws Exception;
	}

	/**
	 * @return A copy of stubs/data in a temporary folder, its app.json edited (edit may be null)
	 */
	public static File copyData(AppEdit edit) throws Exception {
		Path from = new File("stubs/data").toPath();
		Path to = Files.createTempDirectory("data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (!Files.isDirectory(file)) {
					Files.createDirectories(to.resolve(from.relativize(file)).getParent());
					Files.copy(file, to.resolve(from.relativize(file)));
				}
			}
		}
		JSONObject app = new JSONObject(new String(Files.readAllBytes(to.resolve("app.json")), "UTF-8"));
		if (edit != null) {
			edit.apply(app);
		}
		Files.write(to.resolve("app.json"), app.toString().getBytes("UTF-8"));
		return to.toFile();
	}

	/**
	 * Starts the stand-in server on the data folder.
	 */
	public static CmsServer startServer(File data) throws Exception {
		Constructor<CmsServer> constructor = CmsServer.class.getDeclaredConstructor(File.class);
		constructor.setAccessible(true);
		return constructor.newInstance(data);
	}
}
