/*
 * Drives the nearby-station screen from a fixed position. setUp grants fine location, plants a
 * last-known GPS fix and a reverse-geocoded address for the host geocoder, then builds the
 * activity, which lists the stations of that city. awaitList polls until the list's adapter object
 * is replaced, because every search installs a new one, and field reads one row value as a string.
 * The tests cover the distance formats, search by district and by phone, the keyword being sent as
 * a bound parameter, and the map mode: one position marker plus one marker per listed station,
 * even after an empty search.
 */
package com.ralledor.android56.cust;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.utils.DistanceUtil;
import com.ralledor.android56.R;
import com.ralledor.android56.TestEnv;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With a host position, the city's stations with distances, a keyword search, and the map with markers. */
@RunWith(RobolectricTestRunner.class)
public class QuerySiteTest extends TestEnv.Settled {
	/**
	 * The stations' distances are measured from this point, and the map must be centred on its
	 * latitude.
	 */
	static final double LAT = 22.5400, LNG = 113.9500; // 深圳 南山
	QuerySiteActivity a;

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		Context app = RuntimeEnvironment.getApplication();
		// The permission and the fix must be in place before the activity is built, because the
		// screen reads the position while it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address addr = new Address(Locale.CHINA);
		addr.setLocality("深圳市");
		addr.setSubLocality("南山区");
		// The geocoder answers with a single address, and its locality and sub-locality decide
		// which city's stations are listed.
		shadowOf(GeoCoder.host()).setFromLocation(Collections.singletonList(addr));
		a = Robolectric.buildActivity(QuerySiteActivity.class).setup().get();
	}

	ListAdapter awaitList(ListAdapter old) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.lv_site_list);
		// Compares by identity, so a search must install a new adapter even when its rows are
		// equal; with null, any adapter at all ends the wait.
		TestEnv.waitFor(() -> lv.getAdapter() != old);
		return lv.getAdapter();
	}

	@SuppressWarnings("unchecked")
	static String field(ListAdapter ad, int i, String key) {
		// Each row is a map, and String.valueOf turns a missing key into the text null rather than
		// throwing.
		return String.valueOf(((Map<String, Object>) ad.getItem(i)).get(key));
	}

	@Test
	public void cityStationsWithDistancesThenKeywordThenMap() throws Exception {
		ListAdapter ad = awaitList(null);
		assertEquals(3, ad.getCount()); // the tenant's three stations in 深圳
		assertEquals("福田车公庙站", field(ad, 0, "name"));
		assertEquals("南山科技园站", field(ad, 2, "name"));
		// near: whole metres; far: kilometres with one decimal
		int near = (int) DistanceUtil.getDistance(new LatLng(22.5405, 113.9525), new LatLng(LAT, LNG));
		// The range checks keep each station on the intended side of the metres/kilometres switch,
		// so the format assertions that follow test what they mean to.
		assertTrue(near > 200 && near < 400);
		assertEquals(near + "米", field(ad, 2, "distince"));
		double far = DistanceUtil.getDistance(new LatLng(22.5365, 114.0237), new LatLng(LAT, LNG));
		assertTrue(far > 7000 && far < 8000);
		// The expected text is built with the same DecimalFormat, so locale separators cancel out;
		// for example 7,480 m gives 7.5 before the unit.
		DecimalFormat nf = new DecimalFormat();
		nf.setMaximumFractionDigits(1);
		assertEquals(nf.format(far / 1000) + "公里", field(ad, 0, "distince"));
		// Builds a real row view so the address is shown to reach the layout, not only the row
		// map.
		View row = ad.getView(2, null, (ListView) a.findViewById(R.id.lv_site_list));
		assertEquals("科苑路15号", ((TextView) row.findViewById(R.id.tv_site_address)).getText().toString());

		// keyword: a district, then a phone
		((EditText) a.findViewById(R.id.et_phone_city_site)).setText("福田");
		a.findViewById(R.id.imgSearchDetail).performClick();
		ad = awaitList(ad);
		// Only one station matches the district keyword, and its phone field holds the number
		// checked here.
		assertEquals(1, ad.getCount());
		assertEquals("0755-83001002", field(ad, 0, "phones"));
		((EditText) a.findViewById(R.id.et_phone_city_site)).setText("86001000");
		a.findViewById(R.id.imgSearchDetail).performClick();
		ad = awaitList(ad);
		assertEquals("深圳总部站", field(ad, 0, "name"));

		// the map: my position in the centre plus a marker per station of the last list
		a.findViewById(R.id.changeImageview).performClick();
		// Switching views commits a fragment; idling the main looper runs that transaction before
		// the title and the map are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("地图网点", ((TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapview)).getMap();
		assertEquals(LAT, map.getMapStatus().target.latitude, 1e-9);
		// Overlay 0 is the position marker, so the station marker is at index 1; two overlays
		// means the last list, the phone search, held one station.
		assertEquals(2, map.getOverlays().size());
		Marker site = (Marker) map.getOverlays().get(1);
		assertEquals("深圳总部站", site.getExtraInfo().getString("name"));
		assertEquals(22.517, site.getPosition().latitude, 1e-9);
		a.findViewById(R.id.changeImageview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("附近网点", ((TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
		// The map object fetched earlier is checked after switching back, to show its overlays
		// were cleared.
		assertEquals(0, map.getOverlays().size()); // the map view left with its fragment is released
	}

	/** The typed keyword goes to the server as the condition's values, not inside its text. */
	@Test
	public void keywordIsSentAsValues() throws Exception {
		ListAdapter ad = awaitList(null);
		JSONObject[] sent = new JSONObject[1];
		// Replaces the station handler so the request can be captured; the empty list it returns
		// still installs a new adapter, so awaitList ends.
		TestEnv.server.register("api.QueryService/queryStationList", (ses, d) -> {
			sent[0] = (JSONObject) d;
			return new JSONObject().put("list", new JSONArray());
		});
		((EditText) a.findViewById(R.id.et_phone_city_site)).setText("福田");
		a.findViewById(R.id.imgSearchDetail).performClick();
		awaitList(ad);
		assertFalse(sent[0].getString("filter").contains("福田"));
		// The keyword arrives wrapped in % for a LIKE match as the third parameter, while the
		// filter text stays free of it.
		assertEquals("%福田%", sent[0].getJSONArray("params").getString(2));
	}

	/** A search that finds nothing still lets the map open, with no station markers. */
	@Test
	public void mapAfterASearchThatFindsNothing() throws Exception {
		ListAdapter ad = awaitList(null);
		((EditText) a.findViewById(R.id.et_phone_city_site)).setText("不存在的网点");
		a.findViewById(R.id.imgSearchDetail).performClick();
		// An empty result still installs a new adapter, with zero rows.
		assertEquals(0, awaitList(ad).getCount());
		a.findViewById(R.id.changeImageview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("地图网点", ((TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
		assertEquals(1, ((MapView) a.findViewById(R.id.bmapview)).getMap().getOverlays().size()); // the position marker only
	}
}
