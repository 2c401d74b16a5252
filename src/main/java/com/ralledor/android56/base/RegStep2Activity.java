/*
 * Collects and confirms a new password, then sends either a registration or a password-reset
 * request to the member service on a background thread and reports the outcome on the main thread.
 * onCreate reads opType and the regData map from the launching intent; opType "2" selects reset
 * mode and any other value selects registration, which fixes the title reused in dialogs, progress
 * text and error messages. onSubmitClick validates both fields, shows a progress dialog and starts
 * the worker, which builds JSON from regData and posts one Message to handler. Result code 2, set
 * on success or when the user gives up, is what the launching screen waits for to close itself
 * too.
 */
package com.ralledor.android56.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.ralledor.android56.R;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.MyDialog;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.util.StringHelper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RegStep2Activity extends BaseActivity {

	private TextView tvTitle;
	private Button btnSubmit;
	private ClearEditText cetPass1;
	private ClearEditText cetPass2;
	
	private BasicDao basicDao;
	private ProgressDialog progressDialog;

	/**
	 * "2" means password reset; any other value is treated as registration.
	 */
	private String opType;
	/**
	 * Supplied by the caller; onSubmitClick reads its mobile_code and verify_code entries.
	 */
	private Map<String, Object> regData;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_activity_reg_step2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_common);
		tvTitle = (TextView) findViewById(R.id.tv_common_title);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		opType = getIntent().getStringExtra("opType");
		String btnName = "注  册";
		if(opType.equals("2")) {
			title = "重置密码";
			btnName = "确  定";
		} else {
			title = "用户注册";
		}
		tvTitle.setText(title);
		btnSubmit.setText(btnName);
		
		ImageView btnReturn = (ImageView) RegStep2Activity.this.findViewById(R.id.iv_common_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyDialog.confirm(
						RegStep2Activity.this,
						"“" + title + "”还没有完成，放弃吗？",
						"确认",
						"取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Result code 2 tells the caller (request code 1) to finish as
								// well.
								setResult(2);
								RegStep2Activity.this.finish();
							}
						}
				).show();
			}
			
		});
		
		regData = (Map<String, Object>)getIntent().getSerializableExtra("regData");
		cetPass1 = (ClearEditText) findViewById(R.id.cet_user_reg_pass1);
		cetPass2 = (ClearEditText) findViewById(R.id.cet_user_reg_pass2);
		
		// The DAO receives this handler, and the worker below also posts its own result messages
		// to it.
		basicDao = new BasicDao(this, handler);
	}
	
	/**
	 * Bound to the main looper, so messages sent from the worker thread are handled on the UI
	 * thread, where dialogs and toasts may be shown.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Runs for every message, so the progress dialog closes whatever the outcome.
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			switch(msg.what) {
			case MsgTypes.COMMIT_SUCCESS:
				MyDialog.info(
						RegStep2Activity.this,
						"恭喜，" + title + "成功！点“确认”按钮返回登录页面。",
						"确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setResult(2);
								RegStep2Activity.this.finish();
							}
						}
				).show();
				break;
				
			case MsgTypes.NOT_NETWORK_ENABLE:
			case MsgTypes.HTTP_INVOKE_FAIL:
			case MsgTypes.COMMIT_FAILED:
				// msg.obj holds the text to show: the service's error_msg value or an exception
				// message.
				Toast.makeText(RegStep2Activity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	

	public void onSubmitClick(View v) {
		String pass1 = cetPass1.getText().toString();
		String pass2 = cetPass2.getText().toString();
		
		// Length counts characters: "abc12" (5) is rejected, "abc123" (6) passes.
		if(StringHelper.IsNullOrEmpty(pass1) || pass1.length() < 6) {
			Toast.makeText(this, "请输入6位以上密码！建议用字母数字组合。", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!pass1.equals(pass2)) {
			Toast.makeText(this, "两次输入的密码不一致。", Toast.LENGTH_LONG).show();
			return;
		}
		
		progressDialog = ProgressDialog.show(this, "", "正在" + title + "...", true);
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			public void run() {
				Message msg;
				try {
					// The JSON starts as a copy of every regData entry, so mobile_code and
					// verify_code are sent alongside the fields added below.
					JSONObject param = new JSONObject(regData);
					param.put("username", regData.get("mobile_code"));
					
					// 处理参数
					if(opType.equals("2")) {
						param.put("password", pass1);
					} else {
						param.put("mobile", regData.get("mobile_code"));
						param.put("sms_code", regData.get("verify_code"));
						param.put("password1", pass1);
						param.put("password", pass1);
					}
					
					String callMethod = "regMember";
					if(opType.equals("2")) {
						callMethod = "resetPassword";
					} 
					Map<String, Object> resultMap = basicDao.serviceInvoke("api.MemberService", callMethod, param, true, title + "失败!请稍后重试或联系技术支持！");
					msg = new Message();
					// Only a result map containing error_msg counts as failure; any other result,
					// including null, is reported as success.
					if(resultMap != null && resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					} else {
						msg.what = MsgTypes.COMMIT_SUCCESS;
					}
					
					handler.sendMessage(msg);
				} catch(Exception ex) {
					msg = new Message();
					msg.what = MsgTypes.COMMIT_FAILED;
					msg.obj = ex.getMessage();
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	
}
