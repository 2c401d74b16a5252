/*
 * Initializes process-wide state when the application starts: first the map SDK, then the
 * MyContext globals for app modes, version, server addresses, client credentials and printer
 * brand.
 */
package com.ralledor.android56.ems;

import android.content.SharedPreferences;

import com.ralledor.android56.BaseApplication;
import com.ralledor.android56.MyContext;
import com.baidu.mapapi.SDKInitializer;

public class MainApplication extends BaseApplication {
	private SharedPreferences prefs;
	

	public static  boolean isBTConnected = false; 

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	public void init() {
		SDKInitializer.initialize(getApplicationContext()); 
		prefs = MyContext.prefs(this.getApplicationContext());
		
		// 初始化应用全局变量
		// init MyContext.java
		MyContext.APP_NAMES = new String[] {"站点版-快递","站点版-专线","站点版-便捷"};
		MyContext.APP_MODES = new String[] {"1","2","3"};
		// This is only the default mode; MainActivity.onCreate replaces it with the stored
		// "APP_MODE" preference when one exists.
		MyContext.APP_MODE = 2;
		MyContext.APP_VERSION = "1.2.5.20160525";	
		MyContext.VERSION_XMLFILE_URL = "http://res.logistics.example/downloads/android56-ems_version.xml";
		MyContext.SERVER_HOST = "http://app.logistics.example/bizweb";
		// image url
		MyContext.IMAGE_HOST = "http://app.logistics.example/upload";	
		
		MyContext.AUTH_CODE = "YOUR_AUTH_CODE";
		MyContext.CLIENT_ID = "YOUR_CLIENT_ID";

		MyContext.isBTConnected = false;
		
		String printer_brand_num = prefs.getString("printer_brand_num", null);
		
		// The brand is stored as a string preference and parsed here, so a non-numeric stored
		// value throws NumberFormatException; with no stored value the brand is 3.
		if (printer_brand_num != null) {
			MyContext.PRINTER_BRAND = Integer.parseInt(printer_brand_num);
		} else {
			MyContext.PRINTER_BRAND = 3;
		}
		
	}
}
