/*
 * Exercises the input checks on the login, registration step 1 and step 2 screens without a
 * server. The type and click helpers, also used by AccountTest, idle the main looper after each
 * action so listeners and toasts have run before the assertions.
 */
package com.ralledor.android56.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.R;

/** The rules the account screens check before any server call. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends TestEnv.Settled {

	static void type(android.app.Activity a, int id, String text) {
		EditText et = (EditText) a.findViewById(id);
		// Focus moves to the field before the text changes, as when a user types into it.
		et.requestFocus();
		et.setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(android.app.Activity a, int id) {
		// performClick returns true only when a click listener is set, so a view without one fails
		// here.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// Stops countdown Timer threads a screen may have started.
		TestEnv.stopTimers();
	}

	@Test
	public void loginNeedsUserAndPasswordAndShowsVersion() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("1.2.5.20160525", ((android.widget.TextView) a.findViewById(R.id.tv_version)).getText().toString());
		click(a, R.id.btn_login);
		assertEquals("请输入用户名或手机号。", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_Login_user_name, "zhangsan");
		click(a, R.id.btn_login);
		assertEquals("请输入密码。", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void mobileFormatAndCodeLength() {
		RegStep1Activity a = Robolectric.buildActivity(RegStep1Activity.class,
				new Intent().putExtra("opType", "2")).setup().get();
		// Empty, ten digits, eleven digits not starting with 1, and twelve digits are all refused
		// with the same toast.
		for (String bad : new String[] { "", "1380013800", "23800138000", "138001380001" }) {
			type(a, R.id.cet_user_reg_mobicode, bad);
			click(a, R.id.btn_get_verifycode);
			assertEquals("请输入正确的手机号码。", ShadowToast.getTextOfLatestToast());
		}
		Button next = (Button) a.findViewById(R.id.btn_next_step);
		type(a, R.id.cet_user_reg_mobicode, "13800138000");
		type(a, R.id.cet_user_reg_verifycode, "12345");
		// A five-character code keeps the next button disabled.
		assertFalse(next.isEnabled());
		// six characters, but no code was sent to this mobile
		type(a, R.id.cet_user_reg_verifycode, "123456");
		// showedToast searches all toasts shown so far, not just the latest.
		assertTrue(ShadowToast.showedToast("当前手机号与获取验证码的手机号不一致！"));
		assertFalse(next.isEnabled());
	}

	@Test
	public void passwordLengthAndMatch() {
		java.util.HashMap<String, Object> regData = new java.util.HashMap<String, Object>();
		regData.put("mobile_code", "13800138000");
		RegStep2Activity a = Robolectric.buildActivity(RegStep2Activity.class,
				new Intent().putExtra("opType", "1").putExtra("regData", regData)).setup().get();
		type(a, R.id.cet_user_reg_pass1, "12345");
		type(a, R.id.cet_user_reg_pass2, "12345");
		click(a, R.id.btn_submit);
		// Five characters are refused on length before the two entries are compared.
		assertEquals("请输入6位以上密码！建议用字母数字组合。", ShadowToast.getTextOfLatestToast());
		type(a, R.id.cet_user_reg_pass1, "123456");
		// Six characters pass the length check, so the mismatch is what the toast reports.
		type(a, R.id.cet_user_reg_pass2, "123457");
		click(a, R.id.btn_submit);
		assertEquals("两次输入的密码不一致。", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
