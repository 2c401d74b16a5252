/*
 * Checks the map screen in Robolectric. A last known GPS fix and a stubbed geocoder result are set
 * up, then MapActivity is started with an address extra. The test waits until markers for its own
 * position and the destination exist, and checks their placement and the map centre. It then
 * clicks search to plan a route and start navigation, and finally runs the activity to destroy.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.baidu.navisdk.ui.routeguide.BNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import com.ralledor.android56.TestEnv;

/** The map marks my position and the geocoded address, then plans and starts navigation. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends TestEnv.Settled {

	static List<String> titles(BaiduMap map) {
		List<String> t = new ArrayList<String>();
		// Casts every overlay to Marker, so any other overlay type on the map throws
		// ClassCastException here.
		for (Overlay o : map.getOverlays()) t.add(((Marker) o).getTitle());
		return t;
	}

	/** The host's part: a last known fix and the address it geocodes to. */
	static void hostPosition(double lat, double lng, double addrLat, double addrLng) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address a = new Address(Locale.CHINA);
		a.setLatitude(addrLat);
		a.setLongitude(addrLng);
		a.setLocality("石家庄市");
		// The geocoder stub answers with this one address, which gives the destination marker its
		// position.
		shadowOf(GeoCoder.host()).setFromLocation(Collections.singletonList(a));
	}

	@Test
	public void marksMyPositionAndAddressThenNavigates() throws Exception {
		// The fix and the address differ by 0.01 in each coordinate, so the assertions can tell
		// the destination marker (38.05) from the map centre on the fix (38.04).
		hostPosition(38.04, 114.51, 38.05, 114.52);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
		it.putExtra("detailLocation", "裕华区槐安路1号");
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, it).setup();
		MapActivity a = c.get();
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		assertEquals("裕华区槐安路1号", ((EditText) a.findViewById(R.id.txt_address)).getText().toString());
		// Markers appear after asynchronous location work, so the test polls until the
		// own-position marker exists.
		TestEnv.waitFor(() -> titles(map).contains("我的位置"));
		List<String> t = titles(map);
		assertTrue(t.toString(), t.contains("目的地") && t.contains("我的位置"));
		Marker dest = (Marker) map.getOverlays().get(t.indexOf("目的地"));
		assertEquals(38.05, dest.getPosition().latitude, 1e-9);
		assertEquals(38.04, map.getMapStatus().target.latitude, 1e-9);
		assertTrue(BaiduNaviManager.isNaviInited());

		a.findViewById(R.id.btn_search).performClick();
		// Idling runs the route planning callback before the toast and the route are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("路线规划成功！", ShadowToast.getTextOfLatestToast());
		// The planned route has two points; the second carries the address longitude 114.52.
		assertEquals(2, BaiduNaviManager.getInstance().getLastRoute().size());
		assertEquals(114.52, BaiduNaviManager.getInstance().getLastRoute().get(1).getLongitude(), 1e-9);
		assertTrue(BNavigator.getInstance().isNavigating());
		// Once navigation starts, the map view is no longer in the activity's layout.
		assertNull(a.findViewById(R.id.bmapView));
		// Runs the remaining lifecycle, so the pause, stop and destroy handlers are exercised too.
		c.pause().stop().destroy();
	}
}
