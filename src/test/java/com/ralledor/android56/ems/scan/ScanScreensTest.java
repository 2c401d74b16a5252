/*
 * Drives each scan screen end to end under Robolectric, as a user would, and checks both the
 * device database and the test server after each step. setUp logs in and registers a handler for
 * the zxing SCAN intent. A test then opens a screen with open, fills its pickers through pick, and
 * adds one number by Enter and one through the camera capture flow. It checks the saved row with
 * checkCommon, deletes one number, and uploads the other through BizService or the commit button.
 * The helpers are static so ScanUploadTest can import them. Pickers must be filled before numbers
 * are added, because each saved row copies the picked values at the moment it is saved.
 */
package com.ralledor.android56.ems.scan;

import static com.ralledor.android56.TestEnv.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.base.CaptureBarcodeActivity;
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.service.BizService;
import com.ralledor.android56.util.Util;

/** Each scan screen as the operate grid (or the host) starts it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest extends TestEnv.Settled {
	/**
	 * Filled in setUp for each test; used to build intents and to reach the package manager and
	 * the database.
	 */
	Application app;
	/**
	 * Stays null unless a test starts BizService, so tearDown destroys only a service that was
	 * actually created.
	 */
	ServiceController<BizService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		// The field is static and survives between tests, and the waits below treat a non-null
		// value as a finished BizService pass, so it is cleared before every test.
		BizService.info = null;
		// the host's zxing scanner app
		ResolveInfo ri = new ResolveInfo();
		// Registers an activity for the SCAN action with the default category, so a resolve query
		// for that intent finds a handler as it would with the scanner app installed;
		// captureAndAdd expects CaptureBarcodeActivity to start exactly this intent.
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), ri);
	}

	@After
	public void tearDown() {
		// Destroying the service between tests keeps a pass from one test from touching the next
		// test's data.
		if (service != null)
			service.destroy();
	}

	// ---------------------------------------------------------------- helpers

	<T extends ScanActivity> T open(Class<T> c) {
		// setup() runs create, start and resume, so the views exist and the screen's first list
		// load has run before the test touches it.
		return Robolectric.buildActivity(c, new Intent(app, c)).setup().get();
	}

	/** Opens the picker of the button, downloads its list, searches the name and picks it. */
	static AlertDialog pick(Activity a, int button, String name) throws Exception {
		// The picker is the newest AlertDialog; its list starts empty until the download button is
		// pressed.
		a.findViewById(button).performClick();
		final AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.btn_download).performClick();
		// The download runs asynchronously and the progress bar hides when it ends, so filtering
		// earlier would search an empty list.
		waitFor(() -> d.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		((EditText) d.findViewById(R.id.txt_filter)).setText(name);
		d.findViewById(R.id.btn_query).performClick();
		ListView lv = (ListView) d.findViewById(R.id.lv_person);
		lv.performItemClick(null, lv.getCount() - 1, 0); // the load-more footer row picks nothing
		// Clicking the footer row must leave the dialog open; this checks that only real rows
		// close the picker.
		assertTrue(d.isShowing());
		for (int i = 0; i < lv.getCount(); i++) {
			Object item = lv.getItemAtPosition(i);
			// The footer is not a Map and is skipped; a row matches only if its "name" value
			// equals the searched text exactly.
			if (item instanceof Map && name.equals(((Map<?, ?>) item).get("name"))) {
				lv.performItemClick(null, i, i);
				// Picking a real row must dismiss the dialog, which is how the test knows the
				// screen accepted the choice.
				assertFalse(d.isShowing());
				return d;
			}
		}
		// Reaching the end of the list without a match fails the test, so a misspelled or missing
		// fixture name shows up here rather than later as a wrong saved id.
		throw new AssertionError("not in the pick list: " + name);
	}

	/**
	 * The field gets the text and then a single Enter key-down event, which the screens handle by
	 * saving the number; blank text is covered by emptyNumbersAndMissingPicksSaveNothing.
	 */
	static void typeEnter(Activity a, String no) {
		EditText t = (EditText) a.findViewById(R.id.txt_order_no);
		t.setText(no);
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Add with an empty field: CaptureBarcodeActivity scans through zxing and the number lands in the field; Add saves it. */
	static void captureAndAdd(Activity a, String no) {
		EditText t = (EditText) a.findViewById(R.id.txt_order_no);
		// Add with an empty field starts the capture flow instead of saving, so any leftover text
		// is cleared first.
		t.setText("");
		a.findViewById(R.id.btn_add).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureBarcodeActivity.class.getName(), it.getComponent().getClassName());
		CaptureBarcodeActivity cap = Robolectric.buildActivity(CaptureBarcodeActivity.class, it).create().get();
		// CaptureBarcodeActivity starts the scanner for a result instead of reading the barcode
		// itself.
		Intent scan = shadowOf(cap).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Feeds back the result the scanner app would return: the number under SCAN_RESULT with a
		// CODE_128 format.
		shadowOf(cap).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", no).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		// The capture activity must close once it has the result, so control goes back to the scan
		// screen.
		assertTrue(cap.isFinishing());
		// Runs the main-looper work posted by the result, which puts the number into the screen's
		// field before it is read.
		shadowOf(getMainLooper()).idle();
		assertEquals(no, t.getText().toString());
		// The second Add now finds a number in the field and saves it.
		a.findViewById(R.id.btn_add).performClick();
	}

	/**
	 * Returns the order_no of every row in adapter order; the screens list newest first, so after
	 * adding 1001 and then 1002 the list reads 1002, 1001.
	 */
	static List<String> listed(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_scans);
		List<String> nos = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			nos.add((String) ((Map<?, ?>) lv.getAdapter().getItem(i)).get("order_no"));
		return nos;
	}

	/** Taps the row of the number (its checkbox toggles). */
	static View select(Activity a, String no) {
		ListView lv = (ListView) a.findViewById(R.id.lv_scans);
		int i = listed(a).indexOf(no);
		// Builds the row view from the adapter directly instead of looking it up among laid-out
		// children, so the row can be tapped and its columns read in the test.
		View row = lv.getAdapter().getView(i, null, lv);
		lv.performItemClick(row, i, i);
		return row;
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the work started by the confirmation has run before the caller
		// checks the list.
		shadowOf(getMainLooper()).idle();
	}

	/** Selects one number, deletes it through the screen's delete control and checks only it went. */
	static void deleteOne(Activity a, int deleteControl, String no, String kept) {
		select(a, no);
		a.findViewById(deleteControl).performClick();
		confirm();
		// The list must end up holding exactly the kept number, which proves that a single
		// selected row was deleted and nothing else.
		assertEquals(Arrays.asList(kept), listed(a));
	}

	static List<JSONObject> local(String sql, String... args) {
		// Opens its own readable database through BasicDao and closes it in finally, so a failing
		// query or assertion never leaves a connection open.
		SQLiteDatabase db = new BasicDao(RuntimeEnvironment.getApplication(), null).getReadableDatabase();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext())
				rows.add(Util.toJson(c));
		} finally {
			db.close();
		}
		return rows;
	}

	static JSONArray server(String sql, Object... args) throws Exception {
		// Queries the test server's database with the same SQL and parameters a test would give
		// it, returning every row as JSON.
		return TestEnv.server.db.list(sql, args);
	}

	static List<JSONObject> scans(String type) {
		// Ordering by id gives the rows in insertion order, so get(0) is the earliest saved scan
		// of that type.
		return local("select * from m56_scan where scan_type=? order by id", type);
	}

	/** The common columns of a saved scan: type, current station, user, device. */
	static JSONObject checkCommon(String type, String no) throws Exception {
		// Searches every row of the type for the number, because the other number added in the
		// same test is also saved.
		for (JSONObject r : scans(type)) {
			if (!no.equals(r.getString("order_no")))
				continue;
			// Every saved scan carries the logged-in user's station, staff id, username and client
			// from the test login, plus status 00 while it has not been uploaded.
			assertEquals("3001", r.getString("station_id"));
			assertEquals("4001", r.getString("scan_man_id"));
			assertEquals("zhangsan", r.getString("username"));
			assertEquals("1001", r.getString("client_id"));
			assertEquals("00", r.getString("status"));
			return r;
		}
		// A missing row fails here, so a save that was silently skipped does not pass unnoticed.
		throw new AssertionError("no local scan " + no);
	}

	/** BizService's pass uploads; the open screen refreshes on COMMIT_DATA. */
	void uploadByService(Activity a, String type, String no) throws Exception {
		// Creating the service starts its pass; this needs the rows saved and the screen still
		// open.
		service = Robolectric.buildService(BizService.class).create();
		// the pass ends with COMMIT_DATA, on which the open screen reloads its (now empty) list
		waitFor(() -> BizService.info != null && listed(a).isEmpty());
		// Once the pass has ended, no local row of the type may remain, and exactly one matching
		// row must be on the server.
		assertTrue(scans(type).isEmpty());
		assertEquals(1, server("SELECT * FROM scans WHERE scan_type = ? AND order_no = ?", type, no).length());
	}

	/** The commit button of the screen uploads the screen's type. */
	static JSONObject uploadByButton(Activity a, String type, String no) throws Exception {
		// Commit asks for confirmation first; confirm() presses OK.
		a.findViewById(R.id.btn_commit).performClick();
		confirm();
		// The upload is asynchronous, so the test waits until both the local table and the
		// screen's list are empty.
		waitFor(() -> scans(type).isEmpty() && listed(a).isEmpty());
		JSONArray rows = server("SELECT * FROM scans WHERE scan_type = ? AND local_id IS NOT NULL", type); // the device's, not queries.sql's
		assertEquals(1, rows.length());
		assertEquals(no, rows.getJSONObject(0).getString("order_no"));
		// Returns the server row so callers can check the columns the upload carried, such as
		// bag_no or carrier_name.
		return rows.getJSONObject(0);
	}

	// ---------------------------------------------------------------- one test per screen

	@Test
	public void receive() throws Exception {
		ReceiveActivity a = open(ReceiveActivity.class);
		// Before anything is picked, the driver field shows the logged-in user's name.
		assertEquals("张三", ((TextView) a.findViewById(R.id.txt_driver)).getText().toString());
		pick(a, R.id.btn_driver, "赵六");
		typeEnter(a, "SD1001");
		captureAndAdd(a, "SD1002");
		assertEquals(Arrays.asList("SD1002", "SD1001"), listed(a));
		// driver_id comes from the picked driver, not from the default shown when the screen
		// opened.
		assertEquals("4003", checkCommon("10", "SD1002").getString("driver_id"));
		// This screen's delete control is the title's right-hand text instead of a remove button.
		deleteOne(a, R.id.text_title_right, "SD1001", "SD1002");
		uploadByService(a, "10", "SD1002");
		// The server row keeps the driver name chosen in the picker.
		assertEquals("赵六", server("SELECT driver_name FROM scans WHERE order_no = ?", "SD1002").getJSONObject(0).getString("driver_name"));
	}

	@Test
	public void issue() throws Exception {
		IssueActivity a = open(IssueActivity.class);
		pick(a, R.id.btn_station, "福田车公庙站");
		pick(a, R.id.btn_vehicle, "粤B12345");
		typeEnter(a, "SD1101");
		captureAndAdd(a, "SD1102");
		JSONObject r = checkCommon("14", "SD1102");
		// Issue rows are outgoing (-1). The current station is the departure, and the picked
		// station is the arrival.
		assertEquals(-1, r.getInt("in_out"));
		assertEquals("3001", r.getString("departure_station_id"));
		assertEquals("3002", r.getString("arrival_station_id"));
		assertEquals("5001", r.getString("vehicle_id"));
		assertEquals("6001", r.getString("driver_id")); // the vehicle's driver
		assertEquals("10", r.getString("transfer_mode"));
		assertEquals("01", r.getString("schedule_no"));
		deleteOne(a, R.id.btn_remove, "SD1101", "SD1102");
		uploadByService(a, "14", "SD1102");
	}

	@Test
	public void arrival() throws Exception {
		ArrivalActivity a = open(ArrivalActivity.class);
		pick(a, R.id.btn_station, "深圳总部站");
		typeEnter(a, "SD1201");
		captureAndAdd(a, "SD1202");
		JSONObject r = checkCommon("18", "SD1202");
		assertEquals(1, r.getInt("in_out"));
		// Arrival reverses issue: the picked station is the departure, the current station 3001 is
		// the arrival, and in_out is 1.
		assertEquals("3003", r.getString("departure_station_id"));
		assertEquals("3001", r.getString("arrival_station_id"));
		// With no vehicle picked, the row is saved with this fixed vehicle name.
		assertEquals("待定", r.getString("vehicle_name"));
		deleteOne(a, R.id.btn_remove, "SD1201", "SD1202");
		uploadByService(a, "18", "SD1202");
	}

	@Test
	public void delivery() throws Exception {
		DeliveryActivity a = open(DeliveryActivity.class);
		pick(a, R.id.btn_driver, "赵六");
		typeEnter(a, "SD1301");
		captureAndAdd(a, "SD1302");
		JSONObject r = checkCommon("26", "SD1302");
		assertEquals(-1, r.getInt("in_out"));
		assertEquals("赵六", r.getString("driver_name"));
		deleteOne(a, R.id.btn_remove, "SD1301", "SD1302");
		uploadByService(a, "26", "SD1302");
	}

	@Test
	public void stay() throws Exception {
		StayActivity a = open(StayActivity.class);
		AlertDialog d = pick(a, R.id.btn_description, "破损");
		// pick returns the dialog, so the test can check the title of the description picker.
		assertEquals("选择问题原因", shadowOf(d).getTitle().toString());
		// The chosen reason is shown and saved as its code, a dash, and its name.
		assertEquals("01 - 破损", ((TextView) a.findViewById(R.id.txt_description)).getText().toString());
		typeEnter(a, "SD1401");
		captureAndAdd(a, "SD1402");
		assertEquals("01 - 破损", checkCommon("30", "SD1402").getString("description"));
		deleteOne(a, R.id.btn_remove, "SD1401", "SD1402");
		uploadByService(a, "30", "SD1402");
	}

	@Test
	public void bagIn() throws Exception {
		BagInActivity a = open(BagInActivity.class);
		((EditText) a.findViewById(R.id.txt_bag_no)).setText("B0001");
		typeEnter(a, "SD1501");
		captureAndAdd(a, "SD1502");
		JSONObject r = checkCommon("36", "SD1502");
		assertEquals("B0001", r.getString("bag_no"));
		assertEquals(-1, r.getInt("in_out"));
		deleteOne(a, R.id.btn_remove, "SD1501", "SD1502");
		// The commit button's upload keeps the bag number on the server row.
		assertEquals("B0001", uploadByButton(a, "36", "SD1502").getString("bag_no"));
	}

	@Test
	public void bagOut() throws Exception {
		BagOutActivity a = open(BagOutActivity.class);
		((EditText) a.findViewById(R.id.txt_bag_no)).setText("B0002");
		typeEnter(a, "SD1601");
		captureAndAdd(a, "SD1602");
		JSONObject r = checkCommon("38", "SD1602");
		assertEquals("B0002", r.getString("bag_no"));
		assertEquals(1, r.getInt("in_out"));
		deleteOne(a, R.id.btn_remove, "SD1601", "SD1602");
		uploadByButton(a, "38", "SD1602");
	}

	@Test
	public void pickupWithOrderFromTheServiceCache() throws Exception {
		// The service runs before the screen opens, so the pickup task list is already cached when
		// the task picker reads it.
		service = Robolectric.buildService(BizService.class).create(); // caches the pickup orders
		waitFor(() -> BizService.info != null);
		PickupActivity a = open(PickupActivity.class);
		a.findViewById(R.id.btn_task_no).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = (ListView) d.findViewById(R.id.lv_orders);
		assertEquals(2, lv.getCount()); // zhangsan's new tasks only
		assertEquals("WD1002", ((Map<?, ?>) lv.getItemAtPosition(1)).get("code"));
		// Picking the second task fills the task field with its code, and saved scans then carry
		// its order_id.
		lv.performItemClick(null, 1, 1);
		assertEquals("WD1002", ((TextView) a.findViewById(R.id.txt_task_no)).getText().toString());
		((EditText) a.findViewById(R.id.txt_gross_weight)).setText("2.5");
		typeEnter(a, "SD1701");
		captureAndAdd(a, "SD1702");
		JSONObject r = checkCommon("05", "SD1702");
		assertEquals("60002", r.getString("order_id"));
		// The typed weight text is saved as a number, so it is compared as a double with a small
		// tolerance.
		assertEquals(2.5, r.getDouble("gross_weight"), 0.001);
		deleteOne(a, R.id.btn_remove, "SD1701", "SD1702");
		JSONObject up = uploadByButton(a, "05", "SD1702");
		assertEquals("60002", up.getString("order_id"));
	}

	@Test
	public void transferWithCarrierStation() throws Exception {
		TransferActivity a = open(TransferActivity.class);
		// Pressing the carrier-station button before any carrier is picked only shows a toast and
		// opens no picker.
		a.findViewById(R.id.btn_carrier_station).performClick();
		assertEquals("请指定中转服务商，再选择转货地!", ShadowToast.getTextOfLatestToast());
		pick(a, R.id.btn_carrier, "顺路干线运输公司");
		pick(a, R.id.btn_carrier_station, "顺路东莞站");
		((EditText) a.findViewById(R.id.txt_carrier_order_no)).setText("SL-77");
		typeEnter(a, "SD1801");
		captureAndAdd(a, "SD1802");
		JSONObject r = checkCommon("25", "SD1802");
		assertEquals("7001", r.getString("carrier_id"));
		assertEquals("8002", r.getString("arrival_station_id"));
		assertEquals("刘主管", r.getString("carrier_contact"));
		deleteOne(a, R.id.btn_remove, "SD1801", "SD1802");
		// reloaded rows show the carrier columns
		View row = select(a, "SD1802");
		assertEquals("顺路东莞站", ((TextView) row.findViewById(R.id.col_carrier_station)).getText().toString());
		assertEquals("SL-77", ((TextView) row.findViewById(R.id.col_carrier_order_no)).getText().toString());
		JSONObject up = uploadByButton(a, "25", "SD1802");
		assertEquals("顺路干线运输公司", up.getString("carrier_name"));
		// Carrier name and phone reach the server from the picked carrier's record, not from
		// anything typed.
		assertEquals("0769-22880002", up.getString("carrier_phone"));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void emptyNumbersAndMissingPicksSaveNothing() throws Exception {
		ReceiveActivity r = open(ReceiveActivity.class);
		// Empty and whitespace-only numbers must save nothing; the final checks below confirm no
		// row exists.
		typeEnter(r, "");
		typeEnter(r, "  ");
		IssueActivity i = open(IssueActivity.class);
		typeEnter(i, "SD1901");
		// A screen whose required pick is missing refuses the number and says so in a toast.
		assertEquals("请指定发件的下一站!", ShadowToast.getTextOfLatestToast());
		TransferActivity t = open(TransferActivity.class);
		typeEnter(t, "SD1902");
		assertEquals("请指定中转服务商!", ShadowToast.getTextOfLatestToast());
		BagInActivity b = open(BagInActivity.class);
		typeEnter(b, "SD1903");
		assertEquals("请输入袋号!", ShadowToast.getTextOfLatestToast());
		// A missing bag number moves the focus to the bag field.
		assertTrue(b.findViewById(R.id.txt_bag_no).isFocused());
		PickupActivity p = open(PickupActivity.class);
		((EditText) p.findViewById(R.id.txt_gross_weight)).setText("");
		typeEnter(p, "SD1904");
		// Pickup with an empty weight saves nothing and leaves the number in the field.
		assertEquals("SD1904", ((EditText) p.findViewById(R.id.txt_order_no)).getText().toString());
		assertTrue(local("select * from m56_scan").isEmpty());
		// All five screens must still show empty lists, matching the empty local table.
		assertTrue(listed(r).isEmpty() && listed(i).isEmpty() && listed(t).isEmpty() && listed(b).isEmpty() && listed(p).isEmpty());
	}

	@Test
	public void aReceiveTheDatabaseRefusesIsReported() throws Exception {
		ReceiveActivity a = open(ReceiveActivity.class);
		SQLiteDatabase db = new BasicDao(app, null).getWritableDatabase();
		// The trigger aborts every insert into m56_scan, which makes the screen's save fail the
		// way a full disk would.
		db.execSQL("CREATE TRIGGER full BEFORE INSERT ON m56_scan BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
		db.close();
		typeEnter(a, "SD1905");
		assertEquals("保存失败!", ShadowToast.getTextOfLatestToast());
		// After a failed save the number stays in the field for a retry, and nothing is listed.
		assertEquals("SD1905", ((EditText) a.findViewById(R.id.txt_order_no)).getText().toString());
		assertTrue(listed(a).isEmpty());
	}

	@Test
	public void deleteRemovesOnlyTheSelectedRows() throws Exception {
		DeliveryActivity a = open(DeliveryActivity.class);
		for (String no : new String[] { "SD2001", "SD2002", "SD2003" })
			typeEnter(a, no);
		select(a, "SD2001");
		select(a, "SD2002");
		select(a, "SD2002"); // tapped again: unselected
		a.findViewById(R.id.btn_remove).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(3, scans("26").size());
		a.findViewById(R.id.btn_remove).performClick();
		confirm();
		// Only SD2001 was selected, so the other two remain, listed newest first.
		assertEquals(Arrays.asList("SD2003", "SD2002"), listed(a));
		assertEquals(2, scans("26").size());
	}

	@Test
	public void uploadRemovesOnlyTheRowsTheServerAccepted() throws Exception {
		BagInActivity a = open(BagInActivity.class);
		((EditText) a.findViewById(R.id.txt_bag_no)).setText("B0003");
		String tooLong = "SD2101234567890123456789012345678"; // longer than the server's 30-character column
		typeEnter(a, tooLong);
		typeEnter(a, "SD2102");
		a.findViewById(R.id.btn_commit).performClick();
		confirm();
		// The commit uploads each row separately: the server refuses the number that is too long
		// and accepts SD2102, so exactly one local row remains.
		waitFor(() -> scans("36").size() == 1);
		assertEquals(tooLong, scans("36").get(0).getString("order_no"));
		// The refused row stays both in the local table and on the screen, ready for another try.
		assertEquals(Arrays.asList(tooLong), listed(a));
		assertEquals(1, server("SELECT * FROM scans WHERE order_no = 'SD2102'").length());
	}

	@Test
	public void transferWithoutCarrierStationKeepsPlaceholders() throws Exception {
		TransferActivity a = open(TransferActivity.class);
		pick(a, R.id.btn_carrier, "南方专线物流");
		typeEnter(a, "SD2201");
		JSONObject r = checkCommon("25", "SD2201");
		// Without a carrier station, the row keeps arrival id 0 and a fixed placeholder name, and
		// it has no carrier_station_id column at all.
		assertEquals("0", r.getString("arrival_station_id"));
		assertEquals("待定", r.getString("arrival_station_name"));
		assertFalse(r.has("carrier_station_id"));
	}

	@Test
	public void transferStationsFollowTheCarrierPickedLast() throws Exception {
		TransferActivity a = open(TransferActivity.class);
		pick(a, R.id.btn_carrier, "顺路干线运输公司");
		pick(a, R.id.btn_carrier_station, "顺路东莞站");
		pick(a, R.id.btn_carrier, "南方专线物流");
		pick(a, R.id.btn_carrier_station, "南方专线长沙站");
		typeEnter(a, "SD2202");
		// 8003 belongs to the second carrier's station, so picking a new carrier replaces the
		// station picked for the earlier carrier.
		assertEquals("8003", checkCommon("25", "SD2202").getString("arrival_station_id"));
	}

	@Test
	public void bagOutDeviceScanFillsTheFocusedEmptyBagFieldOnly() throws Exception {
		MyContext.obj().setDeviceType(2); // dongze PDA: ScanHelper delivers what=999 with the barcode
		try {
			BagOutActivity a = open(BagOutActivity.class);
			EditText bag = (EditText) a.findViewById(R.id.txt_bag_no);
			bag.requestFocus();
			// With the bag field focused and empty, the device scan fills the bag field and saves
			// no order.
			a.myHandler.obtainMessage(999, "B0004").sendToTarget();
			shadowOf(getMainLooper()).idle();
			assertEquals("B0004", bag.getText().toString().trim());
			assertEquals("", ((EditText) a.findViewById(R.id.txt_order_no)).getText().toString());
			a.findViewById(R.id.txt_order_no).requestFocus();
			// Once the order field has the focus, the next device scan is saved as an order
			// carrying the bag number scanned before.
			a.myHandler.obtainMessage(999, "SD2301").sendToTarget();
			shadowOf(getMainLooper()).idle();
			assertEquals(Arrays.asList("SD2301"), listed(a));
			assertEquals("B0004", scans("38").get(0).getString("bag_no"));
		} finally {
			// The device type is set on the shared MyContext object, so it is put back even when
			// an assertion fails.
			MyContext.obj().setDeviceType(0);
		}
	}

	@Test
	public void deviceScanDropsTheFramingAsterisks() throws Exception {
		ReceiveActivity a = open(ReceiveActivity.class);
		a.myHandler.obtainMessage(10, "*SD2401*").sendToTarget(); // the scan head's message: the code and a newline
		shadowOf(getMainLooper()).idle();
		// The saved number has the surrounding asterisks removed, both in the list and in the
		// local row.
		assertEquals(Arrays.asList("SD2401"), listed(a));
		assertEquals("SD2401", scans("10").get(0).getString("order_no"));
	}
}
