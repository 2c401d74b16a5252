/*
 * Base service whose onCreate loads the GPS settings and copies the logged-in username into
 * GPSContext. Subclasses must call super.onCreate before reading those fields, and binding returns
 * a GPSBinder that gives the service instance.
 */
package com.ralledor.android56.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralledor.android56.GPSContext;
import com.ralledor.android56.MyContext;

/**
 * 定位服务基类：载入GPS设置，绑定时返回GPSBinder
 */
public class GPService extends Service {
	private final IBinder binder = new GPSBinder();

	public class GPSBinder extends Binder {
		public GPService getService() {
			return GPService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		GPSContext.loadGpsConfig(this);
		GPSContext.username = MyContext.obj().getUsername();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
