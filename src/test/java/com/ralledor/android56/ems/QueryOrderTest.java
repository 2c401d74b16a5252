/*
 * Tests QueryOrderActivity against the server TestEnv starts, logged in as one seeded user. Each
 * test first waits for the initial load. It then drives paging through the activity's scroll
 * callbacks, the filter screen through a hand-delivered result, and row clicks that start an
 * editor chosen by MyContext.APP_MODE. The list is the refreshable view inside a
 * PullToRefreshListView, and its adapter holds the pull header at position 0, so data rows start
 * at position 1.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.component.CustomLabelEditView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The station's new orders page by page, the filter screen narrowing them, an order opened in the mode's editor. */
@RunWith(RobolectricTestRunner.class)
public class QueryOrderTest extends TestEnv.Settled {
	QueryOrderActivity a;
	ListView lv;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456"); // station 3001 南山科技园站
		a = Robolectric.buildActivity(QueryOrderActivity.class).setup().get();
		// The inner ListView is kept because its adapter is what gets replaced when a page or a
		// search arrives.
		lv = ((PullToRefreshListView) a.findViewById(R.id.lv_order_list)).getRefreshableView();
	}

	ListAdapter await(ListAdapter old) throws Exception {
		// Waits until the adapter object differs from old, which the tests use as the sign that a
		// load finished. Passing null waits for the first load.
		TestEnv.waitFor(() -> lv.getAdapter() != old);
		return lv.getAdapter();
	}

	@SuppressWarnings("unchecked")
	static String field(ListAdapter ad, int position, String key) {
		// Items are maps, and a missing key gives the string "null" through String.valueOf.
		return String.valueOf(((Map<String, Object>) ad.getItem(position)).get(key));
	}

	/** Rows without the pull header. */
	static int rows(ListAdapter ad) {
		// For example, 11 adapter items mean 10 data rows.
		return ad.getCount() - 1;
	}

	@Test
	public void aSearchWithoutNetworkSaysItFailed() throws Exception {
		await(null);
		// With no active network, the query must fail instead of reaching the server.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.btn_query).performClick();
		TestEnv.waitFor(() -> "远程调用失败，请稍后重试或联系技术支持！".equals(ShadowToast.getTextOfLatestToast()));
		// The failure is only reported, and the screen stays open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void aSearchStartedWhileAPageLoadsShowsItsOwnRowsOnly() throws Exception {
		await(null);
		// the next page is on its way when one number is searched
		a.onScroll(lv, 3, 8, 11);
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		((EditText) a.findViewById(R.id.et_delivery_orderno)).setText("SD20260005");
		a.findViewById(R.id.btn_query).performClick();
		// Only the searched order may remain, so rows from the page that was loading must not be
		// appended to the search result.
		settle();
		assertEquals(1, rows(lv.getAdapter()));
		assertEquals("SD20260005", field(lv.getAdapter(), 1, "order_no"));
	}

	@Test
	public void listPagesFiltersAndOpensInTheEditor() throws Exception {
		// 13 orders at 10 a page give 10 rows now and 10 plus 3 after the next page.
		ListAdapter ad = await(null);
		// status 000 of the station: 13, newest first, 10 a page
		assertEquals(10, rows(ad));
		assertEquals("SD20260005", field(ad, 1, "order_no"));
		assertEquals("深圳市.南山区　会员自助 13811110009", field(ad, 1, "origin_info"));
		// the last row (position 10, after the header) shown and scrolling stopped: the next page
		a.onScroll(lv, 3, 8, 11);
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ad = await(ad);
		assertEquals(13, rows(ad));
		assertEquals("SD2026N012", field(ad, 13, "order_no"));
		// 6 plus 8 reaches the end of all 14 items, and with every order loaded the activity only
		// shows the last-page toast.
		a.onScroll(lv, 6, 8, 14);
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());

		// the filter screen: consignee 黄三, any status
		a.findViewById(R.id.btn_super_mode).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(QueryOrderSuperModeActivity.class.getName(), started.intent.getComponent().getClassName());
		// The needStatus extra "yes" asks the filter screen to offer status as a field.
		assertEquals("yes", started.intent.getStringExtra("needStatus"));
		QueryOrderSuperModeActivity f = Robolectric.buildActivity(QueryOrderSuperModeActivity.class, started.intent).setup().get();
		((EditText) f.findViewById(R.id.cet_dest_party_name)).setText("黄三");
		f.findViewById(R.id.btn_super_query).performClick();
		// The filter screen returns result code 1, and the same code is passed back unchanged.
		assertEquals(1, shadowOf(f).getResultCode());
		shadowOf(a).receiveResult(started.intent, 1, shadowOf(f).getResultIntent());
		ad = await(ad);
		assertEquals(2, rows(ad));
		assertEquals("已签收", field(ad, 1, "status_name"));
		assertEquals("SD20260005", field(ad, 2, "order_no"));

		// a customer's own order (cust_self 1) opens nothing; another opens in the editor of the app mode
		shadowOf(a).clearNextStartedActivities();
		lv.performItemClick(null, 2, 0);
		// The sleep gives any background start time to happen before the check that nothing was
		// started.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		// editors and modes are paired by index: mode 1 gives EmsOrderActivity, 3 gives
		// QuickOrderEntryActivity and 2 gives LtlOrderActivity.
		Class<?>[] editors = { EmsOrderActivity.class, QuickOrderEntryActivity.class, LtlOrderActivity.class };
		int[] modes = { 1, 3, 2 };
		Intent editor = null;
		for (int m = 0; m < modes.length; m++) {
			MyContext.APP_MODE = modes[m];
			lv.performItemClick(null, 1, 0);
			// The start may come from another thread, so peek polls without consuming the intent
			// that the next line takes.
			TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
			editor = shadowOf(a).getNextStartedActivity();
			assertEquals(editors[m].getName(), editor.getComponent().getClassName());
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> order = (Map<String, Object>) editor.getSerializableExtra("orderBindData");
		assertEquals("9501", order.get("id"));
		assertEquals("370", order.get("status"));
		LtlOrderActivity e = Robolectric.buildActivity(LtlOrderActivity.class, editor).setup().get();
		assertEquals("SD20260001", ((CustomLabelEditView) e.findViewById(R.id.cle_delivery_orderno)).getText());
	}
}
