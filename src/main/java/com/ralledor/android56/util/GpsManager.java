/*
 * Thin wrapper over the platform LocationManager: static checks for whether the GPS and network
 * providers are enabled, a provider lookup by criteria, and registration of a caller's
 * LocationListener with the enabled providers. Fixes reach the caller only through that listener,
 * and the same listener must be passed to removeUpdates to end them.
 */
package com.ralledor.android56.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class GpsManager {
	
	private LocationListener listener;
	private LocationManager locationMgr;

	public GpsManager(Context context) {
		this.locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void removeUpdates(LocationListener _listener) {
		// A null listener is ignored instead of being handed to the platform.
		if (_listener != null) {
			locationMgr.removeUpdates(_listener);
		}
	}
	
	public void destroy() {
		if (listener != null) {
			locationMgr.removeUpdates(listener);
		}
	}
	
	/**
	 * 判断gps是否开启
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	    // getSystemService may return null, and then the provider is reported as disabled.
	    return lm == null ? false : lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * 是否可以用网络定位
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkProviderEnable(Context context) {
		LocationManager lm = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		return lm == null ? false : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	// 获得获取信息的方式
	public static String getProvider(LocationManager locationMgr) {

		// Asks for fine accuracy with altitude, low power and cost allowed; the true argument
		// limits the choice to enabled providers, and the result is null when none fits.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		return locationMgr.getBestProvider(criteria, true);
	}
	
	// 请求位置更新，位置通过listener返回，本方法总是返回null
	public Location getLastLocation(Context context, LocationListener listener) {
		Location location = null;
		getProvider(locationMgr);
		// Each enabled provider gets its own registration with a 2000 ms minimum interval and 0 m
		// minimum distance, so with both on, the listener can receive fixes from both.
		if (isGpsEnabled(context)) {
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, listener);
		}
		if (isNetworkProviderEnable(context)) {
			locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, listener);
		}
		return location;
	}
}
