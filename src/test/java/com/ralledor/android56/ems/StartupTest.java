/*
 * Drives StartupActivity, the splash, through its three exits. With nobody logged in it starts
 * LoginActivity. With a logged-in user it finishes with result code 1. After Back it starts
 * nothing. Each test calls TestEnv.start first, and any login has to happen before the activity is
 * built.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.base.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends TestEnv.Settled {

	@Test
	public void splashOpensLoginWhenNobodyIsLoggedIn() throws Exception {
		TestEnv.start();
		// setup() takes the activity through create, start and resume, so the splash's count is
		// already running when the wait begins.
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		waitFor(a);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void splashFinishesWithResultOneForALoggedInUser() throws Exception {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		waitFor(a);
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());
	}

	@Test
	public void splashLeftWithBackBeforeTheCountEndsOpensNothing() throws Exception {
		TestEnv.start();
		ActivityController<StartupActivity> c = Robolectric.buildActivity(StartupActivity.class).setup();
		StartupActivity a = c.get();
		a.onBackPressed();
		c.pause().stop().destroy();
		// Sleeps past the count, then idles the main looper, so any task the Timer posted would
		// run now and its started activity would show.
		Thread.sleep(4500);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	/** the splash counts seconds on a Timer thread, then posts to its handler */
	static void waitFor(StartupActivity a) throws Exception {
		// Either exit ends the wait: a started activity in the logged-out case, or finishing in
		// the logged-in one.
		TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || a.isFinishing());
	}
}
