/*
 * Runs the app from its manifest launcher under Robolectric with native graphics and its two
 * services hosted. It steps through the guide pages, the login and the main tabs, saving a PNG of
 * each. Results from the login and guide screens are passed back by hand, innermost first, before
 * the launcher is made visible. shot numbers its files with a shared counter so the directory
 * lists the screens in the order they were shown.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.service.BasicGPService;
import com.ralledor.android56.service.BizService;

/**
 * The start: runs the app under Robolectric (its host here) from the manifest's launcher against the
 * server replacement, walks the first run (guide, login as a seeded user) to the main screen and its
 * tabs, and writes a PNG of each screen it showed to target/screens/. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Counts shots in this test instance, so the first file is numbered 01.
	 */
	int shots = 0;

	@Test
	public void start() throws Exception {
		TestEnv.start();
		TestEnv.hostServices(BizService.class, BasicGPService.class);
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the run follows whichever launcher the app
		// declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// as the host does: an activity that starts another while it launches shows its window only
		// when it is back on top, after the entry screens' results
		ActivityController<? extends Activity> host = Robolectric.buildActivity(launcher, launch).create().start()
				.postCreate(null).resume();
		Activity main = host.get();

		// The first intent the launcher starts is taken as the guide.
		Intent guideIntent = shadowOf(main).getNextStartedActivity();
		Activity guide = Robolectric.buildActivity(WhatsNewActivity.class, guideIntent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.whatsnew_viewpager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			// smoothScroll false shows each page at once, so the shot captures it without an
			// animation in progress.
			pager.setCurrentItem(page, false);
			shot(guide, "guide-" + page);
		}
		guide.findViewById(R.id.btn_start).performClick();

		Intent loginIntent = shadowOf(guide).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(com.ralledor.android56.base.LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.et_Login_user_name)).setText("zhangsan");
		((EditText) login.findViewById(R.id.et_Login_password)).setText("123456");
		shot(login, "login");
		login.findViewById(R.id.btn_login).performClick();
		TestEnv.waitFor(login::isFinishing);
		// The login must finish with result code 2, which is then passed on to the guide.
		assertEquals(2, shadowOf(login).getResultCode());
		shadowOf(guide).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		// The guide's result goes to the launcher only after the guide has received the login's
		// result.
		shadowOf(main).receiveResult(guideIntent, shadowOf(guide).getResultCode(), null);
		host.visible();
		// Waits until the tab's summary text starts with "总计", which shows the main screen has
		// loaded its data.
		TestEnv.waitFor(() -> ((TextView) main.findViewById(R.id.tv_tab_nothing)).getText().toString().startsWith("总计"));

		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		for (int t = 0; t < tabs.getTabWidget().getTabCount(); t++) {
			tabs.setCurrentTab(t);
			shot(main, "main-" + t);
		}
		// Stops the services that hostServices started.
		TestEnv.stopServices();
	}

	void shot(Activity activity, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// The window has no real size here, so the root is measured exactly at 480 by 800 and laid
		// out at that size.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white fill gives the PNG an opaque background where views draw nothing.
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		// For example, the fifth shot named main-0 is written as 05-main-0.png.
		File out = new File("target/screens/" + String.format("%02d-", ++shots) + name + ".png");
		// mkdirs creates target/screens on the first shot and changes nothing on later ones.
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("screen: " + out.getAbsolutePath());
	}
}
