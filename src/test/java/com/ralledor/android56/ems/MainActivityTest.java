/*
 * Drives the launcher flow. setUp starts the environment and hosts the business and GPS services
 * so that bindings resolve; tearDown stops them. start takes MainActivity through resume without
 * making it visible, next asserts the class of the next started screen and consumes it, and login
 * fills in the login screen, waits for it to finish and hands its result back to the opener. The
 * tests cover the first run (guide, login, five tabs, two bound services), a stored user who keeps
 * a live session or is sent to login once the server restarts, and the two-back exit, caught with
 * a SecurityManager.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.base.LoginActivity;
import com.ralledor.android56.service.BasicGPService;
import com.ralledor.android56.service.BizService;

/** The launcher, the first-run guide, the login, the five tabs and the bound services. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestEnv.Settled {
	SharedPreferences prefs;

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.hostServices(BizService.class, BasicGPService.class);
		// The preferences are read after TestEnv.start, so the tests see the freshly started
		// environment's store.
		prefs = MyContext.prefs(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Stopping the hosted services keeps their connections from carrying over into the next
		// test.
		TestEnv.stopServices();
	}

	/**
	 * The launcher as the host starts it: its window shows (visible()) only when it is back on top, after
	 * the entry screens it starts while launching have returned.
	 */
	static ActivityController<MainActivity> start() {
		// The chain stops at resume; a test calls visible() only after the screens started during
		// launch have returned.
		return Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
	}

	/** The launcher again, as the first screen of the task (the app records no screen before it). */
	static MainActivity relaunch() {
		((MainApplication) RuntimeEnvironment.getApplication()).setPrevActivityName(null);
		return start().get();
	}

	static Intent next(android.app.Activity a, Class<?> cls) {
		// Robolectric hands out each started intent once, so repeated calls walk through the
		// starts in order; with none left it returns null and the next line fails.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	/** Logs in on the started login screen and hands its result back to the screen that opened it. */
	static int login(android.app.Activity opener, Intent it) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
		((EditText) login.findViewById(R.id.et_Login_user_name)).setText("zhangsan");
		((EditText) login.findViewById(R.id.et_Login_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// The login finishes asynchronously, so the test waits for isFinishing before it reads the
		// result code.
		TestEnv.waitFor(login::isFinishing);
		// Robolectric does not deliver activity results by itself; this passes the code to the
		// opener with no data, and the idle lets the opener react.
		shadowOf(opener).receiveResult(it, shadowOf(login).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		return shadowOf(login).getResultCode();
	}

	@Test
	public void firstRunGuideThenLoginShowsFiveTabsAndBindsServices() throws Exception {
		ActivityController<MainActivity> host = start();
		MainActivity main = host.get();
		Intent guideIntent = next(main, WhatsNewActivity.class);
		WhatsNewActivity guide = Robolectric.buildActivity(WhatsNewActivity.class, guideIntent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.whatsnew_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Moving to the last page should mark the third dot as selected once the looper has run
		// the page change.
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		ImageView dot2 = (ImageView) guide.findViewById(R.id.page2);
		assertEquals(R.drawable.whats_new_dot_selected, shadowOf(dot2.getDrawable()).getCreatedFromResId());
		guide.findViewById(R.id.btn_start).performClick();
		// Pressing start clears the first-entry flag before login is opened, so the guide is not
		// shown again.
		assertFalse(prefs.getBoolean("is_first_enter", true));
		assertEquals(2, login(guide, next(guide, LoginActivity.class)));
		assertTrue(guide.isFinishing());
		// After login the guide finishes itself, and its result is relayed to the launcher the
		// same way as login's.
		shadowOf(main).receiveResult(guideIntent, shadowOf(guide).getResultCode(), null);
		host.visible();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		// the first tab lists the logged-in courier's tasks
		TestEnv.waitFor(() -> "总计：12 条记录".equals(((TextView) main.findViewById(R.id.tv_tab_nothing)).getText().toString()));
		// One connection for each hosted service, the business service and the GPS service.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertNotNull(BizService.obj());
	}

	@Test
	public void storedUserGoesStraightToMainWhileItsSessionLivesElseToLogin() throws Exception {
		// With the first-entry flag off, the launcher skips the guide and goes straight to login.
		prefs.edit().putBoolean("is_first_enter", false).commit();
		ActivityController<MainActivity> host = start();
		MainActivity main = host.get();
		assertEquals(2, login(main, next(main, LoginActivity.class)));
		host.visible();
		assertEquals("zhangsan", prefs.getString("username", null));
		// Null means the relaunch started nothing, because the stored session is still live.
		assertNull(shadowOf(relaunch()).getNextStartedActivity());
		TestEnv.start(); // the server restarts: the session is gone
		// The stored user is set again after the restart, so the relaunch reaches login because
		// the session check fails, not because no user is stored.
		MyContext.obj().setAttr(MyContext.USERNAME, "zhangsan");
		next(relaunch(), LoginActivity.class);
	}

	@Test
	public void backTwiceEndsTheApp() {
		prefs.edit().putBoolean("is_first_enter", false).commit();
		MainActivity main = start().get();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only arms the exit.
		assertFalse(main.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// Allows every permission but turns System.exit into an exception, so the second press can
		// be observed without ending the test JVM; the finally block puts the previous manager
		// back.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// The activity is finished before the exit call, which the exception then cut short.
		assertTrue(main.isFinishing());
	}
}
