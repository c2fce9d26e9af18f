package com.zalnovio.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (Android's host here is Robolectric): starts the stand-in server, runs
 * ConduitFragAct against it until the app is shown, prints the texts on screen and writes the
 * screen to target/start.png. Not a test: its name keeps it out of the normal test run; the README
 * runs it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		final CmsServer server = CmsServer.start();
		try {
			final ActivityController<ConduitFragAct> controller = Robolectric.buildActivity(ConduitFragAct.class).setup();
			final ConduitFragAct activity = controller.get();
			final long end = System.currentTimeMillis() + 20000;
			final ViewGroup header = (ViewGroup) activity.findViewById(R.id.header_container);
			while (header.getChildCount() == 0 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("the app did not load", header.getChildCount() > 0);
			// Let page transitions and the icons the app fetches come in
			for (int i = 0; i < 100; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
				Thread.sleep(10);
			}
			final View decor = activity.getWindow().getDecorView();
			System.out.println("Texts on screen:");
			printTexts(decor);
			final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			final File png = new File("target/start.png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
