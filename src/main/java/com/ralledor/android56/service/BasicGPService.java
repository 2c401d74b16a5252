/*
 * GPService.onCreate runs first and loads the GPS settings, so the interval and the identity
 * fields read here are ready before fixes arrive. Each accepted fix becomes one row holding the
 * location details plus the current user, device, driver and vehicle. onDestroy detaches this
 * listener before the service shuts down.
 */
package com.ralledor.android56.service;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ralledor.android56.GPSContext;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.util.GpsManager;

/**
 * 系统定位(android.location)：按gps_interval间隔保留定位点，存入GPSContext和gps表
 */
public class BasicGPService extends GPService implements LocationListener {
	private GpsManager gpsManager;
	/**
	 * Time of the last kept fix in milliseconds; zero means none yet, so the first fix is always
	 * kept.
	 */
	private long lastTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		gpsManager = new GpsManager(this);
		gpsManager.getLastLocation(this, this);
	}

	@Override
	public void onDestroy() {
		gpsManager.removeUpdates(this);
		super.onDestroy();
	}

	public void onLocationChanged(Location loc) {
		// Fixes closer than gps_interval to the last kept one are dropped; with 30000 and a last
		// fix at 100000, a fix at 120000 is skipped and one at 130000 is kept.
		if (lastTime > 0 && loc.getTime() - lastTime < GPSContext.gps_interval)
			return;
		lastTime = loc.getTime();
		GPSContext.latitude = loc.getLatitude();
		GPSContext.longitude = loc.getLongitude();

		ContentValues v = new ContentValues();
		v.put("t", loc.getTime());
		v.put("source", loc.getProvider());
		v.put("longitude", loc.getLongitude());
		v.put("latitude", loc.getLatitude());
		v.put("hasacc", loc.hasAccuracy() ? 1 : 0);
		v.put("hasalt", loc.hasAltitude() ? 1 : 0);
		v.put("hasbea", loc.hasBearing() ? 1 : 0);
		v.put("hasspe", loc.hasSpeed() ? 1 : 0);
		v.put("accuracy", loc.getAccuracy());
		v.put("altitude", loc.getAltitude());
		v.put("bearing", loc.getBearing());
		v.put("speed", loc.getSpeed());
		v.put("coord_type", "wgs84");
		v.put("username", GPSContext.username);
		v.put("sim_no", GPSContext.gps_sim_no);
		v.put("device_no", GPSContext.gps_device_no);
		v.put("driver_id", GPSContext.driver_id);
		v.put("driver_name", GPSContext.driver_name);
		v.put("vehicle_id", GPSContext.vehicle_id);
		v.put("vehicle_name", GPSContext.vehicle_name);
		// A database is opened and closed for each kept fix, and finally closes it even when the
		// insert throws.
		SQLiteDatabase db = new BasicDao(this, null).getWritableDatabase();
		try {
			db.insert("gps", null, v);
		} finally {
			db.close();
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
