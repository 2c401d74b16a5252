/*
 * Prints saved orders and labels on two printer brands and checks the pages recorded by the two
 * print SDK classes: zpSDK for brand 1 and PrinterInstance for brand 2. setUp clears both page
 * lists and pairs an order printer and a label printer. settings() then drives the More tab to
 * choose the brand, the templates and optionally the printers, and waits until the label template
 * file is written. Tests open the print popup through menu(), answer copy-count dialogs through
 * copies(), and read each page as a newline-joined string. Two tests call PrintService directly
 * with a hand-written template to pin down coordinate and font handling.
 */
package com.ralledor.android56.ems;

import static com.ralledor.android56.TestEnv.waitFor;
import static com.ralledor.android56.ems.OrderUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.print.sdk.PrinterInstance;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.print.PrintService;

import zpSDK.zpSDK.zpSDK;

/** The order screens print the saved order and its labels from the downloaded templates. */
@RunWith(RobolectricTestRunner.class)
public class OrderPrintTest extends TestEnv.Settled {
	static final String ORDER_PRINTER = "00:11:22:33:44:01", LABEL_PRINTER = "00:11:22:33:44:02";
	/**
	 * Template ids used by settings(); a test can replace them before calling it, to print from
	 * other templates.
	 */
	String orderTemplate = "1203", labelTemplate = "1204";

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		// The page lists are static and outlive a test, so they are emptied before each one; page
		// counts and indexes then start at 0.
		zpSDK.pages.clear();
		PrinterInstance.pages.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		Set<BluetoothDevice> paired = new LinkedHashSet<>();
		for (String[] d : new String[][] { { ORDER_PRINTER, "XT4131A" }, { LABEL_PRINTER, "SPRT-T9" } }) {
			BluetoothDevice dev = ShadowBluetoothDevice.newInstance(d[0]);
			shadowOf(dev).setName(d[1]);
			paired.add(dev);
		}
		shadowOf(bt).setBondedDevices(paired);
	}

	/** The More tab: printer brand and the address templates; the printers too when withPrinters. */
	void settings(String brand, boolean withPrinters) throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainTabMore()).commitNow();
		ShadowLooper.idleMainLooper();
		String[][] picks = { { "tv_set_printer_brand", brand }, { "ll_set_order_temp", orderTemplate }, { "ll_set_tag_temp", labelTemplate },
				{ "ll_set_order_printer", ORDER_PRINTER }, { "ll_set_tag_printer", LABEL_PRINTER } };
		// Without printers, only the first three picks run (brand and both templates), so printing
		// later has to ask for a device.
		for (String[] p : withPrinters ? picks : java.util.Arrays.copyOf(picks, 3)) {
			click(host, host.getResources().getIdentifier(p[0], "id", host.getPackageName()));
			// Template picks show a progress dialog while fetching; that dialog is skipped, so the
			// list is picked only once the selection dialog is the latest one.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
			pickFromList(p[1]);
		}
		// Waiting for the label template file keeps the print steps from starting before that
		// template exists.
		waitFor(() -> host.getFileStreamPath("label_tpl.json").exists());
	}

	void menu(Activity a, int item) {
		click(a, R.id.tv_order_new_print);
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the item, as a tap on that menu item would.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
		ShadowLooper.idleMainLooper();
	}

	void copies(String n) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(n);
		// The positive button submits the count typed into the dialog's EditText.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Reset so that a later wait or title check cannot see this dialog again.
		ShadowAlertDialog.reset();
	}

	static String page(List<List<String>> pages, int i) {
		// Each page is a list of command lines; joining them with newline lets checks such as a
		// value followed by a newline match the end of a line.
		return String.join("\n", pages.get(i));
	}

	@Test
	public void orderLabelsAndBothOnBrandOne() throws Exception {
		settings("1", true);
		EmsOrderActivity a = savedExpressOrder();

		// Brand 1 with both printers set: the order prints straight away as one page holding the
		// barcode, the sender, the receiver and the amount in capital Chinese numerals.
		menu(a, R.id.mi_print_order);
		assertEquals(1, zpSDK.pages.size());
		String order = page(zpSDK.pages, 0);
		assertTrue(order, order.contains("BARCODE_CODE128 EMS0100\n"));
		assertTrue(order, order.contains(" 陈一\n") && order.contains(" 13811110001"));
		assertTrue(order, order.contains(" 广东省深圳市南山区科技园科苑路8号"));
		assertTrue(order, order.contains(" 黄三\n") && order.contains(" 上海市上海市浦东新区张江路100号"));
		assertTrue(order, order.contains(" 贰拾伍元"));

		menu(a, R.id.mi_print_label);
		// A count that is not a plain number is refused with the below-1 toast; the count 2 then
		// adds pages 1 and 2, numbered -01 and -02.
		copies("2份");
		assertEquals("输入的打印数不能小于1！", ShadowToast.getTextOfLatestToast());
		menu(a, R.id.mi_print_label);
		copies("2");
		assertEquals(3, zpSDK.pages.size());
		for (int i = 1; i <= 2; i++) {
			String label = page(zpSDK.pages, i);
			assertTrue(label, label.contains("BARCODE_CODE128 EMS0100-0" + i) && label.contains(" EMS0100-0" + i + "\n"));
			assertTrue(label, label.contains(" 上海市上海市浦东新区张江路100号") && label.contains(" 2\n"));
		}

		// order and labels: the printer is picked once (an order and a label), then remembered
		menu(a, R.id.mi_print_order_and_label);
		// The combined print asks for a printer the first time; picking the order printer prints
		// an order page (100x150) and a label page (75x50), taking the count to 5.
		assertEquals("选择运单和标签打印机", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		pickFromList(ORDER_PRINTER);
		assertEquals(5, zpSDK.pages.size());
		assertTrue(page(zpSDK.pages, 3).startsWith("page 100.0x150.0") && page(zpSDK.pages, 4).startsWith("page 75.0x50.0"));
		menu(a, R.id.mi_print_order_and_label);
		// The second combined print uses the remembered printer and asks only for a count; one
		// copy adds an order page and a label page, 7 pages in all.
		copies("1");
		assertEquals(7, zpSDK.pages.size());
		assertTrue(page(zpSDK.pages, 5).contains("BARCODE_CODE128 EMS0100\n"));
		assertTrue(page(zpSDK.pages, 6).startsWith("page 75.0x50.0"));
		assertNull(zpSDK.openAddress);
	}

	@Test
	public void labelPrinterPickedOnceAndSingleCopyUnnumbered() throws Exception {
		// Printers are left unset: the first label print asks for a device, stores it under
		// tag_print_device_address and prints a single copy without a -NN suffix.
		settings("1", false);
		EmsOrderActivity a = savedExpressOrder();
		menu(a, R.id.mi_print_label);
		assertEquals("标签打印设备", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		pickFromList(LABEL_PRINTER);
		assertEquals(LABEL_PRINTER, MyContext.prefs(a).getString("tag_print_device_address", null));
		assertEquals(1, zpSDK.pages.size());
		String label = page(zpSDK.pages, 0);
		assertTrue(label, label.contains("BARCODE_CODE128 EMS0100\n") && label.contains(" EMS0100\n"));
		// the next time the stored printer is used and the count asked
		menu(a, R.id.mi_print_label);
		// With the stored printer, the count is asked; 3 copies add pages 1 to 3, and page 3 is
		// numbered -03.
		copies("3");
		assertEquals(4, zpSDK.pages.size());
		assertTrue(page(zpSDK.pages, 3).contains("BARCODE_CODE128 EMS0100-03"));
	}

	@Test
	public void quickOrderOnBrandTwoAfterConnecting() throws Exception {
		settings("2", true);
		// Brand 2 prints only after the connect item reports success; its pages go to
		// PrinterInstance instead of zpSDK.
		QuickOrderEntryActivity a = open(QuickOrderEntryActivity.class, 3);
		clickIcon(a.findViewById(R.id.cle_dest_station));
		downloadAndPick("福田车公庙站");
		type(a, R.id.ce_receive_person_name, "何十");
		type(a, R.id.ce_receive_person_phone, "13700000010");
		type(a, R.id.cet_cargo_name, "文件");
		type(a, R.id.cet_cargo_number, "1");
		click(a, R.id.tv_order_new_save);
		waitToast("订单提交成功！");
		String no = text(a, R.id.cle_delivery_orderno);

		menu(a, R.id.mi_print_connect);
		waitToast("连接成功");
		menu(a, R.id.mi_print_order);
		assertEquals(1, PrinterInstance.pages.size());
		String order = page(PrinterInstance.pages, 0);
		// Brand 2 pages use whole-number sizes and coordinates, unlike brand 1's decimals.
		assertTrue(order, order.startsWith("page 790x1185") && order.contains("39,39 I " + no));
		assertTrue(order, order.contains(" 何十\n") && order.contains(" 13700000010"));
		menu(a, R.id.mi_print_label);
		copies("2份");
		assertEquals("输入的打印数不能小于1！", ShadowToast.getTextOfLatestToast());
		// a new blank form has nothing to print until it is saved
		click(a, R.id.tv_order_new_add);
		// Add leaves the form unsaved, so printing refuses with a toast instead of printing the
		// previous order.
		click(a, R.id.tv_order_new_print);
		assertEquals("运单没有保存或保存后没有成功构建打印数据！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lineHaulOrderOnBrandTwoAfterConnecting() throws Exception {
		settings("2", true);
		LtlOrderActivity a = open(LtlOrderActivity.class, 2);
		clickIcon(a.findViewById(R.id.cle_dest_station));
		downloadAndPick("福田车公庙站");
		addressFromContact(a, R.id.ci_send_person_address, "林二");
		addressFromContact(a, R.id.ci_receive_person_address, "周四");
		type(a, R.id.cet_cargo_name, "家具");
		type(a, R.id.cet_cargo_number, "3");
		type(a, R.id.cet_fee_freight, "100");
		click(a, R.id.tv_order_new_save);
		waitToast("订单提交成功！");
		menu(a, R.id.mi_print_connect);
		waitToast("连接成功");
		menu(a, R.id.mi_print_order);
		assertEquals(1, PrinterInstance.pages.size());
		// Only the presence of the generated order number is checked on the line-haul page.
		assertTrue(page(PrinterInstance.pages, 0).contains(" " + text(a, R.id.cle_delivery_orderno)));
		menu(a, R.id.mi_print_label);
		copies("2份");
		assertEquals("输入的打印数不能小于1！", ShadowToast.getTextOfLatestToast());
		click(a, R.id.tv_order_new_add);
		click(a, R.id.tv_order_new_print);
		assertEquals("运单没有保存或保存后没有成功构建打印数据！", ShadowToast.getTextOfLatestToast());
	}

	/** Brand 2 on its own: a connect answers its outcome; the page offset moves lines and fields once. */
	@Test
	public void brandTwoConnectAnswersAndOffsetsMoveLinesAndFieldsAlike() throws Exception {
		// Sets brand 2 directly and writes an order template by hand instead of going through
		// settings().
		MyContext.PRINTER_BRAND = 2;
		Context c = RuntimeEnvironment.getApplication();
		try (java.io.OutputStream o = c.openFileOutput("order_tpl.json", Context.MODE_PRIVATE)) {
			o.write(("{\"offset_x\":2,\"offset_y\":1,\"width\":10,\"height\":10,\"lines\":[{\"x1\":0,\"y1\":0,\"x2\":10,\"y2\":0}],"
					+ "\"items\":[{\"code\":\"order_no\",\"font_size\":3,\"x\":1,\"y\":1}]}").getBytes("UTF-8"));
		}
		PrintService ps = new PrintService(c);
		// An address that is not paired fails to open; the paired order printer opens.
		assertFalse(ps.openPrinter("00:11:22:33:44:09"));
		assertTrue(ps.openPrinter(ORDER_PRINTER));
		ps.printLmsOrder(java.util.Collections.<String, Object>singletonMap("order_no", "SD1"));
		// The line's start at 0,0 lands at 15,7, so the offsets 2 and 1 contribute 15 across and 7
		// down. The text at 1,1 lands at 22,14: 7 for its own position plus the same 15 and 7.
		// Fields and lines therefore get the offset exactly once each.
		assertEquals("page 79x79\nline 15,7,94,7 w1\ntext 22,14 SD1", page(PrinterInstance.pages, 0));
	}

	/** Without a downloaded template the print only tells so; a fractional font size reaches brand 1 whole. */
	@Test
	public void missingTemplateAndFractionalFontOnBrandOne() throws Exception {
		MyContext.PRINTER_BRAND = 1;
		Context c = RuntimeEnvironment.getApplication();
		// No template file exists yet, so the order print only toasts.
		new PrintService(c).printLmsOrder(java.util.Collections.<String, Object>singletonMap("order_no", "SD1"));
		waitToast("没有设置打印模板!");
		try (java.io.OutputStream o = c.openFileOutput("label_tpl.json", Context.MODE_PRIVATE)) {
			o.write("{\"width\":10,\"height\":10,\"items\":[{\"code\":\"order_no\",\"font_size\":3.5,\"x\":1,\"y\":1}]}".getBytes("UTF-8"));
		}
		PrintService ps = new PrintService(c);
		assertTrue(ps.openPrinter(LABEL_PRINTER));
		// The font size 3.5 is passed through unrounded, as the expected text line shows, and the
		// 10 by 10 template gives a 10.0x10.0 page.
		ps.printLabel(java.util.Collections.<String, Object>singletonMap("order_no", "SD1"), 1, 0);
		assertEquals("page 10.0x10.0\ntext 1.0,1.0 3.5 SD1", page(zpSDK.pages, 0));
	}

	/** The express screen prints after one connect; the standard templates carry the number's barcode. */
	@Test
	public void expressOrderOnBrandTwoFromTheStandardTemplates() throws Exception {
		// The standard templates 1201 and 1202 replace the defaults before settings() reads them.
		orderTemplate = "1201";
		labelTemplate = "1202";
		settings("2", true);
		EmsOrderActivity a = savedExpressOrder();
		menu(a, R.id.mi_print_connect);
		waitToast("连接成功");
		menu(a, R.id.mi_print_order);
		menu(a, R.id.mi_print_label);
		copies("1");
		assertEquals(2, PrinterInstance.pages.size());
		// The barcode positions differ between the order page (39,197) and the label page (23,15),
		// each taken from its own template.
		assertTrue(page(PrinterInstance.pages, 0).contains("barcode 39,197 I EMS0100\n"));
		assertTrue(page(PrinterInstance.pages, 1).contains("barcode 23,15 I EMS0100\n"));

		// a new form: nothing to print; back on it, then staying, keeps the printer connected
		click(a, R.id.tv_order_new_add);
		click(a, R.id.tv_order_new_print);
		assertEquals("运单没有保存或保存后没有成功构建打印数据！", ShadowToast.getTextOfLatestToast());
		// Return on the new form asks before leaving; the negative button keeps the activity open,
		// and the next order prints on the same connection without a second connect.
		click(a, R.id.iv_common_return);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());
		type(a, R.id.cle_delivery_orderno, "EMS0101");
		type(a, R.id.cet_cargo_name, "文件");
		type(a, R.id.cet_cargo_number, "1");
		type(a, R.id.cet_fee_freight, "12");
		click(a, R.id.tv_order_new_save);
		waitToast("订单提交成功！");
		menu(a, R.id.mi_print_order);
		assertEquals(3, PrinterInstance.pages.size());
		// The third page is the new order, showing the connection survived the cancelled exit.
		assertTrue(page(PrinterInstance.pages, 2).contains("barcode 39,197 I EMS0101\n"));
	}
}
