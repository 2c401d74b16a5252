/*
 * Collects a username and password, then checks them either against the server on a background
 * thread or, with no network, against locally stored user data through BasicDao. It tells the
 * calling activity the outcome through a result code and then closes. Every outcome goes through
 * the main-looper handler. The handler dismisses the progress dialog, saves the remembered
 * credentials and login times to the "android56" preferences, and shows the error text on failure.
 * onCreate reads the same preference keys to prefill the fields, so the key names written in the
 * handler and read there must stay in step.
 */
package com.ralledor.android56.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.CustomSimpleCheckbox;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.util.DatetimeHelper;
import com.ralledor.android56.util.StringHelper;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 用户登录界面,登录成功后返回结果并关闭
 */
public class LoginActivity extends BaseActivity {
	private ClearEditText cetUsername; // 用户名(手机号)输入框

	private CustomSimpleCheckbox cscRememberPassword; // 是否记住密码复选框
	private TextView tvAppType, tvVersion;
	private ClearEditText cetPassword; // 登录密码输入框
	private RelativeLayout rlNewUserReg;
	/**
	 * Built in onCreate with the handler, so login results come back as messages with what set to
	 * one of the MsgTypes codes.
	 */
	private BasicDao dataDao; // 用户相关数据访问对象
	private ProgressDialog progressDlg; // 显示进度提示对话框
	/**
	 * Assigned in onCreate before any login can start; the handler relies on it being non-null.
	 */
	SharedPreferences spf;

	/**
	 * 通过dataDao 访问数据服务端之后的回调函数
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The dialog only exists on the network path; offline results arrive with it null,
			// hence the check.
			if (progressDlg!=null&&progressDlg.isShowing())
				progressDlg.dismiss();
			SharedPreferences.Editor editor = spf.edit();
			// 是否记住密码
			boolean rememberPassword = cscRememberPassword.getSelectedValue();
			switch (msg.what) {
			// A server login stamps both last_login_time and last_enter_time with the same current
			// time and returns result code 2. A local login leaves those times alone and returns
			// 1, so the caller can tell which path succeeded.
			case MsgTypes.LOGIN_SERVER_SUCCESS: {// 登录成功，并记录登录时间
				editor.putBoolean("isselect", rememberPassword);
				editor.putString("username", cetUsername.getText().toString());
				// The password is only kept while the box is checked; otherwise it is removed, so
				// onCreate cannot restore a stale one.
				if (rememberPassword)
					editor.putString("password", cetPassword.getText().toString());
				else
					editor.remove("password");
				editor.putString("last_login_time",
						DatetimeHelper.FormatDatetime(new Date()));
				editor.putString("last_enter_time",
						DatetimeHelper.FormatDatetime(new Date()));
				// commit writes synchronously, so the preferences are on disk before finish hands
				// control back to the caller.
				editor.commit();
				setResult(2);
				finish();
				break;
			}
			case MsgTypes.LOGIN_SUCCESS: {// 本地登录成功
				editor.putBoolean("isselect", rememberPassword);
				editor.putString("username", cetUsername.getText().toString());
				if (rememberPassword)
					editor.putString("password", cetPassword.getText().toString());
				else
					editor.remove("password");
				editor.commit();
				setResult(1);
				finish();
				break;
			}
			// Failures keep the activity open for another try; these codes require msg.obj to
			// carry the text, since toString is called on it.
			case MsgTypes.NOT_NETWORK_ENABLE:
			case MsgTypes.USER_OR_PASSWORD_ERROR:
			case MsgTypes.NETWORK_ERROR:
			case MsgTypes.HTTP_INVOKE_FAIL:
				Toast.makeText(LoginActivity.this, msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lb_activity_login);
		// The handler is a field initializer, so it already exists when it is passed here.
		dataDao = new BasicDao(this, handler);
		cetUsername = (ClearEditText) findViewById(R.id.et_Login_user_name);
		cetPassword = (ClearEditText) findViewById(R.id.et_Login_password);
		
		cscRememberPassword = (CustomSimpleCheckbox) findViewById(R.id.csc_remember_password);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		tvAppType = (TextView) findViewById(R.id.app_type);
		rlNewUserReg = (RelativeLayout) findViewById(R.id.rl_new_user_reg);
		// 设置APP产品名称
		if (MyContext.APP_MODE == 2
				|| MyContext.APP_MODE == 1
				|| MyContext.APP_MODE == 3) {
			tvAppType.setText("聚物流站点版");
		} else {
			if (MyContext.APP_MODE == 4) {
				tvAppType.setText("聚物流客户版");
			} else {
				if (MyContext.APP_MODE == 6
						|| MyContext.APP_MODE == 7) {
					tvAppType.setText("远航商贸");
				} else {
					if (MyContext.APP_MODE == 5) {
						tvAppType.setText("聚物流司机版");
					}
				}
			}
		}
		// 如果记住密码
		spf = getSharedPreferences("android56", Context.MODE_PRIVATE);
		// The password is restored only when the saved remember flag is true, but the username
		// below is restored whenever one was saved.
		if (spf.getBoolean("isselect", false)) {
			cetPassword.setText(spf.getString("password", null));
			cscRememberPassword.setSelectedValue(true);
		}
		// 显示上次登录名
		if (spf.getString("username", null) != null)
			cetUsername.setText(spf.getString("username", null));
		// APP_MODE 为3时不显示新用户注册按钮
		if (MyContext.APP_MODE == 3)
			rlNewUserReg.setVisibility(View.GONE);
		// Fallback shown if the package lookup fails.
		String currVersion = "1.0.0.19000101";
		try {
			currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tvVersion.setText(currVersion);
	}

	/*
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		// Back closes with result code 3, distinct from 1 and 2, so the caller can treat it as a
		// cancel; ret stays false on this path.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(3);
			finish();
			
		} else {
			ret=super.onKeyDown(keyCode, event); 
		}
		return ret;
	}

	/**
	 * 登录按钮单击事件响应函数
	 * 
	 * @param v
	 */
	public void loginButtonClick(View v) {
		final String username = cetUsername.getText().toString();
		// Both fields must be non-empty before any lookup; each check stops at the first missing
		// value.
		if (StringHelper.IsNullOrEmpty(username)) {
			Toast.makeText(this, "请输入用户名或手机号。", Toast.LENGTH_LONG).show();
			return;
		}
		final String password = cetPassword.getText().toString();
		if (StringHelper.IsNullOrEmpty(password)) {
			Toast.makeText(this, "请输入密码。", Toast.LENGTH_LONG).show();
			return;
		}
		Message message = new Message();
		// Network availability alone chooses server login or offline lookup.
		if (MyContext.isNetworkEnable(LoginActivity.this)) {
			// 显示登录进度对话框
			progressDlg = ProgressDialog.show(this, "", "正在登录...", true);
			// 通过开启一个线程，访问服务端认证用户信息并获取环境参数
			ExecutorService executorService = Executors
					.newSingleThreadExecutor();
			// A new single-thread executor per click runs loginServer off the UI thread; its
			// outcome returns only through the handler.
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					dataDao.loginServer(username, password);
				}
			});
		} else {
			JSONObject userEnv;
			// A null from findUserEnv is treated as unknown user or wrong password. On a match,
			// the environment, username and password go into MyContext before the success message,
			// so they are set when the caller resumes.
			if ((userEnv = dataDao.findUserEnv(username, password)) != null) {
				MyContext.obj().assignEnvInfo(userEnv);
				MyContext.obj().setAttr(MyContext.USERNAME, username);
				MyContext.obj().setAttr("password", password);
				message.what = MsgTypes.LOGIN_SUCCESS;
				// sendMessage only queues, so the handler runs after this click handler returns.
				handler.sendMessage(message);
			} else {
				message.what = MsgTypes.USER_OR_PASSWORD_ERROR;
				message.obj = "你还没有登录过或用户名或密码错误。";
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * 新用户注册单击事件响应函数
	 * 
	 * @param view
	 */
	public void onRegUserClick(View view) {
		// The same activity serves registration and password reset; opType "1" selects
		// registration here and "2" selects reset below.
		Intent it = new Intent(this, RegStep1Activity.class);
		it.putExtra("opType", "1");
		startActivity(it);
	}

	/**
	 * 重设登录密码单击事件响应函数
	 * 
	 * @param view
	 */
	public void onResetPasswordClick(View view) {
		Intent it = new Intent(this, RegStep1Activity.class);
		it.putExtra("opType", "2");
		startActivity(it);
	}
}
