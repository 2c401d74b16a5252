/*
 * Covers the scan screens against the app's local ScanDao store and the test server.
 * ReceiptActivity and ExceptionActivity save rows locally; BizService or the commit button then
 * uploads them. The query screens and PerformanceActivity read the uploaded rows back. The query
 * tests write their rows through the dao and commit them directly, so each starts from server rows
 * whose times day() fixes relative to today. setUp logs in before the dao is built, and the
 * uploads carry driver id 4001 for that login.
 */
package com.ralledor.android56.ems.scan;

import static com.ralledor.android56.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ralledor.android56.TestEnv;
import com.ralledor.android56.ems.OrderUi;
import com.ralledor.android56.dao.ScanDao;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.service.BizService;
import com.ralledor.android56.util.Util;

/** Receipt and problem-parcel registration and their upload, the queries of the uploaded rows, and the performance counts. */
@RunWith(RobolectricTestRunner.class)
public class ScanRecordsTest extends TestEnv.Settled {
	ScanDao dao;

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		dao = new ScanDao(RuntimeEnvironment.getApplication(), null);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, such as the spinner's selection callback,
		// before the next click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> c) {
		// Uses an explicit intent naming the activity class, so getIntent() inside the screen is
		// never null.
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_scans);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(Activity a, int i) {
		return (Map<String, Object>) list(a).getAdapter().getItem(i);
	}

	/** Opens a pick list with its button, downloads it from the server and taps the entry named name. */
	static void pick(Activity a, int button, String name) throws Exception {
		a.findViewById(button).performClick();
		OrderUi.downloadAndPick(name);
	}

	/**
	 * Returns today plus offset days at hour:minute:00.000 in the default time zone. For example,
	 * day(-1, 9, 0) is yesterday at 09:00.
	 */
	static long day(int offset, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Today's afternoon hour as the query lists show it. */
	static String at(int hour) {
		// Appends the hour unpadded, so 15 gives the date followed by " 15:00". This matches the
		// list format only for two-digit hours, so the asserts use afternoon hours.
		return Util.formatDate(new java.util.Date(day(0, 0, 0)), "yyyy-MM-dd") + " " + hour + ":00";
	}

	static int count(String sql, Object... params) throws Exception {
		// Casts through Number, so any numeric type the database returns for COUNT converts to
		// int.
		return ((Number) TestEnv.server.db.scalar(sql, params)).intValue();
	}

	@Test
	public void receiptRegistrationIsUploadedByBizService() throws Exception {
		final ReceiptActivity a = start(ReceiptActivity.class);
		type(a, R.id.txt_receipt_man, "王小明");
		type(a, R.id.txt_description, "本人签收");
		type(a, R.id.txt_order_no, "RC1001");
		a.findViewById(R.id.btn_add).performClick();
		type(a, R.id.txt_receipt_man, "李小红");
		type(a, R.id.txt_order_no, "RC1002\n");
		// The second number ends in a newline and is submitted with the Enter key instead of the
		// add button.
		a.findViewById(R.id.txt_order_no).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// no signer: nothing is saved
		type(a, R.id.txt_order_no, "RC1003");
		a.findViewById(R.id.btn_add).performClick();
		// Only two rows were saved. The newest, RC1002, is listed first.
		assertEquals(2, list(a).getAdapter().getCount());
		assertEquals("RC1002", row(a, 0).get("order_no"));
		List<Map<String, Object>> rows = dao.listReceipts(null, "00");
		assertEquals(2, rows.size());
		// Both rows are still local. The driver name comes from the login, not from the screen.
		assertEquals("张三", rows.get(0).get("driver_name"));

		// BizService uploads them; the open screen refreshes on its broadcast
		ServiceController<BizService> svc = Robolectric.buildService(BizService.class).create();
		try {
			// create() starts the upload. The wait ends once BizService.info is set and the open
			// screen has reloaded its list to empty after the broadcast.
			waitFor(() -> BizService.info != null && list(a).getAdapter().getCount() == 0);
		} finally {
			// Destroyed in finally, so the service does not outlive a failed wait.
			svc.destroy();
		}
		// Ordered by order_no, so row 0 is RC1001, the row that carries the signer and description
		// checked below.
		JSONArray up = TestEnv.server.db.list("SELECT order_no, receipt_man_name, driver_id, description FROM receipts ORDER BY order_no");
		assertEquals(2, up.length());
		assertEquals("王小明", up.getJSONObject(0).getString("receipt_man_name"));
		assertEquals("4001", up.getJSONObject(0).getString("driver_id"));
		assertEquals("本人签收", up.getJSONObject(0).getString("description"));
		assertTrue(dao.listReceipts(null, "00").isEmpty());
	}

	@Test
	public void problemParcelRegistrationIsCommitted() throws Exception {
		final ExceptionActivity a = start(ExceptionActivity.class);
		pick(a, R.id.btn_exp_type, "地址错误");
		pick(a, R.id.btn_org, "福田分部");
		assertEquals("地址错误", text(a, R.id.txt_exp_type));
		assertEquals("福田分部", text(a, R.id.txt_org));
		type(a, R.id.txt_order_no, "EX2001");
		a.findViewById(R.id.btn_add).performClick();
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("福田分部", row(a, 0).get("recv_org_name"));
		// 2003 is the id of the picked org, as the server check after the commit also shows.
		assertEquals(1, dao.listExceptions("2003", "00").size());

		a.findViewById(R.id.btn_commit).performClick();
		// Commit first asks for confirmation. The positive button starts the upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 0);
		// The picked type name is stored on the server as exp_type 03 together with the org id and
		// the user's driver id.
		assertEquals(1, count("SELECT COUNT(*) FROM exceptions WHERE order_no = 'EX2001' AND exp_type = '03'"
				+ " AND recv_org_id = '2003' AND driver_id = '4001'"));
		assertTrue(dao.listExceptions(null, "00").isEmpty());
	}

	@Test
	public void scanQueryFindsUploadedScansByDayAndType() throws Exception {
		dao.saveReceiveScan("SC3001", day(0, 9, 0), "4001", "张三");
		dao.saveDeliveryScan("SC3002", day(0, 15, 0), "4001", "张三");
		dao.saveReceiveScan("SC3003", day(-1, 9, 0), "4001", "张三");
		// commitScans returns how many rows it uploaded: 3 here.
		assertEquals(3, dao.commitScans(null));

		final QryScansActivity a = start(QryScansActivity.class);
		final Spinner types = (Spinner) a.findViewById(R.id.spn_scan_type);
		// The spinner's types are loaded asynchronously, so the matching item can only be selected
		// after they arrive.
		waitFor(() -> types.getAdapter() != null);
		for (int i = 0; i < types.getAdapter().getCount(); i++)
			if (types.getAdapter().getItem(i).toString().equals("收寄"))
				types.setSelection(i);
		idle();
		a.findViewById(R.id.btn_query).performClick();
		// The default day is today and the type is receive scans. So only SC3001 matches: SC3002
		// is a delivery scan and SC3003 was yesterday.
		waitFor(() -> list(a).getAdapter().getCount() == 1);
		assertEquals("SC3001", row(a, 0).get("order_no"));
		assertEquals("1", text(a, R.id.txt_scan_qty));
		// another day
		type(a, R.id.txt_scan_time, Util.formatDate(new java.util.Date(day(-1, 0, 0)), "yyyy-MM-dd"));
		a.findViewById(R.id.btn_query).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 1 && "SC3003".equals(row(a, 0).get("order_no")));
		// a number overrides type and day
		type(a, R.id.txt_order_no, "SC3002");
		a.findViewById(R.id.btn_query).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 1 && "SC3002".equals(row(a, 0).get("order_no")));
		// SC3002 is found even though the type is receive and the day is yesterday. Its time shows
		// as 15:00 today.
		assertEquals(at(15), row(a, 0).get("scan_time"));
	}

	@Test
	public void receiptQueryFindsTheDayAndTheSignerOrANumberOfAnyDay() throws Exception {
		dao.saveReceipt("RC4001", day(0, 8, 30), "王小明", null);
		dao.saveReceipt("RC4002", day(0, 15, 0), "李小红", null);
		dao.saveReceipt("RC4003", day(-1, 15, 0), "王小明", null);
		assertEquals(3, dao.commitReceipts());

		final QryReceiptsActivity a = start(QryReceiptsActivity.class);
		a.findViewById(R.id.btn_query).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 2);
		assertEquals("2", text(a, R.id.txt_scan_qty));
		// The two rows of today come in no fixed order, so the afternoon one is located by its
		// number.
		int afternoon = "RC4002".equals(row(a, 0).get("order_no")) ? 0 : 1;
		assertEquals(at(15), row(a, afternoon).get("receipt_date"));
		// Part of a signer name. Of the two matching rows, RC4003 is yesterday's, so only RC4001
		// remains.
		type(a, R.id.txt_receipt_man, "王");
		a.findViewById(R.id.btn_query).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 1 && "RC4001".equals(row(a, 0).get("order_no")));
		assertEquals("张三", row(a, 0).get("driver_name"));

		// the photo button needs a number, then opens the photo list of it
		a.findViewById(R.id.btn_title_right).performClick();
		// With no number entered, the photo button starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		type(a, R.id.txt_order_no, "RC4001");
		a.findViewById(R.id.btn_title_right).performClick();
		assertEquals(UploadPhotoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// a number drops the day: yesterday's receipt is found
		type(a, R.id.txt_order_no, "RC4003");
		a.findViewById(R.id.btn_query).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 1 && "RC4003".equals(row(a, 0).get("order_no")));
	}

	@Test
	public void problemQueryFindsTheParcelsOfAnOrg() throws Exception {
		dao.saveException("EX5001", "01", "破损", "2003", "福田分部", day(0, 14, 0));
		dao.saveException("EX5002", "02", "丢失", "2002", "南山分部", day(0, 10, 0));
		assertEquals(2, dao.commitExceptions());

		final QryExceptionsActivity a = start(QryExceptionsActivity.class);
		// Only the org is picked. EX5002 belongs to another org and must not be listed.
		pick(a, R.id.btn_org, "福田分部");
		a.findViewById(R.id.btn_query).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 1);
		assertEquals("EX5001", row(a, 0).get("order_no"));
		assertEquals("破损", row(a, 0).get("exp_type_name"));
		assertEquals("福田分部", row(a, 0).get("recv_org_name"));
		assertEquals(at(14), row(a, 0).get("handle_date"));
	}

	@Test
	public void performanceCountsTheUsersUploads() throws Exception {
		dao.savePickupScan("PK6001", null, new BigDecimal("1.5"), day(0, 9, 0), "4001", "张三");
		dao.savePickupScan("PK6002", null, new BigDecimal("2"), day(0, 10, 0), "4001", "张三");
		dao.saveReceiveScan("SC6003", day(0, 10, 0), "4001", "张三");
		dao.saveReceipt("RC6001", day(0, 11, 0), "王小明", null);
		dao.saveException("EX6001", "01", "破损", "2003", "福田分部", day(0, 12, 0));
		dao.commitScans(null);
		dao.commitReceipts();
		dao.commitExceptions();
		// another user's pickup does not count
		TestEnv.login("lisi", "654321");
		dao.savePickupScan("PK6003", null, new BigDecimal("1"), day(0, 9, 0), "4002", "李四");
		dao.commitScans(null);
		TestEnv.login("zhangsan", "123456");

		final PerformanceActivity a = start(PerformanceActivity.class);
		// The counts load asynchronously. Waiting on the pickup field assumes the other fields are
		// filled in the same reply.
		waitFor(() -> text(a, R.id.txt_pickup_today).length() > 0);
		// Two pickups today for this user: the other user's PK6003 is excluded, and the receive
		// scan SC6003 is not counted as a pickup.
		assertEquals("2", text(a, R.id.txt_pickup_today));
		assertEquals("1", text(a, R.id.txt_receipt_today));
		assertEquals("1", text(a, R.id.txt_exception_today));
		// The month count includes today's two pickups. Earlier rows of the month may raise it, so
		// only the lower bound is checked.
		assertTrue(Integer.parseInt(text(a, R.id.txt_pickup_month)) >= 2);
	}
}
