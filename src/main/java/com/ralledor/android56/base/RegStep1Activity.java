/*
 * Runs the first step of registration or password recovery: the user enters a phone number,
 * requests an SMS verification code from the member service, then types the code, which the server
 * checks before RegStep2Activity opens. Each network call runs on its own single-thread executor
 * and reports back by posting a Message to the main-looper handler, which dismisses the progress
 * dialog and dispatches on msg.what. Shared fields tie the steps together: verifyMobiCode holds
 * the number the code was sent to, mobileUsed blocks registration after a failed request, and
 * regClient decides whether company fields are checked and forwarded. A successful code request
 * also starts a once-per-second countdown that later re-enables the request button.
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
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.CustomRegionSelectBox;
import com.ralledor.android56.component.MyDialog;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.model.ComplexAddress;
import com.ralledor.android56.util.StringHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegStep1Activity extends BaseActivity {
	private ClearEditText cetMobiCode;
	private ClearEditText cetVerifyCode;
	private LinearLayout llCompanyInfo;
	private ClearEditText cetCompanyName;
	private ClearEditText cetContactName;
	private CustomRegionSelectBox regionBox;
	private Button btnGetVerifyCode;
	private Button btnNextStep;
	/**
	 * Countdown counter, reset to 0 on each successful code request and incremented once per timer
	 * tick.
	 */
	private int seconds;
	/**
	 * Phone number recorded when a code request succeeded; the handler compares it with the
	 * current input so a code cannot be used with a different number.
	 */
	private String verifyMobiCode;
	/**
	 * "1" means registration and is the default; "2" adds op_type GET_PASSWD to the code request;
	 * any value other than "1" shows the password recovery title.
	 */
	private String opType;
	private String title;
	private TextView tvTitle;
	/**
	 * True only while the company section is visible; it makes the handler validate company fields
	 * and makes toNextStep forward them.
	 */
	private boolean regClient = false;
	/**
	 * Set true whenever a code request response contains error_msg, false otherwise; in
	 * registration mode onNextStepClick refuses to go on while it is true.
	 */
	private boolean mobileUsed = false;
	private ProgressDialog progressDialog;
	private HashMap<String, Object> regData;// 传给下一步的注册数据
	private BasicDao dao;
	/**
	 * 验证码检查通过[checkVerifyCode]
	 */
	public final static int CHECK_VERIFY_CODE_SUCCESS = 10000;
	/**
	 * 验证码检查未通过[checkVerifyCode]
	 */
	public final static int CHECK_VERIFY_CODE_FAIL = 10010;

	TabHost tabs;

	private String currTabId;
	private boolean needTriggerTabChangeEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_activity_reg_step1);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_common);
		// A missing extra falls back to registration mode.
		this.opType = getIntent().getStringExtra("opType");
		if (this.opType == null)
			this.opType = "1";
		this.tvTitle = (TextView) findViewById(R.id.tv_common_title);
		if (this.opType.equals("1"))
			this.title = "新用户注册";
		else
			this.title = "找回密码";
		this.tvTitle.setText(this.title);
		this.cetMobiCode = (ClearEditText) findViewById(R.id.cet_user_reg_mobicode);
		this.cetVerifyCode = (ClearEditText) findViewById(R.id.cet_user_reg_verifycode);
		this.btnGetVerifyCode = (Button) findViewById(R.id.btn_get_verifycode);
		this.btnNextStep = (Button) findViewById(R.id.btn_next_step);
		// The handler field is created by its initializer before onCreate runs, so it is non-null
		// here; the handler's EDIT_TEXT_VALUE_CHANGE case reads msg.obj as the entered code.
		this.cetVerifyCode.setHandler(handler);
		this.llCompanyInfo = (LinearLayout) findViewById(R.id.ll_company_info);
		this.cetCompanyName = (ClearEditText) findViewById(R.id.cet_company_name);
		this.cetContactName = (ClearEditText) findViewById(R.id.cet_contact_name);
		this.regionBox = (CustomRegionSelectBox) findViewById(R.id.crsb_region_select);
		// The company section appears only in registration mode and only when APP_MODE is 1, 2 or
		// 3.
		if ((MyContext.APP_MODE == 1 || MyContext.APP_MODE == 2 || MyContext.APP_MODE == 3)
				&& this.opType.equals("1")) {
			this.regClient = true;
			this.llCompanyInfo.setVisibility(View.VISIBLE);
		} else {
			this.llCompanyInfo.setVisibility(View.GONE);
		}
		ImageView btnReturn = (ImageView) findViewById(R.id.iv_common_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks before leaving; only the confirming button finishes the activity.
				MyDialog.confirm(
						RegStep1Activity.this,
						"“" + RegStep1Activity.this.title + "”还没有完成，要放弃吗？",
						"确定", "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								RegStep1Activity.this.finish();
							}
						}).show();
			}
		});
		// One dao instance serves both background calls.
		dao = new BasicDao(this, null);
		boolean hasTabs = false;
		if (hasTabs) {
			tabs = (TabHost) findViewById(R.id.th_message);
			tabs.setup();
			View tabCust = getLayoutInflater().inflate(R.layout.user_reg_tab,
					null);
			TextView tvCustTitle = (TextView) tabCust
					.findViewById(R.id.tv_user_reg_tab_title);
			tvCustTitle.setText("货主");
			View tabCarrier = getLayoutInflater().inflate(
					R.layout.user_reg_tab, null);
			TextView tvCarrierTitle = (TextView) tabCarrier
					.findViewById(R.id.tv_user_reg_tab_title);
			tvCarrierTitle.setText("物流公司");
			tabs.addTab(tabs.newTabSpec("cust").setIndicator(tabCust)
					.setContent(R.id.ll_tab_cust));
			tabs.addTab(tabs.newTabSpec("carrier").setIndicator(tabCarrier)
					.setContent(R.id.ll_tab_cust));
			tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					if (needTriggerTabChangeEvent) {
						RegStep1Activity.this.currTabId = tabId;
						switchTab();
					}
				}
			});
			tabs.setCurrentTab(1);
			needTriggerTabChangeEvent = true;
			tabs.setCurrentTab(0);
			currTabId = "cust";
		}
	}

	private void switchTab() {
		if ("carrier".equals(this.currTabId)) {
			this.regClient = true;
			this.llCompanyInfo.setVisibility(View.VISIBLE);
		} else {
			this.llCompanyInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * The pattern needs exactly 11 digits starting with 1: "13812345678" passes, while
	 * "1381234567" (10 digits) and "23812345678" fail and only show a toast.
	 */
	public void onGetVerifyCodeClick(View v) {
		String mobiCode = this.cetMobiCode.getText().toString();
		Pattern pattern = Pattern.compile("^1\\d{10}$");
		if (StringHelper.IsNullOrEmpty(mobiCode)
				|| !pattern.matcher(mobiCode).matches()) {
			Toast.makeText(RegStep1Activity.this,
					"请输入正确的手机号码。", Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Kept in a field so the handler can dismiss it when the result message arrives.
		this.progressDialog = ProgressDialog.show(
				RegStep1Activity.this, "", "正在获取验证码...", true);
		ExecutorService executorService = Executors
				.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			public void run() {
				try {
					JSONObject param = new JSONObject();
					param.put("mobile", mobiCode);
					if (RegStep1Activity.this.opType.equals("2"))
						param.put("op_type", "GET_PASSWD");
					Map<String, Object> resultMap = RegStep1Activity.this.dao
							.serviceInvoke("api.MemberService",
									"checkAndSendVerifyCode", param, true,
									"获取验证码失败!请稍后重试或联系技术支持！");
					Message msg = new Message();
					// A response without error_msg, including a null result, counts as success.
					if ((resultMap == null)
							|| (!(resultMap.containsKey("error_msg")))) {
						RegStep1Activity.this.mobileUsed = false;
					} else  {
						RegStep1Activity.this.mobileUsed = true;
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					}
					
					if (RegStep1Activity.this.mobileUsed) {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					} else {
						// Records the number currently in the field as the one the code was sent
						// to.
						RegStep1Activity.this.verifyMobiCode = cetMobiCode
								.getText().toString();
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.obj = resultMap;
					}

					// Results go through the main-looper handler because views may only be touched
					// on the UI thread.
					RegStep1Activity.this.handler.sendMessage(msg);

				} catch (Exception ex) {
					Message msg = new Message();
					msg.what = MsgTypes.COMMIT_FAILED;
					msg.obj = ex.getMessage();
					RegStep1Activity.this.handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Request code 1 matches the call in toNextStep; result code 2 from step 2 closes this step as
	 * well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1 && resultCode == 2) {
			this.finish();
		}
	}

	public void onNextStepClick(View v) {
		if (this.mobileUsed && this.opType.equals("1")) {
			Toast.makeText(RegStep1Activity.this, "该用户已经注册过，请重新输入手机号！",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Captured on the UI thread before the background task starts.
		final String verifyCode = cetVerifyCode.getText().toString();
		this.progressDialog = ProgressDialog.show(RegStep1Activity.this, "",
				"正在检查验证码...", true);
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			public void run() {
				try {
					JSONObject param = new JSONObject();
					param.put("verify_code", verifyCode);
					Map<String, Object> resultMap = dao.serviceInvoke(
							"api.MemberService", "checkVerifyCode", param,
							true, "检查验证码失败! 请稍后重试或联系技术支持！");
					Message msg = new Message();
					// Three outcomes: error_msg gives COMMIT_FAILED, status "Error" gives
					// CHECK_VERIFY_CODE_FAIL with the server message, and anything else counts as
					// success.
					if ((resultMap == null)
							|| (!(resultMap.containsKey("error_msg")))) {
						if (resultMap != null
								&& "Error".equals(resultMap.get("status"))) {
							msg.what = CHECK_VERIFY_CODE_FAIL;
							msg.obj = resultMap.get("message");
						} else {
							msg.what = CHECK_VERIFY_CODE_SUCCESS;
							msg.obj = resultMap;
						}

					} else {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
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

	/**
	 * Gathers phone, code and, for company registration, name, contact and region into regData for
	 * step 2; region keys are added only when a region is selected.
	 */
	private void toNextStep() {
		regData = new HashMap<>();
		regData.put("mobile_code", cetMobiCode.getText().toString());
		regData.put("verify_code", cetVerifyCode.getText().toString());
		if (this.regClient) {
			regData.put("is_reg_client", true);
			regData.put("name", cetCompanyName.getText().toString());
			regData.put("contact_name", cetContactName.getText().toString());
			ComplexAddress ca = regionBox.getSelectRegion();
			if (ca != null) {
				regData.put("province_id", ca.getProvince_id());
				regData.put("province_name", ca.getProvince_name());
				regData.put("city_id", ca.getCity_id());
				regData.put("city_name", ca.getCity_name());
				regData.put("district_id", ca.getDistrict_id());
				regData.put("district_name", ca.getDistrict_name());
			}
		}
		Intent it = new Intent(this, RegStep2Activity.class);
		it.putExtra("opType", opType);
		it.putExtra("regData", regData);
		this.startActivityForResult(it, 1);
	}

	/**
	 * Bound to the main looper so every case may update views no matter which thread sent the
	 * message.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message type; timer ticks pass through too, but by then the dialog is
			// no longer showing.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			switch (msg.what) {
			case MsgTypes.COMMIT_SUCCESS:// 获取验证码成功，开始倒计时
				btnGetVerifyCode.setEnabled(false);
				// Fixed text shown until the first timer tick replaces it.
				btnGetVerifyCode.setText("60秒后再次获取");
				btnGetVerifyCode.setBackgroundResource(R.drawable.shape_corner_gray_button);
				seconds = 0;
				// The task fires at once and then every 1000 ms; with a span of 60 the first run
				// sets seconds to 1 and the label to 59, and the 60th run cancels the timer and
				// posts the reset message.
				final Timer timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						seconds++;
						if (seconds < MyContext.TIMESPAN_GET_VERIFYCODE) {
							handler.sendEmptyMessage(0x9001);
						} else {
							timer.cancel();
							handler.sendEmptyMessage(0x9002);
						}
					}
				};
				timer.schedule(timerTask, 0, 1000);
				break;
			// Tick message from the countdown task: shows the remaining seconds.
			case 0x9001:
				btnGetVerifyCode.setText(String.format("%d秒后再次获取",
						MyContext.TIMESPAN_GET_VERIFYCODE - seconds));
				break;
			// End message from the countdown task: re-enables the button with the background that
			// matches the current theme.
			case 0x9002:
				btnGetVerifyCode.setEnabled(true);
				btnGetVerifyCode.setText("免费获取验证码");
				if(MyContext.obj().getThemeId()==R.style.LbexTheme){
					btnGetVerifyCode.setBackgroundResource(R.drawable.lbex_selector_corner_standard_button);
				}else{
					btnGetVerifyCode.setBackgroundResource(R.drawable.selector_corner_standard_button);
				}
				break;
			case MsgTypes.EDIT_TEXT_VALUE_CHANGE:
				String verifyCode = msg.obj.toString();
				final String mobiCode = cetMobiCode.getText().toString();
				Pattern pattern = Pattern.compile("^1\\d{10}$");
				// The code must be exactly 6 characters; any other length disables Next and skips
				// the remaining checks.
				if (verifyCode.length() != 6) {
					btnNextStep.setEnabled(false);
					btnNextStep
							.setBackgroundResource(R.drawable.shape_corner_gray_button);
					return;
				}
				boolean canNext = true;
				// An invalid number clears the code field so the user must enter it again after
				// fixing the number.
				if (StringHelper.IsNullOrEmpty(mobiCode)
						|| !pattern.matcher(mobiCode).matches()) {
					Toast.makeText(RegStep1Activity.this,
							"请输入正确的手机号码!", Toast.LENGTH_LONG)
							.show();
					cetVerifyCode.setText("");
					canNext = false;
				} else {
					// A null value means no code request has succeeded yet.
					if (verifyMobiCode == null
							|| !verifyMobiCode.equals(mobiCode)) {
						Toast.makeText(RegStep1Activity.this,
								"当前手机号与获取验证码的手机号不一致！", Toast.LENGTH_LONG)
								.show();
						cetMobiCode.setText("");
						canNext = false;
					}
				}
				// Name and contact are reported one at a time through else-if, while region is
				// checked on its own, so up to two toasts can appear.
				if (regClient) {
					String companyName = cetCompanyName.getText().toString();
					String contactName = cetContactName.getText().toString();
					if (StringHelper.IsNullOrEmpty(companyName)) {
						Toast.makeText(RegStep1Activity.this,
								"请输入正确的公司名称！", Toast.LENGTH_LONG)
								.show();
						canNext = false;
					} else if (StringHelper.IsNullOrEmpty(contactName)) {
						Toast.makeText(RegStep1Activity.this, "请输入正确的联系人！",
								Toast.LENGTH_LONG).show();
						canNext = false;
					}
					ComplexAddress ca = regionBox.getSelectRegion();
					if (ca == null) {
						Toast.makeText(RegStep1Activity.this, "必须选择所在地区！",
								Toast.LENGTH_LONG).show();
						canNext = false;
					}
				}
				// Failed checks leave the button in its current state; only the length check above
				// disables it.
				if (canNext) {
					btnNextStep.setEnabled(true);
					if(MyContext.obj().getThemeId()==R.style.LbexTheme){
						btnNextStep.setBackgroundResource(R.drawable.lbex_selector_corner_standard_button);
					}else{
						btnNextStep.setBackgroundResource(R.drawable.selector_corner_standard_button);
					}
				}
				break;
			// The server accepted the code, so step 2 opens.
			case CHECK_VERIFY_CODE_SUCCESS:
				toNextStep();
				break;
			case CHECK_VERIFY_CODE_FAIL:
				Toast.makeText(RegStep1Activity.this, msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				break;
			case MsgTypes.COMMIT_FAILED:
				// The server reported the number as not registered: in recovery mode with APP_MODE
				// 1 to 3 only a toast appears; otherwise a dialog offers to switch to registration
				// mode or leave.
				if ("MOBILE_NOT_REG".equals(msg.obj)) {
					if (!RegStep1Activity.this.opType.equals("1") && (MyContext.APP_MODE == 1 || MyContext.APP_MODE == 2 || MyContext.APP_MODE == 3)) {
						Toast.makeText(RegStep1Activity.this,
								"当前手机号还没有绑定用户。", Toast.LENGTH_LONG).show();
						break;
					} else {
						MyDialog.confirm(
								RegStep1Activity.this,
								"当前手机号还没有注册用户。",
								"注册",
								"返回",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// Switching changes only opType and the title; regClient
										// and the company section keep the state set in onCreate.
										RegStep1Activity.this.opType = "1";
										RegStep1Activity.this.title = "新用户注册";
										RegStep1Activity.this.tvTitle
												.setText(RegStep1Activity.this.title);
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										RegStep1Activity.this.finish();
									}
								}).show();
					}
				} else {
					// String.valueOf also handles a null obj, such as an exception without a
					// message, by showing "null".
					Toast.makeText(RegStep1Activity.this, String.valueOf(msg.obj), 
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};
}
