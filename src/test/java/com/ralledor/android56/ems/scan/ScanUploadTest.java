/*
 * Runs BizService's background pass and the ScanDao and OrderDao calls no screen makes, against
 * the same test server and local database as ScanScreensTest. It reuses that class's static
 * helpers local, server and listed. The pass is checked to upload pending scans, receipts,
 * exceptions and order statuses, and to refresh the pickup order cache. Two DAO methods report
 * results through a Handler; handler keeps the last such message in last, and the tests wait on it
 * with waitFor.
 */
package com.ralledor.android56.ems.scan;

import static com.ralledor.android56.TestEnv.waitFor;
import static com.ralledor.android56.ems.scan.ScanScreensTest.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.dao.ScanDao;
import com.ralledor.android56.service.BizService;

/** BizService's background upload, and the DAO calls no screen makes. */
@RunWith(RobolectricTestRunner.class)
public class ScanUploadTest extends TestEnv.Settled {
	Application app;
	/**
	 * Only tests that start BizService set this; tearDown destroys it.
	 */
	ServiceController<BizService> service;
	/**
	 * Written on the main looper by handler and read by waitFor; tests clear it to null before
	 * waiting for a new message.
	 */
	Message last;
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only messages 100 and 406 are kept. Message.obtain copies the message, because
			// Android recycles the original once handleMessage returns.
			if (msg.what == 100 || msg.what == 406)
				last = Message.obtain(msg);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		// The static field is cleared so waits in this test see only this test's pass.
		BizService.info = null;
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	@Test
	public void bizServiceUploadsWhatIsPendingAndCachesThePickupOrders() throws Exception {
		// Saves one pending row of each kind, so a single pass has to upload all four local
		// tables.
		ScanDao dao = new ScanDao(app, null);
		long now = System.currentTimeMillis();
		dao.saveReceiveScan("SD3001", now, "4001", "张三");
		dao.saveReceipt("SD3002", now, "何小姐", "本人签收");
		dao.saveException("SD3003", "01", "破损", "2003", "福田分部", now);
		new OrderDao(app).saveOrderStatus("60001", "pickup", "取件", "035", "取件中", "上门", null);
		ReceiveActivity screen = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
		// The screen is opened before the service and shows the pending receive scan, so the
		// refresh after the upload can be seen.
		assertEquals(1, listed(screen).size());

		service = Robolectric.buildService(BizService.class).create();
		BizService s = service.get();
		// The binder returned by onBind hands back the same instance that BizService.obj()
		// reports.
		assertSame(s, ((BizService.MyBinder) s.onBind(new Intent(app, BizService.class))).getService());
		assertSame(s, BizService.obj());
		waitFor(() -> BizService.info != null && listed(screen).isEmpty()); // refreshed on COMMIT_DATA
		// Every local table the pass uploads must be empty afterwards.
		for (String t : new String[] { "m56_scan", "m56_receipt", "m56_exception", "m56_order_status" })
			assertTrue(t, local("select id from " + t).isEmpty());
		assertEquals(1, server("SELECT * FROM scans WHERE order_no = 'SD3001' AND scan_type = '10'").length());
		assertEquals("何小姐", server("SELECT receipt_man_name FROM receipts WHERE order_no = 'SD3002'").getJSONObject(0).getString("receipt_man_name"));
		JSONObject e = server("SELECT * FROM exceptions WHERE order_no = 'SD3003'").getJSONObject(0);
		assertEquals("福田分部", e.getString("recv_org_name"));
		// The server keeps the exception's handle date as the same millisecond value that was
		// saved locally.
		assertEquals(now, e.getLong("handle_date"));
		assertEquals("035", server("SELECT status FROM cust_orders WHERE id = '60001'").getJSONObject(0).getString("status"));
		assertEquals(1, server("SELECT * FROM order_statuses WHERE order_id = '60001' AND op = 'pickup'").length());
		// after the status upload only WD1002 is still a new task of zhangsan's
		List<JSONObject> orders = local("select order_id, code, status from m56_order");
		assertEquals(1, orders.size());
		assertEquals("WD1002", orders.get(0).getString("code"));

		service.destroy();
		service = null;
		// Destroying the service clears the static instance.
		assertNull(BizService.obj());
	}

	@Test
	public void withAutoCommitOffTheServiceOnlyCachesOrders() throws Exception {
		// commit() writes the preference synchronously, so the service sees auto_commit as false
		// when it is created.
		app.getSharedPreferences("android56", 0).edit().putBoolean("auto_commit", false).commit();
		new ScanDao(app, null).saveReceiveScan("SD3101", System.currentTimeMillis(), "4001", "张三");
		service = Robolectric.buildService(BizService.class).create();
		waitFor(() -> BizService.info != null);
		assertEquals(1, local("select id from m56_scan").size());
		assertEquals(0, server("SELECT id FROM scans WHERE local_id IS NOT NULL").length()); // none from the device
		// With auto-commit off, the scan stays local and nothing from the device reaches the
		// server, but both pickup orders are still cached.
		assertEquals(2, local("select id from m56_order").size());
	}

	@Test
	public void commitTripScansMarksAcceptedUnknownAndDuplicateNumbers() throws Exception {
		ScanDao dao = new ScanDao(app, handler);
		long now = System.currentTimeMillis();
		// Two issue scans on trip T9: SD880001 exists on the server and XX404 does not.
		long known = dao.saveIssueScan("SD880001", null, "10", "班车", now, "14", "3002", "福田车公庙站",
				"5001", "粤B12345", "6001", "孙师傅", "01", "T9", "TRIP-9");
		long unknown = dao.saveIssueScan("XX404", null, "10", "班车", now + 1, "14", "3002", "福田车公庙站",
				"5001", "粤B12345", "6001", "孙师傅", "01", "T9", "TRIP-9");
		// The return value counts the accepted numbers; the unknown number is reported in the
		// handler message instead.
		assertEquals(1, dao.commitTripScans("T9")); // the number uploaded
		waitFor(() -> last != null);
		assertEquals("下列条码不存在：XX404, ", last.obj);
		// The accepted row gets status 10 and the unknown row gets status 80.
		assertEquals("10", local("select status from m56_scan where id=?", "" + known).get(0).getString("status"));
		assertEquals("80", local("select status from m56_scan where id=?", "" + unknown).get(0).getString("status"));

		// Saving SD880001 again on the same trip makes the next commit count 0, report it as a
		// duplicate, mark it 90, and leave one server row for T9.
		long again = dao.saveIssueScan("SD880001", null, "10", "班车", now + 2, "14", "3002", "福田车公庙站",
				"5001", "粤B12345", "6001", "孙师傅", "01", "T9", "TRIP-9");
		last = null;
		assertEquals(0, dao.commitTripScans("T9"));
		waitFor(() -> last != null);
		assertEquals("下列条码出现重复扫描：SD880001, ", last.obj);
		assertEquals("90", local("select status from m56_scan where id=?", "" + again).get(0).getString("status"));
		assertEquals(1, server("SELECT * FROM scans WHERE trip_id = 'T9'").length());
	}

	@Test
	public void commitOrderFromMobileSavesTheMemberOrder() throws Exception {
		OrderDao dao = new OrderDao(app);
		JSONObject o = new JSONObject().put("origin_contact_name", "林先生").put("origin_phones", "13600001111")
				.put("dest_contact_name", "何小姐").put("dest_phones", "13700002222").put("cargo_name", "服装").put("pack_qty", 2);
		Map<String, Object> saved = dao.commitOrderFromMobile(o);
		String code = (String) saved.get("code");
		// A new order is created with status 010, and the server row takes created_by and
		// client_id from the login.
		assertEquals("010", saved.get("status"));
		JSONObject row = server("SELECT * FROM cust_orders WHERE code = ?", code).getJSONObject(0);
		assertEquals("zhangsan", row.getString("created_by"));
		assertEquals("服装", row.getString("cargo_name"));
		assertEquals("1001", row.getString("client_id"));

		Map<String, Object> refused = dao.commitOrderFromMobile(new JSONObject().put("origin_contact_name", "林先生"));
		// An order with no sender phone is refused, and the reason comes back under error_msg
		// instead of a code.
		assertEquals("请填写发货人和发货人电话!", refused.get("error_msg"));
	}

	@Test
	public void saveOrderStatusMovesTheCachedOrderToItsNewStatusList() throws Exception {
		OrderDao dao = new OrderDao(app);
		// Downloads both pickup orders; listOrders with status 030 returns them, WD1001 first.
		assertEquals(2, dao.syncOrdersFromServer());
		List<Map<String, Object>> fresh = dao.listOrders("030", 0);
		assertEquals("WD1001", fresh.get(0).get("code"));
		assertEquals("林先生", fresh.get(0).get("origin_contact_name"));
		// A saved status change moves WD1001 from the 030 list to the 035 list.
		assertTrue(dao.saveOrderStatus("60001", "pickup", "取件", "035", "取件中", "上门", null) > 0);
		assertEquals(1, dao.listOrders("030", 0).size());
		assertEquals("WD1001", dao.listOrders("035", 0).get(0).get("code"));
		JSONObject st = local("select * from m56_order_status").get(0);
		// The status row's handler is the logged-in username.
		assertEquals("zhangsan", st.getString("handler"));
		assertEquals("035", st.getString("status"));
	}

	@Test
	public void failedOrderSavesKeepTheCachedOrderAndTheDatabaseWritable() throws Exception {
		OrderDao dao = new OrderDao(app);
		assertEquals(2, dao.syncOrdersFromServer());
		// downloaded again without its order date: its insert fails and the cached row stays
		TestEnv.server.db.update("UPDATE cust_orders SET order_date = NULL WHERE id = '60001'");
		dao.syncOrdersFromServer();
		assertEquals("WD1001", local("select code from m56_order where order_id = '60001'").get(0).getString("code"));
		// a status without a user is refused; the next one is saved
		MyContext.obj().getAttrs().remove("username");
		// With no username in the context the status is refused and 0 is returned; once the name
		// is back, the same call saves.
		assertEquals(0, dao.saveOrderStatus("60001", "pickup", "取件", "035", "取件中", "上门", null));
		MyContext.obj().setAttr("username", "zhangsan");
		assertTrue(dao.saveOrderStatus("60001", "pickup", "取件", "035", "取件中", "上门", null) > 0);
		assertEquals("WD1001", dao.listOrders("035", 0).get(0).get("code"));
		// Only the status saved after the username returned was written.
		assertEquals(1, local("select * from m56_order_status").size());
	}
}
