/*
 * Holds process-wide application state: fixed settings, lookup tables of code/name pairs, the
 * result of the last server call, and a per-login attribute map. All of it is reached through the
 * lazily created singleton that obj() returns. Login data comes in through assignEnvInfo, which
 * feeds setAttrs and turns nested id/name objects into AtomicEntity values that the typed getters
 * later cast back out. One shared HttpClient is built in the constructor and lives until destroy
 * shuts its connection manager down and clears the singleton. Static helpers check connectivity
 * and hardware features, build a stable device number and show simple alert dialogs.
 */
package com.ralledor.android56;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralledor.android56.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

// 应用程序环境
public class MyContext {
	public static boolean isBTConnected = false;
	/** 全局程序类 */
	private static MyContext obj = null;
	
	/** 全局共享存储名称 */
	public static final String SHARED_PREFS_NAME ="android56";

	/** 设备类型 */
	public static final int DEV_OTHER = 0;
	/**
	 * The DEV_* values are the ones setDeviceType expects and getDeviceType returns; deviceType
	 * starts at DEV_OTHER (0).
	 */
	public static final int DEV_IDATA95 = 1;
	public static final int DEV_MILSTD = 2;

	/** 打印机品牌 */
	public static int PRINTER_BRAND = 0;
	public static String APP_VERSION = "1.1.8.20151221";
	public static String VERSION_XMLFILE_URL = "http://res.sample-logistics.example/downloads/android56_version.xml";

	// app_names & modes
	public static String[] APP_NAMES = new String[] {"站点版-快递","站点版-专线","站点版-便捷", 
			"客户版", "司机版", "Fabrikam司机版", "Fabrikam客户版"};
	/**
	 * APP_MODES runs parallel to APP_NAMES: the mode at index i is labelled by the name at index
	 * i, so both arrays must keep the same length and order. The default APP_MODE of 2 matches the
	 * second entry.
	 */
	public static String[] APP_MODES = new String[] {"1","2","3", 
		  "4",  "5", "6", "7"};
	/**APP_MODE APP模式：取值见APP_MODES，对应名称见APP_NAMES*/
	public static int APP_MODE = 2;
	public final static String APP_MODE_KEY = "APP_MODE";
	
	// printer_names & modes
	public static String[] PRINTER_BRAND_NAME = new String[] {"芝柯XT4131A", "SPRT-斯普瑞特"};
	/**
	 * Runs parallel to PRINTER_BRAND_NAME in the same index-by-index way. PRINTER_BRAND starts at
	 * 0, which matches neither "1" nor "2".
	 */
	public static String[] PRINTER_BRAND_NUM =  new String[] {"1",  "2"};
	public final static String PRINTER_BRAND_KEY = "PRINTER_MODE";
	
	/** SP名称 */
	public static String SP_APP365 = "APP365";
	/**
	 * The SP_* names are compared with getSpName() by the branding helpers below. Since getSpName
	 * here always returns SP_APP365, the other names only take effect in a subclass that overrides
	 * it.
	 */
	public static String SP_DOORLINK = "DOORLINK";
	public static String SP_TILCHINA = "TILCHINA";
	public static String SP_CYT56 = "CYT56";

	/**服务器基地址*/
	public static String SERVER_HOST = "http://app.sample-logistics.example/bizweb";		 
	public static String IMAGE_HOST = "http://app.sample-logistics.example/upload";			//图片上传
	public static String AUTH_CODE = "YOUR_AUTH_CODE";
	public static String CLIENT_ID = "YOUR_CLIENT_ID";
	
	/**显示启动图的时间间隔*/
	public static final long SHOW_STARTUP_PAGE_TIME = 3;
	public static final long TWO_ENTER_TIME_SPAN = 5;
	/**自动重新登录接口的时间间隔*/
	public static final long RELOGIN_TIME_SPAN = 72;
	/**Web基地址*/
	public static final String PAGE_BASE_URL = "file:///android_asset/web/";
	/**设备号Key*/
	public final static String DEVICE_NO = "device_no";

	//获取验证码的时间间隔
	public final static int TIMESPAN_GET_VERIFYCODE = 60;
	//拍照的原图片缩放倍数
	public final static	int ORIGIN_IMAGE_SCALE_TIMES = 2;
	//拍照生成的提交给服务器的缩略图缩放倍数
	public final static int THUMBNAIL_SCALE_TIMES = 8;
	
	//资源进度条
	public static final int[] LOADING_PROGRESS_ICON = new int[]{
		R.drawable.icon_loading_0, R.drawable.icon_loading_10, R.drawable.icon_loading_20,
		R.drawable.icon_loading_30, R.drawable.icon_loading_40, R.drawable.icon_loading_50,
		R.drawable.icon_loading_60, R.drawable.icon_loading_70, R.drawable.icon_loading_80,
		R.drawable.icon_loading_90, R.drawable.icon_loading_100 };
	

	/**上传最多的图片数量*/
	public final static int UPLOAD_MAX_IMAGE_COUNT = 12;
	
	/** Http会话 */
	public static String JSESSIONID = null;
	/** web host */
	public static String WEB_HOST = "http://www.sample-logistics.example"; 
	
	/** 当前交易类型 */
	public static String TRX_TYPE = null;
	
	/** 交易类型名称 */
	public static String TRX_TYPE_NAME = null;

	//============登录后相关信息键值===============
	/** 登录帐号*/
	public static String USERNAME = "username";
		/** 所在客户*/
	public static String CLIENT = "client";
	/** 所在机构*/
	public static String ORG = "org";
	/** 所在组织*/
	public static String PARTY = "party";
	/** 所在人员(司机|GPS)*/
	public static String PERSON = "person";
	/** 所在站点 */
	public static String STATION = "station";
	/** 行车车辆(GPS)*/
	public static String VEHICLE = "vehicle";

	/** 省代码 */
	public static String PROVINCE = "province";
	/** 城市代码 */
	public static String CITY = "city";
	/** 区代码 */
	public static String DISTRICT = "district";


	//===================服务端返回数据================

	/** 交易结果 */
	public static Object result_value = null;
	/** 交易代码 */
	public static String result_code = null;
	/** 交易信息 */
	public static String result_msg = null;

	//============基础数据================
	protected static List<Map<String, Object>> exp_types;
	
	/** 运输方式 */
	public static final AtomicEntity[] TRANSFER_MODES = {
		new AtomicEntity("10", "班车"),
		new AtomicEntity("20", "航班"),
		new AtomicEntity("21", "早航班"),
		new AtomicEntity("22", "晚航班"),
		new AtomicEntity("30", "铁路"),
		new AtomicEntity("40", "同行"),
		new AtomicEntity("50", "物流"),
	};
	/**
	 * The codes are not in numeric order ("032" comes after "035"), so array position, not code
	 * value, gives the listing order.
	 */
	public static final AtomicEntity[] ORDER_STATUS = {
		new AtomicEntity("030", "新任务"),
		new AtomicEntity("035", "取件中"),
		new AtomicEntity("032", "已拒绝"),
		new AtomicEntity("040", "已取件"),
		new AtomicEntity("370", "已签收"),
	};
	
	/**
	 * Codes are zero-padded two-digit strings from "01" to "10"; each equals the array index plus
	 * one.
	 */
	public static final AtomicEntity[] SCHEDULES = {
		new AtomicEntity("01", "班次一"),
		new AtomicEntity("02", "班次二"),
		new AtomicEntity("03", "班次三"),
		new AtomicEntity("04", "班次四"),
		new AtomicEntity("05", "班次五"),
		new AtomicEntity("06", "班次六"),
		new AtomicEntity("07", "班次七"),
		new AtomicEntity("08", "班次八"),
		new AtomicEntity("09", "班次九"),
		new AtomicEntity("10", "班次十"),
	};

	/** APP会话属性表(用户登录后) */
	protected Map<String, Object> attrs = new HashMap<>();

	/**
	 * client_info and user_info start as empty objects rather than null. The optString-based
	 * getters can therefore run before any login data arrives, and they simply return null.
	 */
	private JSONObject client_info = new JSONObject();
	private JSONObject user_info = new JSONObject();

	/** HTTP客户端 */
	protected HttpClient httpClient;

	protected int deviceType = 0;// 见DEV_*
	/** 显示启动图的时间间隔 */
	private final long timeSpanToShowStartupPage = 5;
	/** 当前样式Id*/
	private int themeId = R.style.BaseThemeNoTitle;

	/** 电话管理器*/
	TelephonyManager phoneMgr;

	/** 构造函数 */
	protected MyContext() {

		// One BasicHttpParams instance is shared by the connection manager and the client, so
		// settings applied later through httpClient.getParams() go into the same parameter set.
		HttpParams httpParams = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// http scheme
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// https scheme
		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslFactory, 443));
		// ThreadSafeClientConnManager pools connections so that one HttpClient can serve requests
		// from several threads at once. The registry maps plain http to port 80 and https to port
		// 443.
		ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		// The browser-compatible cookie policy set next lets this client keep session cookies and
		// send them back on later requests.
		httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);
		// set cookie policy
		HttpClientParams.setCookiePolicy(httpClient.getParams(),
				CookiePolicy.BROWSER_COMPATIBILITY);
		
		// Because of this assignment, any instance created with new, including a subclass, becomes
		// the instance that obj() returns, replacing the earlier one.
		MyContext.obj = this;
	}

	/**
	 * The first call builds a MyContext together with its HttpClient. After destroy clears obj,
	 * the next call builds a fresh one.
	 */
	public static MyContext obj(){
		if(obj == null){
			obj = new MyContext();
		}
		return obj;
	}

	/**默认SP名字*/
	public String getSpName(){
		return SP_APP365;
	}

	/** 显示启动图的时间间隔 */
	public long getTimeSpanToShowStartupPage() {
		// Returns the instance value 5, not the static SHOW_STARTUP_PAGE_TIME of 3.
		return timeSpanToShowStartupPage;
	}

	public int getThemeId() {
		return themeId;
	}

	/**
	 * 设置本次交易的结果
	 * 
	 * @param value
	 * @param code
	 * @param msg
	 */
	public static void setResult(Object value, String code, String msg) {
		// These fields are static, so every caller shares one result slot. A later setResult
		// overwrites the earlier result, and resetResult sets all three fields back to null.
		result_value = value;
		result_code = code;
		result_msg = msg;
	}


	public static void resetResult(){
		result_value = null;
		result_code = null;
		result_msg = null;
	}

	/**
	 * 获取SP对象
	 * @return
	 */
	public static SharedPreferences prefs(Context context) {
		// Uses a MODE_PRIVATE file named by SHARED_PREFS_NAME; getDeviceNo writes its generated
		// number into this same file.
		return context.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
	}


	/**
	 * 设置属性
	 * @param key
	 * @param value
	 */
	public void setAttr(String key,Object value){
		// HashMap accepts null keys and null values; putting a key again replaces the earlier
		// value.
		attrs.put(key, value);
	}
	/**
	 * 获取属性
	 * @param key
	 * @return
	 */
	public Object getAttr(String key){
		return attrs.get(key);
	}
	/**
	 * 设置实体属性
	 * @param key
	 * @param json
	 */
	public void setEntityAttr(String key,JSONObject json){
		// Callers pass the result of optJSONObject, which is null when the key holds something
		// other than an object; in that case nothing is stored and any earlier value stays. If
		// "id" or "name" is missing, getString throws, the stack trace is printed, and the
		// attribute again stays unchanged.
		if(json!=null){
			try{
				this.setAttr(key,new AtomicEntity(json.getString("id"),json.getString("name")));
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 获取属性表
	 * @return
	 */
	public Map<String, Object> getAttrs(){
		// Returns the live map itself, so a caller's changes are seen by every getter.
		return attrs;
	}
	/**
	 * 设置APP环境属性
	 * @param json
	 */
	public void setAttrs(JSONObject json){
		// Each key gets its own try block, so a malformed entry is logged and skipped without
		// stopping the rest. Keys client, org, province, city and district become AtomicEntity
		// id/name pairs. client_info and user_info replace the whole stored objects. Any other
		// key, including party, person, station and vehicle, is stored as its raw JSON value.
		// Example: {"org":{"id":"7","name":"A"},"org_phone":"123"} stores an AtomicEntity under
		// org and the string "123" under org_phone, which getOrgPhone then returns.
		Iterator<String> keys = json.keys();

		String key = "";
		while(keys.hasNext()){
			key = keys.next();
			try {
				if(CLIENT.equals(key)||ORG.equals(key)||PROVINCE.equals(key)||CITY.equals(key)||DISTRICT.equals(key)){
					setEntityAttr(key, json.optJSONObject(key));
				}else if("client_info".equals(key)){
					client_info = json.getJSONObject(key);
				}else if("user_info".equals(key)){
					user_info = json.getJSONObject(key);
				}else{
					attrs.put(key, json.get(key));
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


    public void assignEnvInfo(JSONObject env){
			// Works on the singleton, which may not be this instance. setAttrs first stores party,
			// person, station and vehicle as raw JSONObjects; the steps below overwrite each one
			// that is present with an AtomicEntity, the type the getters cast to.
			MyContext.obj().setAttrs(env);
			// All four conversions share one try block. If one of them lacks id or name, the later
			// ones are not converted and keep the raw JSONObject value.
			try{
				JSONObject o = env.optJSONObject(MyContext.PARTY);
				if(o != null)
				MyContext.obj().setAttr(MyContext.PARTY, new AtomicEntity(o.getString("id"),o.getString("name")));
				o = env.optJSONObject(MyContext.PERSON);
				if(o != null)
				MyContext.obj().setAttr(MyContext.PERSON, new AtomicEntity(o.getString("id"),o.getString("name")));
				o = env.optJSONObject(MyContext.STATION);
				if(o != null)
				MyContext.obj().setAttr(MyContext.STATION, new AtomicEntity(o.getString("id"),o.getString("name")));
				o = env.optJSONObject(MyContext.VEHICLE);
				if(o != null)
				MyContext.obj().setAttr(MyContext.VEHICLE, new AtomicEntity(o.getString("id"),o.getString("name")));
			}catch (JSONException ex){
				ex.printStackTrace();
			}
	
    }

	/**登录帐号*/
	public String getUsername(){
		// Reads the literal key "username", the same text as USERNAME. A value of another type
		// under that key makes the cast throw ClassCastException.
		return (String)this.getAttr("username");
	}

	public String getPassword(){
		return (String)this.getAttr("password");
	}
	/**获得默认客户*/
	public AtomicEntity getClient(){
		// These getters cast without checking: they return null when the key was never set, and
		// any value of another type throws ClassCastException.
		return (AtomicEntity)getAttr(CLIENT);
	}
	/**获得默认机构*/
	public AtomicEntity getOrg(){
		return (AtomicEntity)getAttr(ORG);
	}
	/**获得默认组织*/
	public AtomicEntity getParty(){
		return (AtomicEntity)getAttr(PARTY);
	}
	/**获得默认人员*/
	public AtomicEntity getPerson(){
		return (AtomicEntity)getAttr(PERSON);
	}
	/**默认站点 */
	public AtomicEntity getStation(){
		return (AtomicEntity)getAttr(STATION);
	}
	/**默认车辆*/
	public AtomicEntity getVehicle(){
		return (AtomicEntity)getAttr(VEHICLE);
	}
	/**返回用户信息*/
	public JSONObject user_info(){
		return user_info;
	}
	/**客户信息*/
	public JSONObject client_info(){
		return client_info;
	}
	/**客服电话*/
	public String getClientPhone(){
		// optString with a null fallback returns null when client_info has no "phone"; a value
		// that is not a string comes back in its string form.
		return client_info.optString("phone", null);
	}
	/**客服手机*/
	public String getClientMobile(){
		return client_info.optString("mobile", null);
	}
	/**客服电话集*/
	public String getClientPhones(){
		return client_info.optString("phones", null);
	}
	/**客户网址*/
	public String getHttpAddr(){
		return client_info.optString("http", null);
	}
	/**机构电话*/
	public String getOrgPhone(){
		// setAttrs gives the org_* keys no special handling, so they arrive here as plain values
		// in the attribute map.
		return (String)getAttr("org_phone");
	}
	/**机构手机*/
	public String getOrgMobile(){
		return (String)getAttr("org_mobile");
	}	
	/**机构电话集*/
	public String getOrgPhones(){
		return (String)getAttr("org_phones");
	}
	/**省代码*/
	public AtomicEntity getProvince(){
		return (AtomicEntity)getAttr(PROVINCE);
	}
	
	/**城市代码*/
	public AtomicEntity getCity(){
		return (AtomicEntity)getAttr(CITY);
	}	
	/**区县代码*/
	public AtomicEntity getDistrict(){
		return (AtomicEntity)getAttr(DISTRICT);
	}


	/** 返回HTTP客户端 */
	public HttpClient getHttpClient() {
		return httpClient;
	}


	/**
	 * Returns only what setPhoneMgr stored; getDeviceNo looks up its own TelephonyManager instead
	 * of using this field.
	 */
	public TelephonyManager getPhoneMgr() {
		return phoneMgr;
	}

	public void setPhoneMgr(TelephonyManager phoneMgr) {
		this.phoneMgr = phoneMgr;
	}

	/** 返回当前设备类型 */
	public int getDeviceType() {
		return deviceType;
	}

	/** 设置当前设备类型 */
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}


    private static String owner_no;
    private static String trx_type;
    private static Bitmap picture;
    
    /** PUSH用户终端 */
    private static String push_user_client_id;

    /**
     * @return the owner_no
     */
    public static String getOwner_no() {
        return owner_no;
    }

    /**
     * @param owner_no
     *            the owner_no to set
     */
    public static void setOwner_no(String owner_no) {
        MyContext.owner_no = owner_no;
    }

    /**
     * @return the trx_type
     */
    public static String getTrx_type() {
        return trx_type;
    }

    /**
     * @param trx_type
     *            the trx_type to set
     */
    public static void setTrx_type(String trx_type) {
        MyContext.trx_type = trx_type;
    }

    /**
     * @return the picture
     */
    public static Bitmap getPicture() {
        return picture;
    }

    /**
     * @param picture
     *            the picture to set
     */
    public static void setPicture(Bitmap picture) {
        MyContext.picture = picture;
    }
    
    //==========================辅助方法=========================
    
	public Drawable getLogin_background(Context context){
		Resources res = context.getResources(); 
		// The alternate login background is chosen only when getSpName returns SP_DOORLINK.
		return SP_DOORLINK.equals(this.getSpName())? 
				res.getDrawable(R.drawable.login_background_dlink):res.getDrawable(R.drawable.login_background);
	}
	
    //版权 
    public String getCopyright(){
    	// The nested conditionals test the SP names in turn and otherwise fall back to the default
    	// text. With the base getSpName, the default is always chosen.
    	return SP_DOORLINK.equals(this.getSpName())?"Contoso Logistics":SP_TILCHINA.equals(this.getSpName())?
    			"Fabrikam International Logistics":SP_CYT56.equals(this.getSpName())?"Tailspin Logistics":"www.sample-logistics.example 版权所有";
    	
    }
    
    //App名称 
    public String getAppName(){
    	return SP_DOORLINK.equals(this.getSpName())?"Contoso Logistics":SP_TILCHINA.equals(this.getSpName())?
    			"Fabrikam Logistics":SP_CYT56.equals(this.getSpName())?"Tailspin Logistics":"Sample Logistics";	
    }

 /*
     * 设备号：优先使用已保存的设备号，其次IMEI，
     * 都没有时由设备信息生成MD5并保存
     */
	public String getDeviceNo(Context context){
    	// Only the attribute map is checked here; this method never reads back the copy it writes
    	// to preferences further down.
    	String deviceNo = (String)getAttr(DEVICE_NO);
    	if(deviceNo!=null)return deviceNo;
        TelephonyManager TelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // When an IMEI is available it is returned as is and not put in the map, so every call
        // asks TelephonyManager again.
        String szImei = TelephonyMgr.getDeviceId();

        if(szImei == null){
            TelephonyMgr.getSimSerialNumber();

            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String szWlanMac = wm.getConnectionInfo().getMacAddress();

            final BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String btMac = m_BluetoothAdapter == null ? null : m_BluetoothAdapter.getAddress();
            // Builds "35" followed by thirteen digits, each one the length of a Build field modulo
            // 10. The left operand is already a String, so each term is appended as text rather
            // than added up. Example: a BOARD of "board1" (length 6) adds the digit 6, and a BRAND
            // of "brandname12" (length 11) adds 1, so the id begins "3561".
            String szUniqueId = new String("35" + Build.BOARD.length() % 10
                    + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
                    + Build.HOST.length() % 10 + Build.ID.length() % 10
                    + Build.MANUFACTURER.length() % 10
                    + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
                    + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                    + Build.USER.length() % 10);
            String szAndroidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // szImei is null on this path, so string concatenation writes the text "null" in its
            // place; a missing Bluetooth adapter is written the same way. The "null" prefix is
            // added once more before the string goes to Util.md5.
            deviceNo = szImei + szWlanMac + btMac + szUniqueId + szAndroidId;
            deviceNo = Util.md5(szImei+deviceNo);
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously. The value is also put in the attribute map, so later
            // calls in this process return it at once.
            prefs.edit().putString(DEVICE_NO, deviceNo).commit();
            setAttr(DEVICE_NO,deviceNo);
            return deviceNo;
        }
        return szImei;
    }

   public static String getPush_user_client_id() {
		return push_user_client_id;
	}
	public static void setPush_user_client_id(String push_user_client_id) {
		MyContext.push_user_client_id = push_user_client_id;
	}
	
	/**
	 * 网络是否可用
	 * @param context
	 * @return
	 */
    public static boolean isNetworkEnable(Context context) {
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// unavailable.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}
	/**
	 * 是否是WIFI
	 * @param context
	 * @return
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active Wi-Fi network counts; an active mobile network gives false.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
	}
	
    /**
     * 网络是否可连接
     * @param context
     * @return
     */
    public static boolean hasNetworkConnected(Context context) {  
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (cm != null) {  
            // Unlike isNetworkEnable, this looks at every network, not just the active one, and
            // returns true if any is in the CONNECTED state. A null manager or a null array gives
            // false.
            NetworkInfo[] info = cm.getAllNetworkInfo();  
            if (info != null) {  
                for (int i = 0; i < info.length; i++) {  
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                        return true;  
                    }  
                }  
            }  
        }   
        return false;  
    }  
    
    
	public static boolean hasCamera(Context context){
		 PackageManager pckManager = context.getPackageManager();  
	     // hasSystemFeature reports whether the device declares the hardware, not whether it is
	     // currently switched on.
	     return pckManager.hasSystemFeature("android.hardware.camera");
	}
	public static boolean hasFlashlight(Context context){
		 PackageManager pckManager = context.getPackageManager();
		 return pckManager.hasSystemFeature("android.hardware.camera.flash");
	}
	public static boolean hasBluetooth(Context context){
		PackageManager pckManager = context.getPackageManager();  
		return pckManager.hasSystemFeature("android.hardware.bluetooth");
	}
    
    /** 释放全局对象并关闭HTTP连接 */
	public void destroy() {
		
		// Once obj is cleared, the next obj() call builds a new instance with a new client.
		// Shutting down the connection manager closes pooled connections, so this instance's
		// HttpClient must not be used afterwards.
		obj = null;
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}		
	} 

	//==========================提示框类帮助程序===================

	public static void alert(Context context,String title,String message){
		// The dialog is built and shown at once with a title and a message but no buttons, so the
		// user closes it through the platform's cancel gestures.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		//设置对话框标题  
        dialog.setTitle(title);  
        //设置显示的内容  
        dialog.setMessage(message);  
        dialog.show();  
	}	
}
