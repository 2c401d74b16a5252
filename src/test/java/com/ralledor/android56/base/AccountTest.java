/*
 * Runs the account screens against a freshly started test server. It covers login results and
 * stored preferences, offline login after the server stops and the network goes away, two-step
 * registration of a company, password recovery through both entry screens, and the server's
 * refusals. Helpers chain screens by building the next screen from the intent the previous one
 * started, and read verification codes from the server database.
 */
package com.ralledor.android56.base;

import static com.ralledor.android56.TestEnv.waitFor;
import static com.ralledor.android56.base.AccountRulesTest.click;
import static com.ralledor.android56.base.AccountRulesTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.component.CustomRegionSelectBox;
import com.ralledor.android56.component.CustomSimpleCheckbox;

import kankan.wheel.widget.WheelView;

/** Login online and offline, registration, password recovery against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestEnv.Settled {

	@Before
	public void setUp() {
		// Each test gets fresh seed data, so registrations and password changes do not carry over.
		TestEnv.start();
	}

	static void awaitToast(final String text) throws Exception {
		// The toast follows a server reply on a worker thread, so it is waited for rather than
		// read at once.
		waitFor(() -> ShadowToast.showedToast(text));
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Types name and password, clicks login and waits until the screen closes; answers its result. */
	static int login(String user, String password) throws Exception {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.et_Login_user_name, user);
		type(a, R.id.et_Login_password, password);
		click(a, R.id.btn_login);
		// Login closes the screen when done. Its result code is 2 after a server login and 1 after
		// an offline one, as the tests below assert.
		waitFor(a::isFinishing);
		return shadowOf(a).getResultCode();
	}

	static String sentCode(String mobile) throws Exception {
		// Reads the code the server stored for the mobile, so no message has to be received.
		return (String) TestEnv.server.db.scalar("SELECT code FROM verify_codes WHERE mobile = ?", mobile);
	}

	/** Step 1 from the login screen's link (R.id of the link): mobile, code; answers the started step 2 intent. */
	static RegStep1Activity step1(int link, String mobile) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, link);
		Intent it = shadowOf(login).getNextStartedActivity();
		assertEquals(RegStep1Activity.class.getName(), it.getComponent().getClassName());
		// The new-user link must start step 1 with opType 1, and the other link with 2.
		assertEquals(link == R.id.rl_new_user_reg ? "1" : "2", it.getStringExtra("opType"));
		final RegStep1Activity a = Robolectric.buildActivity(RegStep1Activity.class, it).setup().get();
		type(a, R.id.cet_user_reg_mobicode, mobile);
		click(a, R.id.btn_get_verifycode);
		// The get-code button turning disabled marks that the request went through.
		waitFor(() -> !a.findViewById(R.id.btn_get_verifycode).isEnabled());
		return a;
	}

	/** The next screen of this class that was started (earlier starts of other screens are skipped). */
	static Intent started(final Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent it;
			// Drains the application's queue of started screens, dropping screens of other
			// classes, until a match is found.
			while (found[0] == null && (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (cls.getName().equals(it.getComponent().getClassName()))
					found[0] = it;
			return found[0] != null;
		});
		return found[0];
	}

	/** Step 2: password twice, submit, confirm the success dialog; answers its text. */
	static String step2(Intent it, String password) throws Exception {
		assertEquals(RegStep2Activity.class.getName(), it.getComponent().getClassName());
		final RegStep2Activity a = Robolectric.buildActivity(RegStep2Activity.class, it).setup().get();
		type(a, R.id.cet_user_reg_pass1, password);
		type(a, R.id.cet_user_reg_pass2, password);
		click(a, R.id.btn_submit);
		// A ProgressDialog is an AlertDialog too, so it is excluded in order to wait for the
		// result dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(dlg).getMessage().toString();
		// Confirming the dialog closes step 2 with result code 2, the code handed back to step 1
		// in the tests.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(2, shadowOf(a).getResultCode());
		return msg;
	}

	@After
	public void tearDown() {
		// Stops the verification countdown threads so they do not post into the next test.
		TestEnv.stopTimers();
	}

	@Test
	public void loginOnlineRefusesAWrongPasswordThenRemembersTheUser() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("聚物流站点版", ((android.widget.TextView) a.findViewById(R.id.app_type)).getText().toString());
		type(a, R.id.et_Login_user_name, "zhangsan");
		type(a, R.id.et_Login_password, "bad");
		click(a, R.id.btn_login);
		awaitToast("用户或密码错误!");
		assertFalse(a.isFinishing());

		type(a, R.id.et_Login_password, "123456");
		// Clicking the checkbox outline ticks remember password.
		click(a, R.id.ll_simple_checkbox_outline); // remember password
		click(a, R.id.btn_login);
		waitFor(a::isFinishing);
		assertEquals(2, shadowOf(a).getResultCode());
		// The login stores the username and a last login time in the android56 preferences and
		// sets client and station on MyContext.
		SharedPreferences spf = a.getSharedPreferences("android56", Context.MODE_PRIVATE);
		assertEquals("zhangsan", spf.getString("username", null));
		assertNotNull(spf.getString("last_login_time", null));
		assertEquals("速达物流", MyContext.obj().getClient().getName());
		assertEquals("3001", MyContext.obj().getStation().getId());

		// the next login screen is filled in
		LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("zhangsan", text(b, R.id.et_Login_user_name));
		assertEquals("123456", text(b, R.id.et_Login_password));
		assertTrue(((CustomSimpleCheckbox) b.findViewById(R.id.csc_remember_password)).getSelectedValue());
	}

	@Test
	public void loginOfflineAcceptsTheUserOfAnEarlierServerLoginAndRefusesAnotherPassword() throws Exception {
		// The first login is online and leaves behind what the offline check uses later.
		TestEnv.login("zhangsan", "123456");
		// Clearing attributes logs out in memory. Stopping the server and clearing the active
		// network make the next login take the offline path.
		MyContext.obj().getAttrs().clear();
		TestEnv.server.stop();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		// Result code 1 marks the offline login, and client and user come back from the earlier
		// login's data.
		assertEquals(1, login("zhangsan", "123456"));
		assertEquals("速达物流", MyContext.obj().getClient().getName());
		assertEquals("zhangsan", MyContext.obj().getUsername());

		// a password other than the stored one is refused offline
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.et_Login_user_name, "zhangsan");
		type(a, R.id.et_Login_password, "654321");
		click(a, R.id.btn_login);
		// The offline refusal is read at once, without waiting, unlike the online case.
		assertEquals("你还没有登录过或用户名或密码错误。", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void registrationOfANewCompanyThenLoginAsItsUser() throws Exception {
		String mobile = "13912345678";
		RegStep1Activity a = step1(R.id.rl_new_user_reg, mobile);
		assertEquals("新用户注册", ((android.widget.TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_company_info).getVisibility());
		String code = sentCode(mobile);
		assertEquals(6, code.length());

		type(a, R.id.cet_company_name, "鹏程物流");
		type(a, R.id.cet_contact_name, "陈经理");
		// region on the wheels: 广东省 / 深圳市 / 南山区
		CustomRegionSelectBox box = (CustomRegionSelectBox) a.findViewById(R.id.crsb_region_select);
		// The region box's icon opens a popup with three wheels.
		click(a, R.id.crsb_icon);
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((WheelView) pop.findViewById(R.id.id_province)).setCurrentItem(3);
		((WheelView) pop.findViewById(R.id.id_city)).setCurrentItem(1);
		((WheelView) pop.findViewById(R.id.id_district)).setCurrentItem(2);
		pop.findViewById(R.id.btn_confirm).performClick();
		assertEquals("广东省.深圳市.南山区", ((android.widget.TextView) box.findViewById(R.id.crsb_main)).getText().toString());

		type(a, R.id.cet_user_reg_verifycode, code);
		// The button enables once the six-character code is typed for the mobile it was sent to.
		assertTrue(a.findViewById(R.id.btn_next_step).isEnabled());
		click(a, R.id.btn_next_step);
		// Step 2 is awaited among the started screens, since it may start later.
		Intent it = started(RegStep2Activity.class);
		@SuppressWarnings("unchecked")
		Map<String, Object> regData = (Map<String, Object>) it.getSerializableExtra("regData");
		// The district chosen on the wheels travels to step 2 inside regData.
		assertEquals("440305", regData.get("district_id"));

		assertEquals("恭喜，用户注册成功！点“确认”按钮返回登录页面。", step2(it, "abc123"));
		// Handing step 2's result code 2 back to step 1 makes step 1 finish.
		shadowOf(a).receiveResult(it, 2, null);
		assertTrue(a.isFinishing());

		// the new user (the mobile is its username) logs in to its new company
		assertEquals(2, login(mobile, "abc123"));
		assertEquals("鹏程物流", MyContext.obj().getClient().getName());
		// The server created the new company's station in the district picked on the wheels.
		assertEquals("南山区", TestEnv.server.db.scalar("SELECT district_name FROM stations WHERE client_id = ?",
				MyContext.obj().getClient().getId()));
	}

	@Test
	public void passwordRecoveryThroughBothScreensReplacesTheOldPassword() throws Exception {
		String mobile = "13800138000"; // zhangsan
		final RegStep1Activity a = step1(R.id.tv_reset_password, mobile);
		assertEquals("找回密码", ((android.widget.TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.ll_company_info).getVisibility());
		type(a, R.id.cet_user_reg_verifycode, sentCode(mobile));
		click(a, R.id.btn_next_step);
		assertEquals("恭喜，重置密码成功！点“确认”按钮返回登录页面。",
				step2(started(RegStep2Activity.class), "newpass1"));
		assertEquals(2, login("zhangsan", "newpass1"));
		// Reset so the awaited toast can only come from the attempt with the old password.
		ShadowToast.reset();
		final LoginActivity old = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(old, R.id.et_Login_user_name, "zhangsan");
		type(old, R.id.et_Login_password, "123456");
		click(old, R.id.btn_login);
		awaitToast("用户或密码错误!");

		// ResetPasswdActivity (nothing in the app starts it) does the same when launched
		final ResetPasswdActivity r = Robolectric.buildActivity(ResetPasswdActivity.class).setup().get();
		type(r, R.id.cet_user_reg_mobicode, mobile);
		click(r, R.id.btn_get_verifycode);
		// Waits for the countdown to start, as in step 1.
		waitFor(() -> !r.findViewById(R.id.btn_get_verifycode).isEnabled());
		type(r, R.id.cet_user_reg_verifycode, sentCode(mobile));
		assertTrue(r.findViewById(R.id.btn_next_step).isEnabled());
		click(r, R.id.btn_next_step);
		// The reset screen hands over to the same step 2 screen.
		step2(started(RegStep2Activity.class), "second2");
		assertEquals(2, login(mobile, "second2"));
	}

	@Test
	public void serverRefusals() throws Exception {
		// recovery for an unknown mobile: MOBILE_NOT_REG
		RegStep1Activity a = Robolectric.buildActivity(RegStep1Activity.class,
				new Intent().putExtra("opType", "2")).setup().get();
		type(a, R.id.cet_user_reg_mobicode, "13611112222");
		click(a, R.id.btn_get_verifycode);
		awaitToast("当前手机号还没有绑定用户。");
		final ResetPasswdActivity r = Robolectric.buildActivity(ResetPasswdActivity.class).setup().get();
		// Without the reset, the first screen's toast would satisfy the second wait.
		ShadowToast.reset();
		type(r, R.id.cet_user_reg_mobicode, "13611112222");
		click(r, R.id.btn_get_verifycode);
		awaitToast("当前手机号还没有绑定用户。");

		// registration with a mobile already registered: refused, and next step blocked
		RegStep1Activity b = Robolectric.buildActivity(RegStep1Activity.class,
				new Intent().putExtra("opType", "1")).setup().get();
		type(b, R.id.cet_user_reg_mobicode, "13900139000");
		click(b, R.id.btn_get_verifycode);
		awaitToast("该手机号已经注册过！");
		// Next step is refused locally, with a toast shown at once.
		click(b, R.id.btn_next_step);
		assertEquals("该用户已经注册过，请重新输入手机号！", ShadowToast.getTextOfLatestToast());

		// a wrong verification code
		final RegStep1Activity c = Robolectric.buildActivity(RegStep1Activity.class,
				new Intent().putExtra("opType", "2")).setup().get();
		type(c, R.id.cet_user_reg_mobicode, "13900139000");
		click(c, R.id.btn_get_verifycode);
		waitFor(() -> !c.findViewById(R.id.btn_get_verifycode).isEnabled());
		// Chooses six digits that surely differ from the code that was sent.
		String wrong = sentCode("13900139000").equals("000000") ? "111111" : "000000";
		type(c, R.id.cet_user_reg_verifycode, wrong);
		click(c, R.id.btn_next_step);
		awaitToast("验证码错误或已过期！");
		// No screen is started after the refused code.
		assertNull(shadowOf(c).peekNextStartedActivity());
	}
}
