/*
 * Fills and saves new orders on the express, line-haul and quick entry screens through OrderUi
 * helpers. It then reads the saved row from the test server's lms_order table to check what was
 * stored. Each test starts from a fresh environment and login. Saving is asynchronous, so every
 * save waits for the success toast before querying. saveAgainInTheExpressEditor is shared: it
 * opens whatever intent a list or task screen started, asserts that it targets the express editor,
 * and saves it with a changed cargo name.
 */
package com.ralledor.android56.ems;

import static com.ralledor.android56.ems.OrderUi.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.TestEnv;

/** New orders in the three app modes, saved on the server replacement; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class OrderEntryTest extends TestEnv.Settled {

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
	}


	JSONObject stored(String orderNo) throws Exception {
		// Returns the server's row for the order number; generated numbers are read back from the
		// form before looking them up.
		return TestEnv.server.db.one("SELECT * FROM lms_order WHERE order_no = ?", orderNo);
	}

	@Test
	public void expressOrderSavedWithContactsAndFees() throws Exception {
		EmsOrderActivity a = open(EmsOrderActivity.class, 1);
		type(a, R.id.cle_delivery_orderno, "EMS0001");
		addressFromContact(a, R.id.ci_send_person_address, "陈一");
		addressFromContact(a, R.id.ci_receive_person_address, "黄三");
		assertEquals("黄三　13922220003", ((TextView) a.findViewById(R.id.ci_receive_person_address).findViewById(R.id.tv_name_phone)).getText().toString());
		type(a, R.id.cet_cargo_name, "配件");
		type(a, R.id.cet_cargo_number, "2");
		type(a, R.id.cet_cargo_weight, "3.5");
		// Freight 12.5 plus the other fee of 3 gives the 15.5 checked below for both the total and
		// the prepaid amount.
		type(a, R.id.cet_fee_freight, "12.5");
		type(a, R.id.cet_fee_other, "3");
		clickIcon(a.findViewById(R.id.cc_balance_mode));
		// The balance mode is picked from its list by the value 01.
		pickFromList("01");
		click(a, R.id.tv_order_new_save);
		waitToast("订单提交成功！");

		JSONObject o = stored("EMS0001");
		assertEquals("陈一", o.getString("origin_party_name"));
		assertEquals("科技园科苑路8号", o.getString("origin_location_name"));
		assertEquals("黄三", o.getString("dest_contact_name"));
		assertEquals("浦东新区", o.getString("dest_district_name"));
		assertEquals(15.5, o.getDouble("total_amt"), 0);
		assertEquals(15.5, o.getDouble("prepaid_amt"), 0);
		assertEquals("30", o.getString("dest_service"));
		assertEquals("南山科技园站", o.getString("origin_station_name"));

		// a blank form: the screen's own message for the first missing field
		click(a, R.id.tv_order_new_add);
		// Add has cleared the form, so saving stops at the first required field with the screen's
		// toast.
		click(a, R.id.tv_order_new_save);
		assertEquals("请填写运单号。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lineHaulOrderSavedWithStationAndFeeSums() throws Exception {
		LtlOrderActivity a = open(LtlOrderActivity.class, 2);
		// The destination station list is downloaded and then picked by name; that station's id
		// 3002 is what gets stored.
		clickIcon(a.findViewById(R.id.cle_dest_station));
		downloadAndPick("福田车公庙站");
		assertEquals("福田车公庙站", text(a, R.id.cle_dest_station));
		addressFromContact(a, R.id.ci_send_person_address, "林二");
		addressFromContact(a, R.id.ci_receive_person_address, "周四");
		type(a, R.id.cet_cargo_name, "家具");
		type(a, R.id.cet_cargo_number, "3");
		type(a, R.id.cet_fee_freight, "100");
		type(a, R.id.cet_support_value, "1000");
		type(a, R.id.cet_fee_take_cargo, "10");
		type(a, R.id.cet_collect_payment, "1000");
		// Derived fees fill in as the inputs are typed: insurance 3.0 from the declared value
		// 1000, a collection fee of 5.0 on the 1000 to collect, and a total of 118.0 = freight 100
		// + insurance 3 + pickup 10 + collection fee 5.
		assertEquals("3.0", text(a, R.id.cet_fee_insurance));
		assertEquals("5.0", text(a, R.id.cet_collect_poundage));
		assertEquals("118.0", text(a, R.id.cet_order_total_amt_yongtuo));
		click(a, R.id.tv_order_new_save);
		waitToast("订单提交成功！");

		// No order number was typed; the screen fills in a generated one, read back here to find
		// the stored row.
		String no = text(a, R.id.cle_delivery_orderno);
		assertTrue(no, no.startsWith("SUDA"));
		JSONObject o = stored(no);
		assertEquals("3002", o.getString("dest_station_id"));
		assertEquals("林二", o.getString("origin_party_name"));
		assertEquals("天河区", o.getString("dest_district_name"));
		assertEquals(118, o.getDouble("total_amt"), 0);
		assertEquals(118, o.getDouble("prepaid_amt"), 0);
		assertEquals(5, o.getDouble("agent_fee"), 0);
		// A new line-haul order is stored with status 000.
		assertEquals("000", o.getString("status"));
	}

	@Test
	public void quickOrderAfterSwitchingOriginStation() throws Exception {
		QuickOrderEntryActivity a = open(QuickOrderEntryActivity.class, 3);
		assertEquals("南山科技园站", text(a, R.id.tv_current_station));
		// Switching the origin station is a server action; afterwards MyContext's station, the
		// header and the order saved below all use the new station.
		click(a, R.id.tv_transfer_station);
		downloadAndPick("福田车公庙站");
		waitToast("网点切换成功！");
		assertEquals("福田车公庙站", MyContext.obj().getStation().getName());
		assertEquals("福田车公庙站", text(a, R.id.tv_current_station));

		clickIcon(a.findViewById(R.id.cle_dest_station));
		downloadAndPick("南山科技园站");
		click(a, R.id.search_receive_people);
		pickContact(a, "黄三");
		assertEquals("13922220003", text(a, R.id.ce_receive_person_phone));
		type(a, R.id.cet_cargo_name, "文件");
		type(a, R.id.cet_cargo_number, "1");
		type(a, R.id.cet_fee_freight, "20");
		click(a, R.id.tv_order_new_save);
		waitToast("订单提交成功！");

		JSONObject o = stored(text(a, R.id.cle_delivery_orderno));
		assertEquals("福田车公庙站", o.getString("origin_station_name"));
		assertEquals("南山科技园站", o.getString("dest_station_name"));
		assertEquals("黄三", o.getString("dest_party_name"));
		// No sender was entered on the quick screen, so the stored origin party is fixed
		// placeholder text, and the freight of 20 is stored as the amount due on arrival.
		assertEquals("待定", o.getString("origin_party_name"));
		assertEquals(20, o.getDouble("arrival_amt"), 0);

		// opened without an order type: add-new on an unsaved form clears it once confirmed
		QuickOrderEntryActivity b = Robolectric.buildActivity(QuickOrderEntryActivity.class).setup().get();
		type(b, R.id.cet_cargo_name, "文件");
		click(b, R.id.tv_order_new_add);
		// Add on a form with typed data asks first; only after the confirmation is the field
		// empty.
		OrderTaskTest.confirm();
		assertEquals("", text(b, R.id.cet_cargo_name));
	}

	/** Saves the order that the editor intent opens in the express editor, with another cargo name. */
	static void saveAgainInTheExpressEditor(Intent editor, String cargo) throws Exception {
		// Fails fast if the started screen is not the express editor, before an activity is built
		// from that intent.
		assertEquals(EmsOrderActivity.class.getName(), editor.getComponent().getClassName());
		EmsOrderActivity e = Robolectric.buildActivity(EmsOrderActivity.class, editor).setup().get();
		type(e, R.id.cet_cargo_name, cargo);
		// Clears earlier toasts, so waitToast cannot match the success toast from the first save.
		ShadowToast.reset();
		click(e, R.id.tv_order_new_save);
		waitToast("订单提交成功！");
	}

	/**
	 * Opened for edit in the express editor, and saved again: an order saved on a fresh express screen
	 * (回单方式 left as it was), from the waybill query; a seeded task without address ids, from its pickup.
	 */
	@Test
	public void ordersOpenInTheExpressEditorAndSaveAgain() throws Exception {
		EmsOrderActivity a = savedExpressOrder();
		// The id from the first save, compared after the edit to show the order was updated in
		// place rather than saved as a new row.
		String id = stored("EMS0100").getString("id");

		// Drops activities that the earlier save started, so the next peek only sees the one the
		// query screen starts.
		shadowOf(a).clearNextStartedActivities();
		QueryOrderActivity q = Robolectric.buildActivity(QueryOrderActivity.class).setup().get();
		ListView lv = ((PullToRefreshListView) q.findViewById(R.id.lv_order_list)).getRefreshableView();
		TestEnv.waitFor(() -> lv.getAdapter() != null);
		ListAdapter ad = lv.getAdapter();
		// The search starts at row 1, skipping position 0, and runs until it finds the row whose
		// order number is EMS0100.
		int row = 1;
		while (!"EMS0100".equals(QueryOrderTest.field(ad, row, "order_no"))) row++;
		lv.performItemClick(null, row, 0);
		TestEnv.waitFor(() -> shadowOf(q).peekNextStartedActivity() != null);
		saveAgainInTheExpressEditor(shadowOf(q).getNextStartedActivity(), "配件两箱");
		assertEquals(id, stored("EMS0100").getString("id"));
		assertEquals("配件两箱", stored("EMS0100").getString("cargo_name"));

		// Opens task SD2026120021 from tab 1 of the task list; the empty loop that follows pops
		// every activity the tab started, so the later peek sees only the editor.
		TaskKit k = new TaskKit();
		k.tab(1);
		OrderTaskActivity t = OrderTaskTest.start(k.open("SD2026120021"));
		while (shadowOf(t).getNextStartedActivity() != null) ; // the tab's own start of this screen
		// Mode 1 is the express mode that MainTabMoreTest switches to; it is set so that the input
		// button leads to the express editor the helper requires.
		MyContext.APP_MODE = 1;
		click(t, R.id.btn_input_order);
		TestEnv.waitFor(() -> shadowOf(t).peekNextStartedActivity() != null);
		saveAgainInTheExpressEditor(shadowOf(t).getNextStartedActivity(), "日用品两箱");
		JSONObject task = stored("SD2026120021");
		assertEquals("日用品两箱", task.getString("cargo_name"));
		// The seeded task had no address ids; saving it through the editor must fill in
		// origin_location_id.
		assertFalse(task.optString("origin_location_id").isEmpty());
	}
}
