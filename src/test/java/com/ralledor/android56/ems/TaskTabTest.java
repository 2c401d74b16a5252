/*
 * Exercises MainTabOrderTask through TaskKit against the test server. It covers paging, search,
 * pull to refresh, and batch accept moving orders to the pickup tab. It also covers the delivery
 * and query tabs, the filter screen round trip, and how the tab handles slow, failed, late and
 * stale replies. Slow replies are staged by registering server handlers that block on a latch, so
 * the test can inspect the screen while a request is pending and then release it. Expected counts
 * and order numbers come from the server's seed data for the logged-in courier.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.ralledor.android56.TestEnv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import bizserver.Fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The task tab's lists, search, filter, pull to refresh and batch accept. */
@RunWith(RobolectricTestRunner.class)
public class TaskTabTest extends TestEnv.Settled {

	/** Runs the filter screen the tab starts, picking the status, and hands its result back. */
	static void filterByStatus(TaskKit k, String statusName) throws Exception {
		// The button starts QueryOrderSuperModeActivity for a result. The test builds that
		// activity from the same intent, runs it, and hands its result back to the host inside
		// load, so the call returns only after the filtered page arrives.
		k.view(R.id.btn_filter).performClick();
		Intent asked = shadowOf(k.host).getNextStartedActivityForResult().intent;
		assertEquals("yes", asked.getStringExtra("from_MTOD"));
		ActivityController<QueryOrderSuperModeActivity> c = Robolectric.buildActivity(QueryOrderSuperModeActivity.class, asked).setup();
		QueryOrderSuperModeActivity f = c.get();
		// When opened from the tab, as the from_MTOD extra marks, the filter screen is expected to
		// hide its start date field.
		assertEquals(View.GONE, f.findViewById(R.id.cle_start_date).getVisibility());
		f.findViewById(R.id.cc_order_status).findViewById(R.id.clc_icon).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists the my_order_status array in order, so a name's index there is the item
		// to click. An unknown name gives -1.
		int i = Arrays.asList(f.getResources().getStringArray(R.array.my_order_status)).indexOf(statusName);
		shadowOf(pick).clickOnItem(i);
		// Lets the dialog's posted work run, so the chosen status is in place before the query
		// button reads the screen.
		ShadowLooper.idleMainLooper();
		f.findViewById(R.id.btn_super_query).performClick();
		assertTrue(f.isFinishing());
		k.load(() -> shadowOf(k.host).receiveResult(asked, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent()));
	}

	@Test
	public void listsSearchesFiltersAndBatchAccepts() throws Exception {
		TaskKit k = new TaskKit();
		// accept tab: the courier's 12 new orders, first page of 10, newest first; 赵六's order is not listed
		assertEquals("总计：12 条记录", ((TextView) k.view(R.id.tv_tab_nothing)).getText().toString());
		assertEquals(10, k.orderNos().size());
		assertEquals("SD2026120012", k.orderNos().get(0));
		assertFalse(k.orderNos().contains("SD2026120051"));

		// search by an order number narrows the list; the box is cleared
		((EditText) k.view(R.id.et_search_box)).setText("SD2026120003");
		k.load(() -> k.view(R.id.btn_search).performClick());
		assertEquals(Arrays.asList("SD2026120003"), k.orderNos());
		assertEquals("", ((EditText) k.view(R.id.et_search_box)).getText().toString());

		// pull to refresh brings the whole tab back
		k.load(() -> ((PullToRefreshListView) k.view(R.id.lv_tab_common_list)).setRefreshing());
		// The search had narrowed the list to one row. The refresh brings back the full first page
		// of 10.
		assertEquals(10, k.orderNos().size());

		// batch accept of two orders
		k.view(R.id.tv_partSelect).performClick();
		assertEquals(View.VISIBLE, k.view(R.id.after_seleted_do).getVisibility());
		ListView lv = k.list();
		// Positions 1 and 2 are the two newest orders, SD2026120012 and SD2026120011, because the
		// header is at 0.
		for (int pos : new int[] {1, 2}) {
			View row = lv.getAdapter().getView(pos, null, lv);
			assertEquals(View.VISIBLE, row.findViewById(R.id.cb_part_select).getVisibility());
			row.findViewById(R.id.cb_part_select).performClick();
		}
		k.load(() -> k.view(R.id.tv_receipt).performClick());
		assertEquals("接单成功！", ShadowToast.getTextOfLatestToast());
		// each success reloads the tab: the last reload shows both gone
		TestEnv.waitFor(() -> "总计：10 条记录".equals(((TextView) k.view(R.id.tv_tab_nothing)).getText().toString()));
		// Gives any trailing reply time to arrive and run before the server rows are read.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// 60012 and 60011 are the database ids of the two accepted orders. Both now hold 035, the
		// status the accept writes.
		assertEquals("035", TaskKit.status("60012"));
		assertEquals("035", TaskKit.status("60011"));

		// both are now on the pickup tab
		k.tab(1);
		// The pickup tab holds the two just accepted plus two from the seed data. This tab also
		// hides the filter button.
		assertEquals(4, k.orderNos().size());
		assertTrue(k.orderNos().containsAll(Arrays.asList("SD2026120012", "SD2026120011")));
		assertEquals(View.GONE, k.view(R.id.btn_filter).getVisibility());

		// delivery tab: destination side of the courier's deliveries
		k.tab(2);
		assertEquals(Arrays.asList("SD2026120032", "SD2026120031"), k.orderNos());
		View row = k.list().getAdapter().getView(1, null, k.list());
		assertEquals("施三二", ((TextView) row.findViewById(R.id.tv_contact_name)).getText().toString());

		// query tab: the filter screen narrows by status
		k.tab(3);
		assertEquals(View.VISIBLE, k.view(R.id.btn_filter).getVisibility());
		filterByStatus(k, "取件中");
		assertEquals(4, k.orderNos().size());
		// Every row the filter returned carries 035, the status value behind the picked name.
		assertEquals(Arrays.asList("035", "035", "035", "035"), k.statuses());
	}

	/** The server's answer to a batch accept or a filter is awaited off the screen; a refused accept closes its dialog. */
	@Test
	public void batchAcceptAndFilterWaitForTheServerOffTheScreen() throws Exception {
		TaskKit k = new TaskKit();
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicBoolean answered = new AtomicBoolean();
		// The handler blocks the server thread on the latch for up to 3 s and then refuses the
		// accept with a Fail. This lets the test inspect the screen while the request is still
		// pending.
		TestEnv.server.register("api.OrderService/acceptOrder", (s, d) -> {
			release.await(3, TimeUnit.SECONDS);
			answered.set(true);
			throw new Fail("INVALID_STATUS", "该任务已经处理过了！");
		});
		k.view(R.id.tv_partSelect).performClick();
		ListView lv = k.list();
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.cb_part_select).performClick();
		k.view(R.id.tv_receipt).performClick();
		// Nothing answered yet shows that the click returned without waiting for the server, while
		// the submitting dialog stays up.
		assertFalse(answered.get());
		Dialog submitting = ShadowDialog.getLatestDialog();
		assertTrue(submitting.isShowing());
		release.countDown();
		settle();
		assertFalse(submitting.isShowing());
		// The refused accept leaves the order at 030, its status before the accept.
		assertEquals("030", TaskKit.status("60012"));

		k.tab(3);
		k.view(R.id.btn_filter).performClick();
		// The filter screen is not run here. Its result is supplied directly as code 1 with a
		// param map asking for status 035.
		Intent asked = shadowOf(k.host).getNextStartedActivityForResult().intent;
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("status", "035");
		// Cleared so the checks below see only the query handler's answer, not the earlier
		// accept's.
		answered.set(false);
		final CountDownLatch busy = new CountDownLatch(1);
		TestEnv.server.register("api.OrderService/queryOrderTasks", (s, d) -> {
			busy.await(3, TimeUnit.SECONDS);
			answered.set(true);
			throw new Fail("BUSY", "服务器忙");
		});
		shadowOf(k.host).receiveResult(asked, 1, new Intent().putExtra("param", param));
		// The filter result, like the accept, returns before the server answers.
		assertFalse(answered.get());
		busy.countDown();
		settle();
		// The Fail's message reaches the user as a toast.
		assertEquals("服务器忙", ShadowToast.getTextOfLatestToast());
	}

	/** Rule: a tab chosen or a search made while the next page loads shows its own rows only. */
	@Test
	public void aTabOrSearchChosenWhileAPageLoadsShowsItsOwnRows() throws Exception {
		TaskKit k = new TaskKit();
		// Reports the last row as visible (1 + 10 = 11 items) and then idle, which requests page
		// two of the accept tab. The tab is switched before that reply is settled.
		k.tab.onScroll(k.list(), 1, 10, 11);
		k.tab.onScrollStateChanged(k.list(), ListView.OnScrollListener.SCROLL_STATE_IDLE);
		((TabHost) k.view(R.id.th_message)).setCurrentTab(1);
		settle();
		// Only the pickup tab's own two rows appear. The late page two of the accept tab is not
		// added to them.
		assertEquals(Arrays.asList("SD2026120022", "SD2026120021"), k.orderNos());
		// With 3 of 3 items visible on a two-row list there is no next page, so the scroll only
		// shows the last-page toast.
		k.tab.onScroll(k.list(), 0, 3, 3);
		k.tab.onScrollStateChanged(k.list(), ListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());

		k.tab(0);
		k.tab.onScroll(k.list(), 1, 10, 11);
		k.tab.onScrollStateChanged(k.list(), ListView.OnScrollListener.SCROLL_STATE_IDLE);
		((EditText) k.view(R.id.et_search_box)).setText("SD2026120003");
		k.view(R.id.btn_search).performClick();
		settle();
		assertEquals(Arrays.asList("SD2026120003"), k.orderNos());
	}

	@Test
	public void aReplyAfterTheScreenIsClosedIsDropped() throws Exception {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		final CountDownLatch answer = new CountDownLatch(1);
		// Holds the reply for up to 10 s, so the screen can be destroyed while the first page
		// request is still open.
		TestEnv.server.register("api.OrderService/queryOrderTasks", (s, d) -> {
			answer.await(10, TimeUnit.SECONDS);
			throw new Fail("BUSY", "服务器忙");
		});
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainTabOrderTask()).commitNow();
		c.pause().stop().destroy();
		answer.countDown();
		// There is no assertion. The test passes if the failed reply reaching a destroyed screen
		// throws nothing during settle.
		settle();
	}

	/** A row without a demand date shows none, also in a view that showed another row's; a failed pull ends. */
	@Test
	public void rowWithoutDemandDateAndAFailedPull() throws Exception {
		TaskKit k = new TaskKit();
		ListView lv = k.list();
		View row = lv.getAdapter().getView(k.orderNos().indexOf("SD2026120003") + 1, null, lv);
		assertEquals("2026-12-14 11:30", ((TextView) row.findViewById(R.id.tv_demand_date)).getText().toString());
		// Passes the previous row as convertView, so the same views are rebound. The dateless
		// order must clear the date text rather than keep SD2026120003's.
		row = lv.getAdapter().getView(k.orderNos().indexOf("SD2026120004") + 1, row, lv);
		assertEquals("", ((TextView) row.findViewById(R.id.tv_demand_date)).getText().toString());

		// With the server stopped, the refresh below can only fail.
		TestEnv.server.stop();
		((PullToRefreshListView) k.view(R.id.lv_tab_common_list)).setRefreshing();
		settle();
		// Position 0 is the pull header. Its text being back at the pull label shows that the
		// failed refresh ended its refreshing state.
		assertEquals("下拉刷新", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());
	}

	/** Rule: a scroll to the last row loads the next page of the tab; past the last page it only says so. */
	@Test
	public void scrollingLoadsTheNextPage() throws Exception {
		TaskKit k = new TaskKit();
		assertEquals(10, k.orderNos().size());
		// the list reports its last row (header included) as shown, then stops scrolling
		k.tab.onScroll(k.list(), 1, 10, 11);
		k.load(() -> k.tab.onScrollStateChanged(k.list(), ListView.OnScrollListener.SCROLL_STATE_IDLE));
		// Page two adds the remaining 2 of the 12. All of them are still unaccepted at 030.
		assertEquals(12, k.orderNos().size());
		for (String s : k.statuses()) assertEquals("030", s);
		// all loaded: one more scroll only says so
		k.tab.onScroll(k.list(), 3, 10, 13);
		k.tab.onScrollStateChanged(k.list(), ListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());
	}
}
