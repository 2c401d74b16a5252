/*
 * Drives the price-query screen under Robolectric. setUp starts the environment, logs in and
 * builds the activity. pick sets a region box through its wheel popup. query types a weight,
 * clicks the query button and polls until the web view gets new HTML or the nothing-found view
 * appears. The first test checks that a missing destination stops at a toast, and that a found
 * rate shows the table's prices, the distance and the computed freight. The second checks that a
 * district falls back to its city's rate, and that a route with no rate hides the web view.
 */
package com.ralledor.android56.cust;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.ralledor.android56.R;
import com.ralledor.android56.TestEnv;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The regions and weight picked give the rate table's price; no rate shows "nothing found". */
@RunWith(RobolectricTestRunner.class)
public class QueryPriceTest extends TestEnv.Settled {
	/**
	 * Rebuilt in every setUp after the login, so each test starts from a fresh screen that already
	 * sees the session.
	 */
	QueryPriceActivity a;

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		a = Robolectric.buildActivity(QueryPriceActivity.class).setup().get();
	}

	/** Picks province, city and district by wheel position in the region box's popup. */
	void pick(int boxId, int province, int city, int district) {
		// Clicking the box's icon opens its popup, and the popup is then fetched as the
		// application's most recent one, so it is always the one just opened.
		a.findViewById(boxId).findViewById(R.id.crsb_icon).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = pw.getContentView();
		((WheelView) v.findViewById(R.id.id_province)).setCurrentItem(province);
		((WheelView) v.findViewById(R.id.id_city)).setCurrentItem(city);
		((WheelView) v.findViewById(R.id.id_district)).setCurrentItem(district);
		// The wheel positions are indexes into the region data, not codes, so the picks in the
		// tests depend on the order of that data.
		v.findViewById(R.id.btn_confirm).performClick();
	}

	String query(String weight) throws Exception {
		((EditText) a.findViewById(R.id.cet_cargo_weight)).setText(weight);
		WebView wv = (WebView) a.findViewById(R.id.wv_delivery_price);
		// Remembers the HTML loaded before the click, or null if none, so the wait below can tell
		// a fresh result from the previous one.
		String before = shadowOf(wv).getLastLoadDataWithBaseURL() == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
		a.findViewById(R.id.btn_query_price).performClick();
		// A one-element array lets the lambda hand out the latest value, since a lambda may only
		// capture effectively final locals.
		String[] now = new String[1];
		TestEnv.waitFor(() -> {
			now[0] = shadowOf(wv).getLastLoadDataWithBaseURL() == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
			// The nothing-found branch ends the wait even when no new HTML arrives; in that case
			// the returned value is the old HTML or null.
			return (now[0] != null && !now[0].equals(before)) || a.findViewById(R.id.tv_find_nothing).getVisibility() == View.VISIBLE;
		});
		return now[0];
	}

	@Test
	public void regionsAndWeightGiveTheRatePrice() throws Exception {
		// Only the origin is set at this point, so the click below must stop at the toast asking
		// for the receiving city instead of querying.
		pick(R.id.crs_region_from, 3, 1, 2); // 广东 深圳 南山
		a.findViewById(R.id.btn_query_price).performClick();
		assertEquals("请选择收货城市。", ShadowToast.getTextOfLatestToast());
		pick(R.id.crs_region_to, 1, 0, 3); // 上海 浦东新区
		String html = query("10");
		assertTrue(html, html.contains("重货价：2.5元/公斤, 轻货价：380.0元/方"));
		assertTrue(html, html.contains("首重(3公斤以下)：12.0元") && html.contains("续重(3-20公斤)：3.0元/公斤")
				&& html.contains("续重(20-100公斤)：2.5元/公斤"));
		assertTrue(html, html.contains("距离：1480公里，时限：3天"));
		// 12 + (10 - 3) x 3.0
		assertTrue(html, html.contains("重量：10公斤, 运费：33.0元"));
		// The web view is shown when a rate is found; the second test checks that it goes GONE
		// when none is.
		assertEquals(View.VISIBLE, a.findViewById(R.id.wv_delivery_price).getVisibility());
	}

	@Test
	public void cityRateServesItsDistrictsAndNoRateFindsNothing() throws Exception {
		pick(R.id.crs_region_from, 3, 1, 0); // 深圳 罗湖: the 深圳 -> 广州 rate
		// The freight formula in the comment below sums to 10 + 67.5 + 15 = 92.5.
		pick(R.id.crs_region_to, 3, 0, 3); // 广州 天河
		// 10 + (50 - 5) x 1.5 + (60 - 50) x 1.5 beyond the last bracket
		assertTrue(query("60").contains("运费：92.5元"));
		pick(R.id.crs_region_to, 0, 0, 0); // 北京: no rate
		// The empty weight still runs the query, and the wait in query ends through the
		// nothing-found branch.
		query("");
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_find_nothing).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.wv_delivery_price).getVisibility());
	}
}
