/*
 * The host's part of running the app under Robolectric (the app's host here): it starts the
 * stand-in servers and points the app at them through the elvara.servers setting, binds
 * TalkService the way Android would for an activity (Robolectric does not create a bound service
 * by itself), delivers the connectivity broadcast a device sends when the network is up, launches
 * LauncherActivity as the launcher does, and follows each screen the app starts.
 */
package com.elvara.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.elvara.android.activity.LauncherActivity;
import com.elvara.android.service.TalkService;
import com.elvara.im.conn.BaseConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AppHost {

	public ImServer im;
	public HttpServer http;
	public TalkService service;

	/**
	 * Starts both stand-ins and points the app at them; call before the application starts. The app
	 * reads some of these addresses once per process (Constants' map and location URLs), so a host
	 * started after an earlier one in the same process takes the earlier one's ports when they are
	 * free again.
	 */
	public static AppHost startStandIns() throws IOException {
		String[] earlier = System.getProperty("elvara.servers", "").split(",");
		AppHost host = new AppHost();
		host.im = new ImServer(port(earlier, 0));
		try {
			host.im.start();
		} catch (IOException e) {
			host.im = new ImServer(0);
			host.im.start();
		}
		host.http = new HttpServer(port(earlier, 1), "4.8.2", null, host.im);
		try {
			host.http.start();
		} catch (IOException e) {
			host.http = new HttpServer(0, "4.8.2", null, host.im);
			host.http.start();
		}
		host.im.httpAddress = "127.0.0.1:" + host.http.getPort();
		System.setProperty("elvara.servers", "127.0.0.1:" + host.im.getPort() + "," + host.im.httpAddress);
		return host;
	}

	/** The port of servers[i] ("host:port"), or 0 for any free port. */
	private static int port(String[] servers, int i) {
		return i < servers.length && servers[i].contains(":")
				? Integer.parseInt(servers[i].substring(servers[i].lastIndexOf(':') + 1)) : 0;
	}

	public void stop() {
		for (TalkService running : STARTED) {
			endLink(running);
		}
		STARTED.clear();
		http.stop();
		im.stop();
	}

	/** The TalkServices started in this process whose links a host's stop ends. */
	public static final List<TalkService> STARTED = new ArrayList<>();

	/**
	 * Ends what a service's link still holds, as the end of its process would: its password and
	 * its queued and unanswered commands are dropped, so when it reconnects to the stand-in a later
	 * test class starts on the same port, it sends nothing there (a queued login or registration
	 * would take over that class's user). The link itself is left to break when the stand-in stops,
	 * as before, so no disconnect reaches the service after its test's app is gone.
	 */
	private static void endLink(TalkService running) {
		try {
			BaseConnection link = (BaseConnection) field(TalkService.class, "mConnection").get(running);
			if (link == null) {
				return;
			}
			if (link.getCredentials() != null) {
				link.getCredentials().setPassword(null);
			}
			for (String held : new String[] { "mUnconnectedBlockedCommands", "mSessionQueuedCommands", "mSendingCache" }) {
				Object commands = field(link.getClass(), held).get(link);
				Method clear = commands.getClass().getMethod("clear");
				clear.setAccessible(true);
				clear.invoke(commands);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The named field of the type or of one of its superclasses, made readable. */
	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Creates TalkService and hands its binder to every bindService of the app. */
	public TalkService bindTalkService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, TalkService.class);
		service = Robolectric.setupService(TalkService.class);
		STARTED.add(service);
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TalkService.class), binder);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
		return service;
	}

	/** Starts LauncherActivity as the launcher does. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
		return bringUp(Robolectric.buildActivity(LauncherActivity.class, main));
	}

	/** Creates the activity and shows it, or destroys it when it finished in onCreate, as Android does. */
	private static <T extends Activity> T bringUp(ActivityController<T> controller) {
		controller.create();
		return controller.get().isFinishing() ? controller.destroy().get() : controller.start().postCreate(null).resume().visible().get();
	}

	/**
	 * Runs the main looper, its clock kept in step with real time, and the app's own threads until
	 * the condition holds or time is up.
	 */
	public static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Waits for the next activity the app starts; null when none is started in time. */
	public Intent nextIntent(long millis) {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, millis);
		return started[0];
	}

	/** Waits for the next activity the app starts and brings it up as Android would. */
	public Activity next(long millis) {
		Intent started = nextIntent(millis);
		if (started == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
			return bringUp(Robolectric.buildActivity(type, started));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a PNG of the activity's window. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
