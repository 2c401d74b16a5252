/*
 * Drives the More tab's settings in Robolectric and checks the resulting row text,
 * SharedPreferences keys and MyContext fields. The fragment is hosted in a bare FragmentActivity
 * after a login against the test server. Each test calls open() first, which fills the activity
 * field that text, click and file read from. pick waits until a dialog with the expected title is
 * the latest one before choosing, so async work that opens a list (template fetch, device scan) is
 * awaited. Downloads are checked by comparing the written file with the server's template body,
 * both reparsed through JSONObject.
 */
package com.ralledor.android56.ems;

import static com.ralledor.android56.TestEnv.waitFor;
import static com.ralledor.android56.ems.OrderUi.waitToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.dao.BasicDao;

/** The More tab's settings, hosted in a plain FragmentActivity after a server login. */
@RunWith(RobolectricTestRunner.class)
public class MainTabMoreTest extends TestEnv.Settled {
	/**
	 * Set by open(); text, click and file all read views and files through it, so they fail on a
	 * null activity if open() has not run.
	 */
	FragmentActivity activity;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		// The same preferences the fragment writes, read back here to check what each pick saved.
		prefs = MyContext.prefs(RuntimeEnvironment.getApplication());
	}

	MainTabMore open() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MainTabMore more = new MainTabMore();
		// commitNow attaches the fragment synchronously, so its views exist as soon as open
		// returns.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
		// Runs anything the fragment posted to the main looper while starting, so the first
		// assertions see settled text.
		ShadowLooper.idleMainLooper();
		return more;
	}

	TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Idling after the click lets a dialog or toast posted by the handler appear before the
		// caller looks for it.
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the pick list titled title and picks the entry whose value is value. */
	void pick(final String title, String value) throws Exception {
		// Matching on the title, not just on any dialog, keeps an earlier dialog that is still
		// reported as latest from being picked by mistake.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		OrderUi.pickFromList(value);
	}

	@Test
	public void showsLoginAndPrinterBrandSetsPrefAndContext() throws Exception {
		open();
		assertEquals("zhangsan", text(R.id.tv_user_name).getText().toString());
		assertEquals("张三", text(R.id.tv_user_depart).getText().toString());
		assertEquals("南山分部", text(R.id.tv_user_duty).getText().toString());
		assertEquals("速达物流", text(R.id.tv_switch_tenant).getText().toString());
		assertEquals("没有设置", text(R.id.tv_set_printer_brand).getText().toString());

		// The brand starts unset; picking value 2 must update the static MyContext field, both
		// preference keys (number and display name) and the row text together.
		click(R.id.tv_set_printer_brand);
		pick("切换打印机品牌", "2");
		assertEquals(2, MyContext.PRINTER_BRAND);
		assertEquals("2", prefs.getString("printer_brand_num", null));
		assertEquals("SPRT-斯普瑞特", prefs.getString("printer_brand_name", null));
		assertEquals("SPRT-斯普瑞特", text(R.id.tv_set_printer_brand).getText().toString());
	}

	String serverTemplate(String id) throws Exception {
		// Reparsing the body through JSONObject gives the same serialisation as file() below, so
		// formatting differences between the stored body and the written file do not matter.
		return new JSONObject(TestEnv.server.db.one("SELECT body FROM templates WHERE id = ?", id).getString("body")).toString();
	}

	String file(String name) throws Exception {
		File f = new File(activity.getFilesDir(), name);
		// The download runs off the main thread, so the file is polled until it exists and is
		// non-empty; reading it earlier could parse an empty or partial file.
		waitFor(() -> f.exists() && f.length() > 0);
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).toString();
	}

	@Test
	public void orderAndLabelTemplatesAreDownloadedToFiles() throws Exception {
		open();
		click(R.id.ll_set_order_temp);
		pick("运单打印模板", "1201");
		assertEquals("速达标准托运单", prefs.getString("order_tpl_name", null));
		// The order template pick both stores the template name and writes the template body to
		// order_tpl.json.
		assertEquals(serverTemplate("1201"), file("order_tpl.json"));
		waitToast("下载打印模板“速达标准托运单”成功。");

		// the label list came with the same fetch
		click(R.id.ll_set_tag_temp);
		pick("标签打印模板", "1202");
		assertEquals("1202", prefs.getString("label_tpl_id", null));
		assertEquals("速达标准标签", text(R.id.tv_set_tag_temp).getText().toString());
		assertEquals(serverTemplate("1202"), file("label_tpl.json"));
	}

	@Test
	public void orderAndLabelPrintersComeFromPairedDevices() throws Exception {
		// The permission grant and the enabled adapter are both set before the paired list is
		// read; the shadow adapter then returns exactly the set given below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		// LinkedHashSet keeps the two devices in insertion order, so the pick list shows them in a
		// fixed order.
		Set<BluetoothDevice> paired = new LinkedHashSet<>();
		for (String[] d : new String[][] { { "00:11:22:33:44:01", "XT4131A" }, { "00:11:22:33:44:02", "SPRT-T9" } }) {
			BluetoothDevice dev = ShadowBluetoothDevice.newInstance(d[0]);
			shadowOf(dev).setName(d[1]);
			paired.add(dev);
		}
		shadowOf(bt).setBondedDevices(paired);
		open();

		click(R.id.ll_set_order_printer);
		// Picks by MAC address; the order printer stores the device name under
		// order_print_device_name and shows it on the row.
		pick("运单打印机", "00:11:22:33:44:01");
		assertEquals("XT4131A", prefs.getString("order_print_device_name", null));
		assertEquals("XT4131A", text(R.id.tv_set_order_printer).getText().toString());

		click(R.id.ll_set_tag_printer);
		pick("标签打印机", "00:11:22:33:44:02");
		assertEquals("00:11:22:33:44:02", prefs.getString("tag_print_device_address", null));
		assertEquals("SPRT-T9", prefs.getString("tag_print_device_name", null));
	}

	@Test
	public void noPairedDeviceTellsTheUser() throws Exception {
		// The adapter is enabled but no bonded devices are set: the empty paired list gives a
		// toast, and nothing is saved.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		open();
		click(R.id.ll_set_order_printer);
		assertEquals("没有找到蓝牙设备。", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("order_print_device_address", null));
	}

	@Test
	public void appModeSwitchedToExpress() throws Exception {
		open();
		assertEquals("站点版-专线", text(R.id.tv_switch_app).getText().toString());
		// Starting from the line-haul label, value 1 switches to express; MyContext.APP_MODE, the
		// APP_MODE int preference, the row and a toast all change together.
		click(R.id.ll_switch_app);
		pick("切换应用", "1");
		assertEquals(1, MyContext.APP_MODE);
		assertEquals(1, prefs.getInt("APP_MODE", 0));
		assertEquals("站点版-快递", text(R.id.tv_switch_app).getText().toString());
		assertEquals("已切换到【站点版-快递】录单风格！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void companySwitchedToSecondTenant() throws Exception {
		open();
		click(R.id.ll_switch_tenant);
		pick("切换公司", "1002");
		// Switching tenant is a server round trip, so the success toast is awaited before the row
		// and MyContext are checked.
		waitToast("已成功切换客户!");
		assertEquals("东方快运", text(R.id.tv_switch_tenant).getText().toString());
		assertEquals("1002", MyContext.obj().getClient().getId());
		// the server session now answers for the second tenant
		List<Map<String, Object>> tpls = new BasicDao(activity, null).queryTplsFromServer(new JSONObject());
		// A fresh BasicDao query lists exactly one template, the second tenant's, which shows that
		// the server session changed and not only local state.
		assertEquals(1, tpls.size());
		assertEquals("东方快运托运单", tpls.get(0).get("name"));
	}

	@Test
	public void scanModeAndAutoCommitSwitchesFlipTheirPrefs() throws Exception {
		open();
		// Each icon toggles its preference; the second clicks restore normal and false. The
		// default values in the reads are the opposite of the expected ones, so a missing key
		// fails.
		click(R.id.iv_barcode_scan_mode);
		assertEquals("continue", prefs.getString("mobile_scan_mode", null));
		click(R.id.iv_auto_commit);
		assertTrue(prefs.getBoolean("auto_commit", false));
		click(R.id.iv_barcode_scan_mode);
		click(R.id.iv_auto_commit);
		assertEquals("normal", prefs.getString("mobile_scan_mode", null));
		assertFalse(prefs.getBoolean("auto_commit", true));
	}

	@Test
	public void versionCheckComparesServerVersionWithInstalled() throws Exception {
		// the server offers 126, the app is 125
		MainTabMore more = open();
		// The update check starts on its own when the tab opens, so the label is polled until it
		// shows the newer-version text in red.
		final TextView label = text(R.id.tv_check_update);
		waitFor(() -> "有新版本可以升级！".equals(label.getText().toString()));
		assertEquals(Color.rgb(255, 0, 0), label.getCurrentTextColor());
		click(R.id.ll_check_update);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("有新版本可以升级！"));

		// with 126 installed the same check finds nothing newer
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 126;
		// After the installed versionCode is raised to 126, the check is rerun directly on the
		// same fragment; equal versions reset the label and its colour, and a click then only
		// toasts.
		more.checkUpdate(1);
		waitFor(() -> "检查版本升级".equals(label.getText().toString()));
		assertNotEquals(Color.rgb(255, 0, 0), label.getCurrentTextColor());
		click(R.id.ll_check_update);
		waitToast("已经是最新版本！");
	}
}
