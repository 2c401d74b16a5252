/*
 * First step of password recovery or registration: it checks a mobile number, asks the member
 * service to send an SMS verification code, allows the next step only for a six-character code,
 * then hands off to RegStep2Activity. onGetVerifyCodeClick runs the request on a worker thread and
 * posts the result to handler; on success it records the number the code was sent to, and handler
 * starts a Timer countdown that keeps the resend button disabled. The code field is given handler,
 * and EDIT_TEXT_VALUE_CHANGE messages carrying its text enable Next only when the current number
 * still matches the recorded one. opType "1" means registration and anything else reset, and reset
 * can switch to registration when the service reports the number is not registered.
 */
package com.ralledor.android56.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.MyDialog;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.util.StringHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ResetPasswdActivity extends BaseActivity {
	private TextView tvTitle;
	private ClearEditText cetMobiCode;
	private ClearEditText cetVerifyCode;
	private Button btnGetVerifyCode;
	private Button btnNextStep;

	/**
	 * Number the last code was sent to; set only after a successful send and compared in handler
	 * so the flow cannot continue with an edited number.
	 */
	private String verifyMobiCode;

	private ProgressDialog progressDialog;// 获取验证码对话框
	private BasicDao basicDao;

	/**
	 * Seconds elapsed in the resend countdown; incremented on the Timer thread and read on the UI
	 * thread when the label is formatted.
	 */
	private int seconds;
	
	private String opType;	// 操作类型: 1: 新用户注册; 2: 找回密码(默认);
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 自定义用户标题
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_activity_reset_passwd);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_common);

		opType = getIntent().getStringExtra("opType");
		// A missing extra defaults to reset mode; any value other than "1" also behaves as reset.
		if(opType == null) opType = "2";
		
		tvTitle = (TextView) findViewById(R.id.tv_common_title);
		if(opType.equals("1")) {
			title = "新用户注册";
		} else {
			title = "找回密码";
		}
		tvTitle.setText(title);
		ImageView btnReturn = (ImageView) findViewById(R.id.iv_common_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyDialog.confirm(
						ResetPasswdActivity.this,
						"“" + title + "”还没有完成，要放弃吗？",
						"确定",
						"取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ResetPasswdActivity.this.finish();
							}
						}
				).show();
			}
			
		});
		
		cetMobiCode = (ClearEditText) findViewById(R.id.cet_user_reg_mobicode);
		cetVerifyCode = (ClearEditText) findViewById(R.id.cet_user_reg_verifycode);
		btnGetVerifyCode = (Button) findViewById(R.id.btn_get_verifycode);
		btnNextStep = (Button) findViewById(R.id.btn_next_step);

		// Lets the code field send its text changes to handler, which decides whether Next is
		// enabled.
		cetVerifyCode.setHandler(handler);
		
		// No handler is passed here; results are taken from serviceInvoke's return value and
		// posted to handler by the worker.
		basicDao = new BasicDao(this, null);
	}

	public void onGetVerifyCodeClick(View v) {
		final String mobiCode = cetMobiCode.getText().toString();
		// Requires 11 digits starting with 1: "13800000000" passes, while "23800000000" or a
		// 10-digit number fails.
		Pattern pattern = Pattern.compile("^1\\d{10}$");
		if (StringHelper.IsNullOrEmpty(mobiCode)
				|| !pattern.matcher(mobiCode).matches()) {
			Toast.makeText(ResetPasswdActivity.this, "请输入正确的手机号码。", Toast.LENGTH_LONG).show();
			return;
		}

		progressDialog = ProgressDialog.show(ResetPasswdActivity.this, "", "正在获取验证码...",
				true);
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			public void run() {
				try {
					JSONObject param = new JSONObject();
					param.put("mobile", mobiCode);
					
					// Only reset mode adds op_type; registration sends just the mobile number.
					if(opType.equals("2")) {
						// 重置密码
						param.put("op_type", "GET_PASSWD");
					}
					Map<String, Object> resultMap = basicDao.serviceInvoke("api.MemberService", "checkAndSendVerifyCode", param, true, "获取验证码失败!请稍后重试或联系技术支持！");

					Message msg = new Message();
					if (resultMap != null && resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					} else {
						// Records the number currently in the field as the one the code went to.
						verifyMobiCode = cetMobiCode.getText().toString();
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.obj = resultMap;
					}
					handler.sendMessage(msg);
				} catch (Exception ex) {
					Message msg = new Message();
					msg.what = MsgTypes.COMMIT_FAILED;
					msg.obj = ex.getMessage();
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 matches onNextStepClick, and result 2 is set by RegStep2Activity on
		// success or when abandoned, so both screens close.
		if(requestCode == 1 && resultCode == 2) {
			ResetPasswdActivity.this.finish();
		}
	}

	public void onNextStepClick(View v) {
		Intent it = new Intent(ResetPasswdActivity.this, RegStep2Activity.class);
		
		it.putExtra("type", opType);
		it.putExtra("mobile_code", cetMobiCode.getText().toString());
		it.putExtra("verify_code", cetVerifyCode.getText().toString());
		// RegStep2Activity 读取 "opType" 与 "regData"
		it.putExtra("opType", opType);
		// A HashMap is Serializable, so RegStep2Activity can restore it with getSerializableExtra.
		HashMap<String, Object> regData = new HashMap<String, Object>();
		regData.put("mobile_code", cetMobiCode.getText().toString());
		regData.put("verify_code", cetVerifyCode.getText().toString());
		it.putExtra("regData", regData);
		ResetPasswdActivity.this.startActivityForResult(it, 1);
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Runs for every message, including text changes and countdown ticks when no dialog is
			// showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			switch (msg.what) {
			case MsgTypes.EDIT_TEXT_VALUE_CHANGE:
				String verifyCode = msg.obj.toString();
				// Any length other than six disables Next and stops here.
				if (verifyCode.length() != 6) {
					btnNextStep.setEnabled(false);
					btnNextStep.setBackgroundResource(R.drawable.shape_corner_gray_button);
					return;
				}

				String mobiCode = cetMobiCode.getText().toString();
				Pattern pattern = Pattern.compile("^1\\d{10}$");
				if (StringHelper.IsNullOrEmpty(mobiCode)
						|| !pattern.matcher(mobiCode).matches()) {
					Toast.makeText(ResetPasswdActivity.this, "请输入正确的手机号码。",
							Toast.LENGTH_LONG).show();
					// Clears the code so it is entered again after the number is corrected.
					cetVerifyCode.setText("");
					return;
				}

				// Fails when no code has been sent yet or the number was changed after sending;
				// the number field is then cleared.
				if (verifyMobiCode == null
						|| !verifyMobiCode.equals(mobiCode)) {
					Toast.makeText(ResetPasswdActivity.this, "当前手机号与获取验证码的手机号不一致！", Toast.LENGTH_LONG)
							.show();
					cetMobiCode.setText("");
					return;
				}

				btnNextStep.setEnabled(true);
				if (MyContext.obj().getThemeId() == R.style.LbexTheme) {
					btnNextStep
							.setBackgroundResource(R.drawable.lbex_selector_corner_standard_button);
				} else {
					btnNextStep
							.setBackgroundResource(R.drawable.selector_corner_standard_button);
				}
				break;

			case MsgTypes.COMMIT_SUCCESS: // 获取验证码成功
				btnGetVerifyCode.setEnabled(false);
				btnGetVerifyCode.setText("60秒后再次获取");
				btnGetVerifyCode
						.setBackgroundResource(R.drawable.shape_corner_gray_button);
				// Restarts the count; the Timer fires at once and then every second. With
				// TIMESPAN_GET_VERIFYCODE at 60, ticks 1 to 59 show 59 down to 1 seconds, and tick
				// 60 cancels the timer and re-enables the button.
				seconds = 0;
				final Timer timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					public void run() {
						seconds++;
						if (seconds < MyContext.TIMESPAN_GET_VERIFYCODE) {
							// The Timer runs on its own thread, so it posts to handler instead of
							// touching views.
							handler.sendEmptyMessage(0x9001);
						} else {
							timer.cancel();
							handler.sendEmptyMessage(0x9002);
						}
					}
				};

				timer.schedule(timerTask, 0, 1000);
				break;

			case 0x9001:
				btnGetVerifyCode.setText(String.format("%d秒后再次获取", MyContext.TIMESPAN_GET_VERIFYCODE - seconds));
				break;

			case 0x9002:
				btnGetVerifyCode.setEnabled(true);
				btnGetVerifyCode.setText("免费获取验证码");
				if (MyContext.obj().getThemeId() == R.style.LbexTheme) {
					btnGetVerifyCode
							.setBackgroundResource(R.drawable.lbex_selector_corner_standard_button);
				} else {
					btnGetVerifyCode
							.setBackgroundResource(R.drawable.selector_corner_standard_button);
				}
				break;

			case MsgTypes.COMMIT_FAILED:
				// Registration is offered when already in registration mode, or when the APP_MODE
				// preference (default 1) is neither 1 nor 2; e.g. APP_MODE 3 in reset mode offers
				// it, APP_MODE 1 shows a toast.
				if(msg.obj.toString().equals("MOBILE_NOT_REG")) {
					boolean canRegister = opType.equals("1");
					if(!canRegister) {
						int appMode = MyContext.prefs(ResetPasswdActivity.this).getInt("APP_MODE", 1);
						canRegister = appMode != 1 && appMode != 2;
					}
					if(canRegister) {
						MyDialog.confirm(
								ResetPasswdActivity.this,
								"当前手机号还没有注册用户。",
								"注册",
								"返回", 
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Switches this screen into registration mode in place, so
										// later code requests omit op_type and the next step
										// receives opType "1".
										opType = "1";	// 注册
										title = "新用户注册";
										tvTitle.setText(title);
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										ResetPasswdActivity.this.finish();
									}
								}
						).show();
					} else {
						Toast.makeText(ResetPasswdActivity.this, "当前手机号还没有绑定用户。", Toast.LENGTH_LONG).show();
					}					
				} else {
					Toast.makeText(ResetPasswdActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				}
				break;
			}

		}
	};

	@SuppressWarnings("unused")
	private Map<String, Object> getSimulationData() {
		Map<String, Object> rtnMap = new HashMap<String, Object>();
		rtnMap.put("status", "Success");
		return rtnMap;
	}
}
