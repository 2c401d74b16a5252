/*
 * Hosts the app's main screen as a five-tab FragmentTabHost and drives startup. onCreate builds
 * the tabs, applies the stored app mode, records device details in MyContext, and creates the
 * handler and BasicDao. onStart sends the user to a welcome or login screen when needed. Results
 * from those screens return through onActivityResult, where result code 2 binds the business and
 * GPS services and result code 3 ends the process; other results go to the current tab's fragment.
 * The back key uses a two-press exit timed by MyHandler.
 */
package com.ralledor.android56.ems;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.LoginActivity;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.service.BasicGPService;
import com.ralledor.android56.service.BizService;
import com.ralledor.android56.service.GPService;
import com.ralledor.android56.util.DatetimeHelper;

import java.util.Date;

public class MainActivity extends FragmentActivity {
	private String TAG ="MainActivity";
	
	private LayoutInflater layoutInflater = null;

	/**
	 * Static, so any later instance of this activity shares it; onActivityResult uses it to find
	 * the current tab's fragment.
	 */
	private static FragmentTabHost mainTabHost = null;

	/**
	 * Set by the first back press and cleared by MyHandler two seconds later; a second press while
	 * it is true exits.
	 */
	private boolean isExit = false;
	private static final int EXIT_PR = 31;
	private MyHandler myHandler;
	private int timerCount=0;
	
	protected BasicDao dao;	
	private BizService bizService;
	private boolean         bizBound = false; 
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ems_activity_main);
		layoutInflater = LayoutInflater.from(this);

		mainTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mainTabHost.setup(this, getSupportFragmentManager(), R.id.flContent);
        
        
   	    // 切换应用类型
    	final int appMode = MyContext.prefs(this).getInt("APP_MODE", MyContext.APP_MODE);
    	MyContext.APP_MODE = appMode;   

        initMainTab(appMode);
        initDeviceInfo();
        
        myHandler = new MyHandler();
        // The dao receives myHandler, so it must be created after the handler; onStart depends on
        // dao and runs after onCreate.
        dao = new BasicDao(this,myHandler);
      
        // in android 4.x 不能在main thread中进行网络操作 
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);  
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		
		Log.i(TAG, ">>>onStart");
		MainApplication ma = (MainApplication)this.getApplication();	
		if (ma.getPrevActivityName()==null) {
			ma.setPrevActivityName(this.getClass().getName());	
		}				
		int from = ma.getStartFrom();
		// The start checks run only when MainApplication reports a start source of 1 or 2; any
		// other value skips them and also skips the last_enter_time update.
		if (from == 1 || from == 2) {
			SharedPreferences prefs = getSharedPreferences("android56",MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The checks run in this order: a first run shows WhatsNewActivity, a missing saved
			// username shows LoginActivity, and a failed dao.isLoginServer check shows
			// LoginActivity again. Each uses request code 0, so its result reaches the branch in
			// onActivityResult that binds the services or exits. When no check fires, no screen is
			// started.
			if(prefs.getBoolean("is_first_enter", true)){
				Intent it = new Intent(this, WhatsNewActivity.class);					
			    startActivityForResult(it, 0);

			} else {
				
				String loginUid = prefs.getString("username", null);
				if (loginUid==null) {
					// 没有登陆用户记录
					Intent it = new Intent(this, LoginActivity.class);					
				    startActivityForResult(it, 0);	    
				} else {
					
					String last_login_time = prefs.getString("last_login_time", null);	
					Date date = DatetimeHelper.DateOfString(last_login_time); 

					DatetimeHelper.GetTimeDiff(new Date(), date, 3);	
					
					if (!dao.isLoginServer("MainActivity")) {
						// 重新登录
						Intent it = new Intent(this, LoginActivity.class);					
					    startActivityForResult(it, 0);	    
					}
				}
			}		
			// The entry time is written on every qualifying start, whichever branch ran, and
			// commit() writes it synchronously.
			String strTime = DatetimeHelper.FormatDatetime(new Date()); 
			editor.putString("last_enter_time", strTime);
			editor.commit();			
		}
	}	
	
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		super.onActivityResult(requestCode, resultCode, intent);
		Log.i(TAG, ">>>onActivityResult");
		// Request codes 0 and 2 belong to the startup screens; bindServices runs only when one of
		// them returns result code 2.
		if (requestCode == 0 || requestCode == 2)	{
			if (resultCode == 2) {	
				bindServices();
					
			} else if (resultCode == 3) {
				finish();
				System.exit(0);
			}
		} else {
			// Any other request code belongs to a tab's fragment. FragmentTabHost tags each
			// fragment with its tab tag, so the current tab tag finds the fragment that should
			// receive the result.
			FragmentManager fm = getSupportFragmentManager();		
			String curTabTag = mainTabHost.getCurrentTabTag();		
			Fragment f=fm.findFragmentByTag(curTabTag);
			f.onActivityResult(requestCode, resultCode, intent); 
		}
	}
	
	/**
	 * bizBound is set when the service connects and cleared if it disconnects; onDestroy unbinds
	 * only while it is true.
	 */
	private ServiceConnection bizConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 获取远程服务的通信接口
        	bizService = ((BizService.MyBinder) service).getService();
            bizBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bizBound = false;
        }
    };
    
    private GPService gpsService;
    private boolean         gpsBound = false;
    /**
     * Uses the same bound-flag pattern as bizConn, for the service bound through BasicGPService.
     */
    private ServiceConnection gpsConn= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	gpsService =  ((GPService.GPSBinder) service).getService();
        	gpsBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            gpsBound = false;
        }
    };
    
	protected void onStop() {
		super.onStop();
	}
	public void onDestroy() {
		if (bizBound)
		unbindService(bizConn);
		if (gpsBound)
		unbindService(gpsConn);
		Toast.makeText(this, "unbind gps service!", Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}
	

	/**
	 * 创建主界面的各个Tab
	 */
	private void initMainTab(int mode) {
	    View indicator;
	    // 任务
	    indicator = getIndicatorView("任务",R.layout.ems_main_tab_order);
    	// Each tab's tag is also its label text, and onActivityResult uses that tag to reach the
    	// fragment, so renaming a tab changes both.
    	mainTabHost.addTab(mainTabHost.newTabSpec("任务").setIndicator(indicator),
    			MainTabOrderTask.class, null);	
    	
	    indicator = getIndicatorView("操作",R.layout.ems_main_tab_operate);
    	mainTabHost.addTab(mainTabHost.newTabSpec("操作").setIndicator(indicator),
    			MainTabOperate.class, null);    	
    		
    	// 查询
	    indicator = getIndicatorView("查询",R.layout.ems_main_tab_query);
    	mainTabHost.addTab(mainTabHost.newTabSpec("查询").setIndicator(indicator),
    			MainTabQuery.class, null);
    	
    	// 消息
	    indicator = getIndicatorView("消息",R.layout.ems_main_tab_message);
    	mainTabHost.addTab(mainTabHost.newTabSpec("消息").setIndicator(indicator),
    			MainTabMessage.class, null);
    	
    	// 更多
	    indicator = getIndicatorView("更多",R.layout.ems_main_tab_more);
    	mainTabHost.addTab(mainTabHost.newTabSpec("更多").setIndicator(indicator),
    			MainTabMore.class, null);

	}

	/**
	 * 自定義Tab 的view
	 */
	private View getIndicatorView(String name,int drawId) {
	    // The inflated layout must contain a TextView with id tabText, which receives the label.
	    View v = layoutInflater.inflate(drawId, null);	    
	    TextView tv = (TextView) v.findViewById(R.id.tabText);
	    tv.setText(name);	    
	    return v;
	}

	private void bindServices(){
		// bind biz service		
		Intent intent = new Intent(this, BizService.class);
		// BIND_AUTO_CREATE creates each service if it is not running; the service references and
		// bound flags are filled later, asynchronously, by the ServiceConnection callbacks.
		bindService(intent, bizConn, BIND_AUTO_CREATE);				
        
        Intent gpsIntent = new Intent(this, BasicGPService.class);
        bindService(gpsIntent, gpsConn, BIND_AUTO_CREATE);  	
		
	}
	
	protected void initDeviceInfo() {
		TelephonyManager phoneMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);		
		// The TelephonyManager is stored in MyContext so other code can use it.
		MyContext.obj().setPhoneMgr(phoneMgr);
	
		phoneMgr.getLine1Number(); //获取本机号码
		MyContext.obj().getDeviceNo(this);
	
		phoneMgr.getDeviceId();
		
		String device_model = android.os.Build.MODEL; // 设备型号 
		int nOSVer = android.os.Build.VERSION.SDK_INT; //系统SDK版本
		String strOSVer = android.os.Build.VERSION.SDK; // 系统版本
		String strVersion = android.os.Build.VERSION.RELEASE; // 固件版本
				
		// Device type 1 is set for these models, with the first two matched exactly and the last
		// two ignoring case. Otherwise type 2 is set when MyContext's getSpName() equals
		// SP_TILCHINA; otherwise the type is left unchanged.
		if ("my_android".equals(device_model) || "A4".equals(device_model) || "kingberry".equalsIgnoreCase(device_model)
				|| "Android TD".equalsIgnoreCase(device_model)) {
			MyContext.obj().setDeviceType(1);
		} else if (MyContext.SP_TILCHINA.equals(MyContext.obj().getSpName())) {
			MyContext.obj().setDeviceType(2);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super.onKeyDown keeps the default back handling from
			// closing the activity, so exit() decides instead.
			this.exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void exit() {
		// The first press arms the flag and posts EXIT_PR after 2000 ms. A second press before
		// MyHandler clears the flag finishes the activity, tears down MyContext and ends the
		// process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this,"再按一次退出程序",Toast.LENGTH_SHORT).show();
			myHandler.sendEmptyMessageDelayed(EXIT_PR, 2000);// 2秒后发送消息
			
		} else {
			finish();
			MyContext.obj().destroy();
			System.exit(0);
		}
		
	}	
	
	/**
	 * A non-static inner class, so it can clear isExit. It is also handed to BasicDao, and this
	 * method ignores any message other than EXIT_PR.
	 */
	public class MyHandler extends Handler {
		
		  @Override
		  public void handleMessage(Message msg) {
		  	super.handleMessage(msg);
		  	switch (msg.what) {
		  	case EXIT_PR:		  		
		  		isExit = false;
		  		return;
		  	}
		  }
	}
}
