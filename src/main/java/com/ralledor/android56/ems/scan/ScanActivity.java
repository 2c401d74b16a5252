/*
 * Base screen for parcel scanning. At startup it picks a barcode source from MyContext's device
 * type: an MC95Scan reader polled on a background thread, IData95Scan posting reads to the
 * handler, ScanHelper callbacks, or a camera scan through IntentIntegrator. Every read is
 * funnelled into handleScanInfo, which cleans the text, appends it to txtOrderNo and calls
 * saveScan. Subclasses supply the layout, saveScan and refreshListView, and must assign
 * txtOrderNo, pb and the shared list before reads arrive. Reads, DAO results and commit outcomes
 * all return as Messages to myHandler, so UI work stays on the main thread; ticked rows collect
 * their ids in selectIds for deletion.
 */
package com.ralledor.android56.ems.scan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralledor.android56.BizActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.dao.ScanDao;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.service.BizService;
import com.dongze.outpda.ScanHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenvidex.android.IData95Scan;
import com.zenvidex.android.MC95Scan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class ScanActivity extends BizActivity implements Runnable {
	 /**
	  * Scan-type codes handed to ScanDao as scanType; each subclass picks one, e.g. StayActivity
	  * uses SCAN_TYPE_STAY, "30".
	  */
	 public static final String SCAN_TYPE_PICKUP="05";//揽件
	 public static final String SCAN_TYPE_RECEIVE="10";//收件
	 public static final String SCAN_TYPE_ISSUE="14";//发件装箱
	 public static final String SCAN_TYPE_ISSUE_DOC="16";//发件封袋
	 public static final String SCAN_TYPE_ARRIVAL="18";//到件卸车
	 public static final String SCAN_TYPE_ARRIVAL_DOC="20";//到件拆包
	 public static final String SCAN_TYPE_ABNORMAL="34";//异常处理
	 public static final String SCAN_TYPE_BACK="32";//回单
	 public static final String SCAN_TYPE_DELIVERY="26";//签收
	 public static final String SCAN_TYPE_STAY="30";//留仓件
	 public static final String SCAN_TYPE_TRANSFER="25";//中转
	 public static final String SCAN_TYPE_BAG_IN="36";//集包
	 public static final String SCAN_TYPE_BAG_OUT="38";//拆包
	 
	
	 protected EditText txtOrderNo;
	 protected ListView listView;
	 protected ProgressBar pb;
	 protected SimpleAdapter tableAdapter;
	 
	 /**
	  * Selects the MC95 path when deviceType is 1: 0 polls scanObj on a thread and drives it from
	  * key presses, any other value uses IData95Scan; starting at 1 means the IData95Scan branch
	  * is taken.
	  */
	 int scanMode=1;
	 protected MC95Scan scanObj=new MC95Scan();
	 /**
	  * Guards startScan and stopScan so repeated key-down events send the start command only once
	  * per press.
	  */
	 protected boolean bScanning=false;
	 /**
	  * Set in onDestroy to end the polling loop in run; initDevice resets it to false before the
	  * thread starts.
	  */
	 protected boolean bExitFlag = false;
	 protected MediaPlayer mediaPlayer = null;
	 
	 protected int deviceType=0;//0表示未知设备 1表示MC95扫描头 2表示ScanHelper扫描

	 /**
	  * Ids of the ticked rows; the item-click listener keeps them free of duplicates, and a
	  * confirmed delete clears them.
	  */
	 protected List<Long> selectIds=new ArrayList<Long>();
	 
	 /**
	  * Starts as an immutable empty list, so refreshListView must replace it before saveScan
	  * inserts into it, or add throws UnsupportedOperationException.
	  */
	 protected List<Map<String, Object>> list = Collections.emptyList();
	 protected ScanDao dao;
	 protected String scanType;
	 
	 /**
	  * Read from preferences in initDevice; "continue" makes onActivityResult reopen the camera
	  * after each successful scan.
	  */
	 protected String mobile_scan_mode = "normal";
	 protected boolean auto_commit = true;
	 
	 /**
	  * Registered in onStart and unregistered in onStop.
	  */
	 private DataReceiver dataReceiver = null;
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // getContentView runs before any view lookup, so subclasses may request window features
	  // there.
	  setContentView(getContentView());
	  Log.i("ScanActivity--onCreate", ""); 
	  // initHandler must come before initDao and initDevice, because ScanDao and IData95Scan both
	  // receive myHandler; in the other order they would get null.
	  initListView();  
	  
	  initHandler();
	  initDao();
	  initDevice();
	 }
	 
	 @Override
	protected void onStart() {
		Log.i("ScanActivity--onStart", "");
		// A new receiver on each start, paired with unregisterReceiver in onStop, so commit
		// broadcasts are handled only while the screen is visible.
		dataReceiver= new DataReceiver();	   
		IntentFilter filter=new IntentFilter("com.ralledor.COMMIT_DATA");
		registerReceiver(dataReceiver, filter);
		super.onStart();
	}
	
	 @Override
	protected void onPause() {
		 Log.i("ScanActivity--onPause", "");
		 // ScanHelper callbacks are dropped and scanning is disabled while paused, so its reads
		 // reach only the foreground screen.
		 ScanHelper.unregisterCallBack(this);		 
		 ScanHelper.disableScan(this);
		super.onPause();
	}
	 
	 @Override
	protected void onResume() {
		 Log.i("ScanActivity--onResume", "");
		 // ScanHelper is given a message with what 999 from myHandler; with deviceType 2,
		 // handleMyMessage takes such a message as a read carried in msg.obj.
		 ScanHelper.registerCallBack(this, myHandler.obtainMessage(999));
		 ScanHelper.enableScan(this);
		super.onResume();
	}
	 
	 
	 
	@Override
	protected void onStop() {
		Log.i("ScanActivity--onStop", "");
		unregisterReceiver(dataReceiver);
		super.onStop();
	}



	@Override
	 public void onDestroy() {
		 Log.i("ScanActivity--onDestory", "");
	  // Ends the polling loop in run before the reader is shut down.
	  bExitFlag = true;  
	  // Shuts down the same reader that initDevice opened, following its deviceType and scanMode
	  // branches.
	  if(deviceType==1){
		  if (scanMode==0)
		  {
		   scanObj.ioctlFromJNI(6);  
		   try 
		   {     
		    Thread.sleep(100);    
		    scanObj.ioctlFromJNI(18);
		   }
		   catch (Exception ex)
		   {    
		    ex.printStackTrace();
		   }
		   scanObj.exitFromJNI(); 
		  }
		  else
		  {
		   IData95Scan.Close();
		   // Drops the static reference to this activity's handler that initDevice set.
		   IData95Scan.m_handler=null;
		  }
		  // The beep player is released only on the deviceType 1 path, the only path that creates
		  // it.
		  if (mediaPlayer != null){
			  mediaPlayer.release();
		  }
	  }else if(deviceType==2){
		  ScanHelper.closeScan(this);
	  }
	  super.onDestroy();
	 }
	 
	 
	 
	 @Override
	 public void onAttachedToWindow() {
	  super.onAttachedToWindow();
	 }

	/**
	 * Gives the DAO myHandler for its results, so this must run after initHandler.
	 */
	protected void initDao() {
      dao=new ScanDao(this, myHandler);
	}
	
	protected void initListView(){
	 listView = (ListView) findViewById(R.id.lv_scans);
	 // Each click toggles the row's chk_item box and keeps selectIds in step: checking adds the
	 // row id once, unchecking removes it.
	 listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.chk_item);
	    	checkBox.toggle();
	    	// The row map's "id" must be a Long, as StayActivity.saveScan stores it; otherwise the
	    	// cast before add fails.
	    	Map<String, Object> item  = (Map<String, Object>) tableAdapter.getItem(position);
	    	if(checkBox.isChecked()){
	    		if(!selectIds.contains(item.get("id"))){
	    			selectIds.add((Long) item.get("id"));
	    		}
	       	}else{
	       		selectIds.remove(item.get("id"));
	       	}
		}    	    
	 });
	}
	
	/**
	 * Handles everything posted to myHandler: scanner reads, DAO query and commit results, and
	 * login or network outcomes.
	 */
	protected void handleMyMessage(Message msg){
		switch (msg.what){
		 case IData95Scan.BARCODE_READ://扫描返回信息
			 // IData95Scan delivers the barcode in msg.obj; the appended newline is trimmed away
			 // again by handleScanInfo.
			 scanInfo=msg.obj+"\n";
	   		 handleScanInfo(scanInfo);
	   		 playBeepSound();
		 	break;
		 case 999://扫描头数据
			 // With deviceType 2 the read comes from ScanHelper in msg.obj; otherwise the message
			 // came from run, which already stored the read in scanInfo and plays its own beep.
			 if(deviceType==2){
				 scanInfo=msg.obj+"\n";
		   		 handleScanInfo(scanInfo);
		   		 playBeepSound();
			 }else{
				 handleScanInfo(scanInfo);
			 }
		 	break;
		 // Commit completion and validation errors both show any message text, reload the list and
		 // hide the progress bar.
		 case MsgTypes.FINISH_COMMIT://提交
		 case MsgTypes.VALIDATE_ERROR:
			 if(msg.obj != null){
				 Toast.makeText(this, msg.obj + "", 500).show();
			 }
			 refreshListView();
			 if(pb!=null){
				pb.setVisibility(View.GONE);
			}
		    break;
		 case MsgTypes.LOGIN_SERVER_SUCCESS://校验
		 case MsgTypes.NOT_LOGIN_SERVER:
		 case MsgTypes.NOT_NETWORK_ENABLE:
		 case MsgTypes.USER_OR_PASSWORD_ERROR:
		 case MsgTypes.NETWORK_ERROR:
             // These results carry their text in MyContext.result_msg rather than msg.obj; it is
             // reset after display so a later toast does not repeat it.
             Toast.makeText(this, MyContext.result_msg, 500).show();
             MyContext.resetResult();
			 break;
         case MsgTypes.FINISH_QUERY://刷新列表
             refreshListView();
        	 // The scan count field is shown only once a query has finished.
        	 txtScanQty.setVisibility(View.VISIBLE);
             if(pb!=null){
            	 pb.setVisibility(View.GONE);
             }
             break;
         // A failed commit leaves the list unchanged; only the message and progress bar are
         // updated.
         case MsgTypes.COMMIT_FAILED:
			 if(msg.obj != null){
				 Toast.makeText(this, msg.obj + "", 500).show();
			 }
			 if(pb!=null){
				pb.setVisibility(View.GONE);
			 }
		    break;
		}
	}

	protected void initHandler() {
		// Created on the UI thread, so messages sent from the polling and commit threads are
		// handled there.
		myHandler = new Handler() {   
           	 @Override
           	 public void handleMessage(Message msg) {
           		handleMyMessage(msg);
           		super.handleMessage(msg);
           	 }
      	};
	}
	    
    protected void initDevice() {
    	Log.i("ScanActivity--initDevice", ""); 
    	// The "android56" preferences give the camera scan mode and the auto-commit flag,
    	// defaulting to "normal" and true.
    	SharedPreferences settings =getSharedPreferences("android56", Context.MODE_PRIVATE);
    	mobile_scan_mode = settings.getString("mobile_scan_mode", "normal");
    	auto_commit = settings.getBoolean("auto_commit", true);
    	
	 	deviceType= MyContext.obj().getDeviceType();
	    // Cleared before the polling thread starts, so a reused instance does not exit at once.
	    bExitFlag = false;
		if (deviceType==1){
			if (scanMode==0)
			{   
			 scanObj.initFromJNI();
			  
			 try
			 {     
			  // Failures in this setup are only logged; the polling thread still starts.
			  scanObj.ioctlFromJNI(0x11);
			  Thread.sleep(20);     
			  scanObj.ioctlFromJNI(5);
			  Thread.sleep(20);
			 } 
			 catch (Exception ex)
			 {     
			  ex.printStackTrace(); 
			 }
			 
			 // Starts run, which polls the reader about every 100 ms until bExitFlag is set.
			 new Thread(this).start();
			}
			
			else
			{
			   IData95Scan.Open();
			   // Reads then arrive as BARCODE_READ messages on myHandler.
			   IData95Scan.m_handler=myHandler;
			   initBeepSound();
			}
		}else if(deviceType==2){
		   ScanHelper.openScan(this);
		}
    }  

    /*==== 初始化扫描铃 ====*/
	private void initBeepSound() {
		// Prepares the beep once from R.raw.beep; on an IOException mediaPlayer becomes null and
		// playBeepSound stays silent.
		if (mediaPlayer == null) {
			// 自定义声音
			mediaPlayer = new MediaPlayer();
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				if (mediaPlayer != null) {
					mediaPlayer.setDataSource(file.getFileDescriptor(),	file.getStartOffset(), 	file.getLength());
					file.close();
					mediaPlayer.prepare();
				}
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}
	/*==== 报警声音 ====*/
	protected void playBeepSound() {
		// Does nothing when no player was prepared, as with deviceType 2, where mediaPlayer stays
		// null.
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
    
    /**
     * Clears txtOrderNo so the next read starts a new number, since handleScanInfo appends to its
     * text.
     */
    public void startScan(){
    	Log.i("ScanActivity--startScan", ""); 
       	 if (!bScanning){	  
       		bScanning = true;
       		txtOrderNo.setText("");
       		if (deviceType==1){
       		    scanObj.ioctlFromJNI(18);
       		}
		}  
    }
    
    /**
     * Sends the stop command only when a scan was started, mirroring startScan.
     */
    public void stopScan(){
    	Log.i("ScanActivity--stopScan", ""); 
     	if (bScanning){ 
     		bScanning = false;
     		if (deviceType==1){
     			scanObj.ioctlFromJNI(0x11);
     		}
	     }
    }
    
	/**
	 * Trigger keys start a scan, and which keys count depends on deviceType and scanMode. Handled
	 * keys return true so the system takes no action of its own, such as changing the volume;
	 * ScanHelper's MENU press still falls through to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (deviceType==1){
			if (scanMode==0)
			{
			 if (keyCode == KeyEvent.KEYCODE_F9 || keyCode == KeyEvent.KEYCODE_MENU)
			 {    
				 Log.i("扫描开始！", "KeyEvent.KEYCODE_BACK");
				 startScan();
				 return true;
			 }
			 else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			 {    
				 Log.i("扫描开始！", "KeyEvent.KEYCODE_VOLUME_UP--DOWN");
				 startScan();
				 return true;
			 }
			}
			
			else
			{
			 if (keyCode == KeyEvent.KEYCODE_F9 || keyCode == KeyEvent.KEYCODE_F10 || keyCode == KeyEvent.KEYCODE_F11)
			 {    
				 Log.i("扫描开始！", "KeyEvent.KEYCODE_F9--F10--F11");
				 IData95Scan.scan_start();
				 return true;
			 }
			}
		}else if(deviceType==2){
			if (keyCode == KeyEvent.KEYCODE_MENU)
            {
            	ScanHelper.startScan(this);
            }
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Releasing a trigger key stops the scan; ENTER saves whatever is in txtOrderNo, but only for
	 * deviceType 1.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (deviceType==1){
			if (scanMode==0)
			{
			 if (keyCode == KeyEvent.KEYCODE_F9 || keyCode == KeyEvent.KEYCODE_MENU)
			 {    
				 Log.i("扫描停止！", "KeyEvent.KEYCODE_F9--KEYCODE_MENU");
				 stopScan();
				 return  true;
			 }
			 else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			 {    
				 Log.i("扫描停止！", "KeyEvent.KEYCODE_VOLUME_UP--DOWN");
				 stopScan();
				 return true;
			 }
			 else if (keyCode == KeyEvent.KEYCODE_ENTER )
			 {    
				 saveScan();
				 return true;
			 }
			}
			
			else
			{
			 if (keyCode == KeyEvent.KEYCODE_F9 || keyCode == KeyEvent.KEYCODE_F10 || keyCode == KeyEvent.KEYCODE_F11)
			 {   
				 Log.i("扫描停止！", "KeyEvent.KEYCODE_F9--F10--F11");
				 IData95Scan.scan_stop();
				 return true;
			 }
			 else if (keyCode == KeyEvent.KEYCODE_ENTER )
			 {    
				 saveScan();
				 return true;
			 }
			}
		}else if(deviceType==2){
        	if (keyCode == KeyEvent.KEYCODE_MENU)
            {
				ScanHelper.stopScan(this);
            }
		}
		return super.onKeyUp(keyCode, event);
	}
	

	/**
	 * Trims the read, strips one leading and one trailing asterisk, appends it to txtOrderNo and
	 * saves. For example "*EA123*\n" becomes "EA123". Because the text is appended, txtOrderNo
	 * must be emptied between reads or the numbers run together.
	 */
	protected void handleScanInfo(String scanInfo) {
		Log.i("ScanActivity--handleScanInfo", ""); 
		if (scanInfo!=null && !"".equals(scanInfo.trim())){
			scanInfo=scanInfo.trim();
			if (scanInfo.startsWith("*")){
				scanInfo=scanInfo.substring(1);
			}
			String info= scanInfo;
			if (scanInfo.endsWith("*")){
				info= scanInfo.substring(0,scanInfo.length() -1);
			}
		    txtOrderNo.setText(txtOrderNo.getText().toString()+info.trim());
		    
		    String order_no=txtOrderNo.getText().toString();
		    // Checks the whole field rather than just this read, so text already in the box is
		    // saved as well.
		    if (order_no!=null && !"".equals(order_no.trim())){
		    	saveScan();
		    }
			 
		}
	}
	
	/**
	 * Latest read; the polling thread writes it and the UI thread reads it for message 999.
	 */
	protected String scanInfo="";
	protected Handler myHandler=null;
	/**
	 * Polling loop for the MC95 reader. Each pass reads getReceiveArray, sleeps 100 ms, and when
	 * text came back stores it in scanInfo, posts an empty 999 message and replays the beep,
	 * creating the player if needed. It exits on the first pass after bExitFlag is set.
	 */
	@Override
	public void run(){
		while (!bExitFlag){             
		 try
		 {     
		  String info = null;
		  if (deviceType==1){
		     info= scanObj.getReceiveArray();
		  }
		  
		  Thread.sleep(100);            
		  if(info != null && info.length()>0){
			  scanInfo=info;
			  Message message= new Message();
			  message.what=999;
			  myHandler.sendMessage(message);
			  try
			  {
			   if (mediaPlayer == null){
			    mediaPlayer = MediaPlayer.create(this,R.raw.beep);
			   }               
			   // Calling stop and then prepare resets the player, so start plays the beep from the
			   // beginning each time.
			   mediaPlayer.stop();
			   mediaPlayer.prepare();
			   mediaPlayer.start();
	    	  }
	          catch (Exception e) {     
	    		 e.printStackTrace(); 
	    	  }
		  }
 
		 } catch (InterruptedException e) {     
				 e.printStackTrace(); 
		 }             
		}                


	}
	
	/**
	 * Id of the EditText that a camera scan fills; 0 means txtOrderNo followed by saveScan.
	 */
	private int scanId;
	/**
	 * 通过相机进行扫描，结果在
	 * onActivityResult(int requestCode, int resultCode, Intent intent) 中处理
	 * @param scanId
	 * 接收扫描结果的输入框 id
	 */
	protected void startCameraScan(int scanId){
		Log.i("", "ScanActivity中的startCameraScan()");
		if(MyContext.hasCamera(this)){
			Log.i("", "ScanActivity中的startCameraScan()通过相机进行扫描");
			 IntentIntegrator integrator = new IntentIntegrator(this);
			 // Zero and negative ids both become 0, which selects the default target.
			 if(scanId>0){
				 this.scanId=scanId;
			 }else{
				 this.scanId=0;
			 }
			 integrator.initiateScan();
		 }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("", "ScanActivity中的onActivityResult()");
		 // Returns null for results that did not come from IntentIntegrator, so other activity
		 // results are ignored.
		 IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,intent);
		 if(result!=null){
			 String contents= result.getContents();
			 Log.i("扫描的内容是：", contents+"");
			 if (contents!=null){
				// With a target field the text is only filled in; without one it is saved at once.
				if(this.scanId>0){
					Log.i("scanId的值是：", scanId+"大于0");
					EditText  txt=(EditText) findViewById(scanId);
					if(txt!=null){
						txt.setText(contents);
					}
				}else{
					Log.i("scanId的值是：", scanId+"小于等于0");
			        txtOrderNo.setText(contents);
			        saveScan();
				}
				// In continue mode the camera reopens with the same target after each read, until
				// a cancel returns null contents.
				if("continue".equals(mobile_scan_mode)){
					Log.i("", "continue等于mobile_scan_mode");
					//扫描结果存库后，继续其它包裹扫描
					startCameraScan(scanId);
				}
		     }else{
		    	Toast.makeText(this, "扫描失败： 扫描被取消!", Toast.LENGTH_SHORT).show();
		     }
		 }		
	}

	
	protected void addScan(){
		//如果txtOrderNo里面没有内容，则打开扫码界面；如果里面有内容，则直接添加入库。
		String order_no=txtOrderNo.getText().toString();
	    if(order_no == null || order_no.equals("")){
	    	 // 跳转到扫码界面
	         Intent it = new Intent(this, CaptureBarcodeActivity.class);
	         // The capture screen returns its number as a broadcast with this action name;
	         // StayActivity listens for it and fills txtOrderNo.
	         it.putExtra("broadcast_name", "com.ralledor.broadcast.newOrder.yongTuo");
	         this.startActivity(it);
	    }else{
	    	saveScan();
	    }
	}
	
	/**
	 * Empty here; subclasses store txtOrderNo's contents. It is called from ENTER, camera results,
	 * addScan and every hardware read.
	 */
	protected void saveScan(){
	}
	
	protected void removeScans(){
		// Does nothing when no rows are ticked. On confirmation it deletes the ticked ids from
		// m56_scan, clears the selection and reloads the list.
		if (selectIds.size() > 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Dialog").setMessage("确认要删除所选的扫描记录吗?");
			dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dao.delete("m56_scan", selectIds);
									selectIds.clear();
									refreshListView();
								}
							});
			dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.cancel();
								}
							});
			dialog.create().show();
		}		
	}
	
	/**
	 * After confirmation the progress bar shows and dao.commitScans runs off the UI thread.
	 * FINISH_COMMIT then hides the bar and reloads the list; it carries no obj, so no toast
	 * follows.
	 */
	protected void commitScans(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提交扫描记录").setMessage("确认要提交扫描记录到服务器吗?");
		dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if(pb!=null){
									pb.setVisibility(View.VISIBLE);
								}
								Thread t = new Thread(new Runnable() {
									public void run(){
										dao.commitScans(scanType);
										Message message = new Message();
										message.what = MsgTypes.FINISH_COMMIT;
										myHandler.sendMessage(message);
									}
								});
								t.start();
							}
						});
		dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		dialog.create().show();
		
	}
	
	/**
	 * Must assign list and tableAdapter, which saveScan and the item-click listener use.
	 */
	protected abstract void refreshListView();
	protected abstract int getContentView();
	
	/**
	 * Reloads the list on a commit-data broadcast, but only when a BizService instance and its
	 * info are present.
	 */
	protected class DataReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.ralledor.COMMIT_DATA".equals(action)){
				BizService bs=BizService.obj();
				if(bs!=null){
				  if(BizService.info!=null){
					 refreshListView();
				  }
				}
			}
		}
		
	}
	
}
