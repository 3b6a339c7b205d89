/*
 * The start command's run (README): the app from LauncherActivity on the stand-ins, under
 * Robolectric. It prints each screen it passes and writes a PNG of the one it ends on to
 * target/screen.png. Run by AppRun.main through JUnit, so it is not picked up as a test.
 */
package com.elvara.stubs;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		// Robolectric loads this class again in its own class loader: the app's side of the host
		// is made here, the stand-ins were started by main and are found through elvara.servers.
		AppHost host = new AppHost();
		host.bindTalkService();
		Activity screen = host.launch();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		Activity next;
		while ((next = host.next(5000)) != null) {
			screen = next;
			System.out.println("Screen: " + screen.getClass().getSimpleName());
		}
		File png = new File("target/screen.png");
		AppHost.screenshot(screen, png);
		System.out.println("Ended on " + screen.getClass().getSimpleName() + ", picture: " + png.getAbsolutePath());
		// The run ends here, as the app's process would: a timer of the app that fires after the
		// host has torn the app down (a late location fix) no longer ends the host through the
		// app's crash handler, which exits.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	public static void main(String[] args) throws Exception {
		AppHost standIns = AppHost.startStandIns();
		Result result = JUnitCore.runClasses(AppRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		standIns.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
