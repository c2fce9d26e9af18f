package com.zalnovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.stubs.CmsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts each test on a fresh AppEngine, serves it a copy of stubs/data from the stand-in server,
 * starts the app and waits for its asynchronous work; stops the server after the test.
 */
public abstract class AppTestSupport {

	protected CmsServer mServer;
	/** The copy of stubs/data the server serves. */
	protected File mData;
	protected ConduitFragAct mActivity;

	@Before
	public void resetAppEngine() throws Exception {
		// AppEngine keeps its instance in a static field. Clearing it makes each test load the app
		// afresh instead of reusing the last test's state. Renaming that field breaks this lookup.
		Field instance = AppEngine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * Runs the UI thread's messages until the condition holds; fails after 20 seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds from the first check.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the messages already posted; the short sleep lets background threads
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Runs the UI thread on, through transactions and their animations. */
	public static void settle() {
		// This advances the clock one second, so delayed messages such as animation steps also
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits for the condition, then settles. */
	public static void waitAndSettle(Callable<Boolean> condition) throws Exception {
		waitFor(condition);
		settle();
	}

	/** An edit a test makes to the stand-in's app (app.json). */
	public interface AppEdit {
		void apply(JSONObject app) throws Exception;
	}

	/**
	 * Starts the stand-in server (waiting while another run holds its port) on a copy of stubs/data,
	 * its app.json edited (edit may be null), without the files named (paths in the data folder).
	 */
	protected void startServer(AppEdit edit, String... missing) throws Exception {
		Path from = new File("stubs/data").toPath();
		Path to = Files.createTempDirectory("data");
		// Only files are copied, and their folders are created as needed. Tests change the
		// temporary copy and never stubs/data itself.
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
		mData = to.toFile();
		mServer = new CmsServer(mData);
		// Left-out files are renamed with .off after the server is made, so restore can move them
		// back. A name that doesn't exist makes Files.move throw.
		for (String name : missing) {
			Files.move(to.resolve(name), to.resolve(name + ".off"));
		}
	}

	/** Edits a file of the data the server serves (a path in the data folder). */
	protected void editData(String name, AppEdit edit) throws Exception {
		File file = new File(mData, name);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		edit.apply(json);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
	}

	/** Puts back a file startServer left out. */
	protected void restore(String name) throws Exception {
		Files.move(new File(mData, name + ".off").toPath(), new File(mData, name).toPath());
	}

	/** Starts the server as startServer does, then the app; waits until the app shows its header. */
	protected void startApp(AppEdit edit, String... missing) throws Exception {
		startServer(edit, missing);
		launchApp(null);
	}

	/** Starts the app (with the intent, which may be null) and waits until it shows its header. */
	protected void launchApp(Intent intent) throws Exception {
		mActivity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
		// Children in header_container are taken as the sign that the app finished loading.
		waitAndSettle(() -> ((ViewGroup) mActivity.findViewById(R.id.header_container)).getChildCount() > 0);
	}

	/** Opens the page with the label from the bottom tabs, or on large screens from the sliding menu. */
	protected void openPage(String label) {
		// No child in the bottom tabs container means the layout has no bottom tabs, as on large
		// screens, so the sliding menu is opened through the back area.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.bottom_tabs_container)).getChildAt(0);
		if (tabs == null) {
			mActivity.findViewById(R.id.back_area).performClick();
			settle();
			tabs = (ViewGroup) mActivity.findViewById(R.id.list_content);
		}
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View page = tabs.getChildAt(i);
			// List rows and bottom tabs keep their label under different ids. Every view with the
			// label is clicked, not only the first.
			if (label.equals(text(page, tabs instanceof ListView ? R.id.list_item_text : R.id.page_tab_item_text))) {
				if (tabs instanceof ListView) {
					((ListView) tabs).performItemClick(page, i, 0);
				} else {
					page.performClick();
				}
			}
		}
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The header's action with the id, or null. */
	protected static IPageEnvironment.Action action(int id) {
		// This reads the header's private mActionBarActions field; renaming that field breaks the
		// lookup.
		for (IPageEnvironment.Action action : ReflectionHelpers.<List<IPageEnvironment.Action>>getField(Injector.getInstance().inject(IPageEnvironment.class), "mActionBarActions")) {
			if (action.getId() == id) {
				return action;
			}
		}
		return null;
	}
}
