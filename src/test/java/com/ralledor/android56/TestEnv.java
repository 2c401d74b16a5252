/*
 * Shared test fixture. start replaces the server and repoints MyContext at it with session state
 * wiped, and waitFor polls a condition while pumping the main looper. Settled uses waitFor after
 * every test to let worker threads finish, and hostServices and stopServices pair up bound
 * services.
 */
package com.ralledor.android56;

import static org.junit.Assert.assertTrue;

import org.apache.http.impl.client.DefaultHttpClient;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.ralledor.android56.dao.BasicDao;

import bizserver.BizServer;

/** Starts the server replacement with fresh seed data and points the app's hosts and version file at it. */
public class TestEnv {
	public static BizServer server;

	/** Call after the Application is created (MainApplication sets the hosts named in the code). */
	public static BizServer start() {
		// A previous server is stopped first, so each start brings fresh seed data on a new port.
		if (server != null)
			server.stop();
		try {
			// Port 0 lets the system choose a free port, which is read back through port().
			server = BizServer.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String base = "http://127.0.0.1:" + server.port();
		MyContext.SERVER_HOST = base + "/bizweb";
		MyContext.IMAGE_HOST = base + "/upload";
		MyContext.VERSION_XMLFILE_URL = base + "/downloads/android56-ems_version.xml";
		// Clearing attributes and cookies leaves the app logged out, so each test logs in itself.
		MyContext.obj().getAttrs().clear();
		((DefaultHttpClient) MyContext.obj().getHttpClient()).getCookieStore().clear();
		return server;
	}

	/**
	 * Stops the screens' countdown timers (java.util.Timer threads, e.g. the verify-code countdown), which
	 * would otherwise go on posting to the main looper after the test has ended.
	 */
	@SuppressWarnings("deprecation")
	public static void stopTimers() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				t.stop();
	}

	/**
	 * Static, so services outlive a single test until stopServices destroys and forgets them.
	 */
	static final java.util.List<ServiceController<? extends Service>> services = new java.util.ArrayList<>();

	/** The host's part of bindService: creates the services and hands their binders to the screens that bind them. */
	@SafeVarargs
	public static void hostServices(Class<? extends Service>... classes) {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> cls : classes) {
			ServiceController<? extends Service> sc = Robolectric.buildService(cls).create();
			Intent it = new Intent(app, cls);
			// onBind is called directly and its binder registered for this intent, so a screen's
			// bindService with an equal intent receives it.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it, new ComponentName(app, cls), sc.get().onBind(it));
			services.add(sc);
		}
	}

	/** Ends the services that hostServices created. */
	public static void stopServices() {
		for (ServiceController<? extends Service> sc : services)
			sc.destroy();
		services.clear();
	}

	/** Idles the main looper until done holds (background work posts back to it), 10 s at the most. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// 200 rounds of 50 ms give the 10 s limit. Each round idles the looper so callbacks posted
		// by worker threads run.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		// A final idle and check mean a condition met on the last round still passes; otherwise
		// the assertion fails the test.
		assertTrue(done.call());
	}

	/**
	 * The base of the tests: after each one it waits until no worker thread runs the app's code (a load, an
	 * upload, an image) and idles the main looper, so that no answer lands in the next test's set-up. The
	 * services' own loops are not waited for (their tests end them).
	 */
	public static class Settled {
		@After
		public void settle() throws Exception {
			final Thread main = Thread.currentThread();
			// A one-element array, because the lambda cannot assign a local variable.
			final int[] quiet = { 0 };
			waitFor(() -> {
				ShadowLooper.idleMainLooper(); // what lands may start more work: quiet three times in a row
				// Busy means a thread other than this one and BizService has a frame of the app's
				// classes or of the image loading task on its stack.
				boolean busy = Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != main
						&& !t.getKey().getName().equals("BizService") && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName()
								.startsWith("com.ralledor.") || f.getClassName().endsWith("LoadAndDisplayImageTask")));
				quiet[0] = busy ? 0 : quiet[0] + 1;
				return quiet[0] >= 3;
			});
		}
	}

	/** Server login through the app's DAO, as the login screen does. */
	public static void login(String username, String password) {
		// The assertion fails the test when the server refuses the login.
		assertTrue(new BasicDao(RuntimeEnvironment.getApplication(), null).loginServer(username, password));
	}
}
