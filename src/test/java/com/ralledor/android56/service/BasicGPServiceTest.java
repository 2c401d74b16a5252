package com.ralledor.android56.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.ralledor.android56.GPSContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.dao.BasicDao;

/** The GPS service keeps the host's position fixes, one per configured interval, in GPSContext and the gps table. */
@RunWith(RobolectricTestRunner.class)
public class BasicGPServiceTest extends TestEnv.Settled {

	static Location fix(long t, double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setTime(t);
		l.setElapsedRealtimeNanos(t * 1000000);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	static void simulate(LocationManager lm, Location l) {
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void keepsOneFixPerIntervalInGpsContextAndTheGpsTable() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ServiceController<BasicGPService> sc = Robolectric.buildService(BasicGPService.class).create();
		assertTrue(sc.get().onBind(null) instanceof GPService.GPSBinder);
		assertEquals("zhangsan", GPSContext.username);
		assertEquals(60000, GPSContext.gps_interval);
		simulate(lm, fix(1000000, 22.54, 113.93));
		simulate(lm, fix(1030000, 22.55, 113.94)); // within the interval: dropped
		simulate(lm, fix(1061000, 22.56, 113.95));
		assertEquals(22.56, GPSContext.latitude, 1e-9);
		SQLiteDatabase db = new BasicDao(app, null).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT t, latitude, username, driver_id FROM gps ORDER BY t", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(1000000, c.getLong(0));
		assertEquals("zhangsan", c.getString(2));
		assertEquals("4001", c.getString(3));
		c.close();
		db.close();
		sc.destroy();
	}
}
