/*
 * Drives the reminder list and the pickup-timeliness list through Robolectric, after TestEnv
 * starts and logs in before each test. Each list screen fills lv_order_list asynchronously, so
 * every step waits in await for a new adapter before it reads rows; rows and field read the row
 * maps and leave out the trailing paging footer. The filter helper runs the shared filter screen
 * as a for-result child and hands its result back to the list, which then reloads. pickDate and
 * daysFromToday produce the dates whose epoch millis show up in the filter's param map.
 */
package com.ralledor.android56.ems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.cust.ProgressQueryTest;
import com.ralledor.android56.util.DatetimeHelper;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Order reminders and pickup timeliness: today's lists, the query box, and the shared filter screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderRemindTimeTest extends TestEnv.Settled {

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
	}

	/**
	 * Waits until the list holds an adapter other than old, so callers must pass the adapter they
	 * last saw; passing null waits for the first load. This only works because each load sets a
	 * fresh adapter on the list.
	 */
	static ListAdapter await(Activity a, ListAdapter old) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.lv_order_list);
		TestEnv.waitFor(() -> lv.getAdapter() != old);
		return lv.getAdapter();
	}

	/** Rows, without the paging footer. */
	static int rows(ListAdapter ad) {
		// Every adapter is taken to end in one footer item, so an empty result with its footer
		// counts as 0 rows.
		return ad.getCount() - 1;
	}

	@SuppressWarnings("unchecked")
	static String field(ListAdapter ad, int i, String key) {
		// String.valueOf turns a missing key into the text "null" rather than failing, so a wrong
		// key shows up as a mismatch in the assertion.
		return String.valueOf(((Map<String, Object>) ad.getItem(i)).get(key));
	}

	/** Picks a date in the filter's date picker, days from today. */
	static void pickDate(OrderTimeSuperQueryActivity f, int fieldId, int days) {
		// The field's icon opens the date picker; the dialog is then read back as the latest
		// shown.
		f.findViewById(fieldId).findViewById(R.id.iv_icon).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Calendar.MONTH is zero-based, which matches the month updateDate expects, so no
		// adjustment is needed.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the positive button's listener write the picked date into
		// the field before the next step reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the filter screen from the list screen; fill runs on it, then its result goes back. */
	static Intent filter(Activity list, java.util.function.Consumer<OrderTimeSuperQueryActivity> fill) {
		// The list screen must start the filter for a result with request code 1; the two
		// assertions below pin that contract.
		list.findViewById(R.id.btn_super_mode).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(OrderTimeSuperQueryActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		OrderTimeSuperQueryActivity f = Robolectric.buildActivity(OrderTimeSuperQueryActivity.class, started.intent).setup().get();
		fill.accept(f);
		f.findViewById(R.id.btn_super_query).performClick();
		assertTrue(f.isFinishing());
		// Result code 1, not RESULT_OK, is what the list screen is checked against here.
		assertEquals(1, shadowOf(f).getResultCode());
		Intent result = shadowOf(f).getResultIntent();
		// Handing the result back to the list is what triggers its new query, so callers await a
		// new adapter after this returns.
		shadowOf(list).receiveResult(started.intent, 1, result);
		return result;
	}

	static long daysFromToday(int days) {
		// The Date's epoch millis, as the filter writes it inside $Date{...}; for days 0 this is
		// today's date value from GetDate.
		return DatetimeHelper.AddDateDays(DatetimeHelper.GetDate(), days).getTime();
	}

	@Test
	public void remindersOfTodayThenQueryBoxThenFilter() throws Exception {
		QryOrderRemindActivity a = Robolectric.buildActivity(QryOrderRemindActivity.class).setup().get();
		// With null as the old adapter, this waits for the first load that setup starts.
		ListAdapter ad = await(a, null);
		// orders of today, newest reminder first
		assertEquals(2, rows(ad));
		assertEquals("SD20260003", field(ad, 0, "order_no"));
		assertEquals("十点前要发出", field(ad, 1, "description"));

		// the query box: reminders made today, whatever the order's date
		a.findViewById(R.id.btn_query).performClick();
		ad = await(a, ad);
		assertEquals(3, rows(ad));
		assertEquals("SD20260004", field(ad, 1, "order_no"));
		assertEquals("没有指定", field(ad, 1, "remind_type_name"));
		((EditText) a.findViewById(R.id.et_order_no)).setText("SD20260001");
		a.findViewById(R.id.btn_query).performClick();
		ad = await(a, ad);
		assertEquals(1, rows(ad));
		assertEquals("催取件", field(ad, 0, "remind_type_name"));

		// the filter: orders from three days ago up to and including yesterday
		Intent r = filter(a, f -> {
			pickDate(f, R.id.cle_start_date, -3);
			pickDate(f, R.id.cle_end_date, -1);
		});
		@SuppressWarnings("unchecked")
		Map<String, Object> param = (Map<String, Object>) r.getSerializableExtra("param");
		// Both ends of the range are stored as date values, so "up to and including yesterday"
		// comes from order_date_le holding yesterday's date.
		assertEquals("$Date{" + daysFromToday(-3) + "}", param.get("order_date_ge"));
		assertEquals("$Date{" + daysFromToday(-1) + "}", param.get("order_date_le"));
		ad = await(a, ad);
		assertEquals(2, rows(ad));
		assertEquals("SD20260004", field(ad, 0, "order_no"));
		assertEquals("SD20260001", field(ad, 1, "order_no"));
	}

	@Test
	public void pickupTimesOfTodayThenScannedNumberInTheFilter() throws Exception {
		OrderTimeActivity a = Robolectric.buildActivity(OrderTimeActivity.class).setup().get();
		ListAdapter ad = await(a, null);
		assertEquals(2, rows(ad));
		assertEquals("SD20260003", field(ad, 0, "order_no"));
		assertEquals("等待接单", field(ad, 0, "pickup_receipt_date"));
		assertEquals("等待揽件", field(ad, 0, "pickup_date"));
		assertEquals("暂无", field(ad, 0, "pickup_times"));
		// 08:00 ordered, 08:15 accepted, 09:45 picked up
		assertEquals("0.25h", field(ad, 1, "pickup_receipt_times"));
		assertEquals("1.50h", field(ad, 1, "pickup_times"));
		assertTrue(field(ad, 1, "pickup_date").endsWith(" 09:45"));
		ListView lv = (ListView) a.findViewById(R.id.lv_order_list);
		// The rendered row shows the same value as the data map, which proves the adapter binds
		// pickup_receipt_times to that view.
		assertEquals("0.25h", ((TextView) ad.getView(1, null, lv).findViewById(R.id.tv_get_order_time_rate)).getText().toString());

		// the filter's number, scanned
		filter(a, f -> {
			f.findViewById(R.id.cle_delivery_orderno).findViewById(R.id.iv_icon).performClick();
			// The scan helper answers the scanner activity that the icon started, and the number
			// lands in the filter's order-number field.
			ProgressQueryTest.scan(shadowOf(f).getNextStartedActivity(), "SD20260004");
		});
		ad = await(a, ad);
		assertEquals(1, rows(ad));
		assertEquals("2.00h", field(ad, 0, "pickup_receipt_times"));
		assertEquals("等待揽件", field(ad, 0, "pickup_date"));
	}

	@Test
	public void emptyFilterFallsBackToTodayAndTheFooterLoadsTheNextPageUpToTheLast() throws Exception {
		OrderTimeActivity a = Robolectric.buildActivity(OrderTimeActivity.class).setup().get();
		ListAdapter ad = await(a, null);
		Intent r = filter(a, f -> { });
		// An untouched filter still sends a lower date bound of today, which is why the reload
		// again shows today's two orders.
		assertEquals("{order_date_ge=$Date{" + daysFromToday(0) + "}}", r.getSerializableExtra("param").toString());
		ad = await(a, ad);
		assertEquals(2, rows(ad));

		// 41 to 30 days back: 12 orders, of which the first page shows
		filter(a, f -> {
			pickDate(f, R.id.cle_start_date, -41);
			pickDate(f, R.id.cle_end_date, -30);
		});
		ad = await(a, ad);
		int page = rows(ad);
		ListView lv = (ListView) a.findViewById(R.id.lv_order_list);
		// the list scrolled to its footer (the position after the last row) and stopped
		a.onScroll(lv, 0, page + 1, page + 1);
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ad = await(a, ad);
		// Twelve orders in the range: after the second page the list holds all of them, the last
		// at index 11.
		assertEquals(12, rows(ad));
		assertEquals("SD2026N012", field(ad, 11, "order_no"));
		// 12 rows plus the footer make 13; once the last page is in, reaching the footer again
		// only shows a toast.
		a.onScroll(lv, 0, 13, 13);
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aQueryWithoutNetworkSaysItFailed() throws Exception {
		OrderTimeActivity a = Robolectric.buildActivity(OrderTimeActivity.class).setup().get();
		await(a, null);
		// With no active network, the next query must fail before anything is loaded.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.btn_query).performClick();
		// The failure is reported only as a toast, so the test waits for that text and then checks
		// the screen stayed open.
		TestEnv.waitFor(() -> "远程调用失败，请稍后重试或联系技术支持！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
	}

	@Test
	public void aQueryStartedWhileAPageLoadsShowsItsOwnRowsOnly() throws Exception {
		OrderTimeActivity a = Robolectric.buildActivity(OrderTimeActivity.class).setup().get();
		ListAdapter ad = await(a, null);
		filter(a, f -> {
			pickDate(f, R.id.cle_start_date, -41);
			pickDate(f, R.id.cle_end_date, -30);
		});
		ad = await(a, ad);
		int page = rows(ad);
		ListView lv = (ListView) a.findViewById(R.id.lv_order_list);
		// the next page is on its way when today's orders are asked for again
		a.onScroll(lv, 0, page + 1, page + 1);
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		a.findViewById(R.id.btn_query).performClick();
		// settle comes from TestEnv.Settled; it lets both the page request and the new query
		// finish before the adapter is read.
		settle();
		ad = lv.getAdapter();
		assertEquals(2, rows(ad));
		assertEquals("SD20260003", field(ad, 0, "order_no"));
		// 2 rows plus the footer: the stale page from the earlier range must neither be appended
		// nor leave paging open.
		a.onScroll(lv, 0, 3, 3);
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());
	}
}
