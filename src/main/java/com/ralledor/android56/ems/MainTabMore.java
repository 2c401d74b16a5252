/*
 * Builds a settings screen fragment that shows the current user's name, person and org, and lets
 * the user pick waybill and label print templates, a Bluetooth printer for each, the printer
 * brand, the tenant company, the entry app mode, the scan mode and auto-commit. Most choices are
 * saved in shared preferences. A click either opens a list popup directly, or first fills cached
 * name/value arrays from the server, from paired Bluetooth devices or from the dao, and then posts
 * a COMMIT_SUCCESS message whose arg1 (100 to 104) picks the popup. The handler later reads each
 * COMBO_* message's selectedName and selectedValue, then saves and displays them. Slow work runs
 * on single-thread executors behind a shared progress dialog that the handler dismisses when the
 * result message arrives.
 */
package com.ralledor.android56.ems;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.component.UIToolkit;
import com.ralledor.android56.dao.ScanDao;
import com.ralledor.android56.util.VersionUpdate;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabMore extends Fragment {
	/**
	 * Read and written on the main thread by onCreateView, the click listeners and the handler. It
	 * must be set before any message reaches popupSelectHandler, because every message begins by
	 * calling prefs.edit().
	 */
	private SharedPreferences prefs;
	private TextView tvSetPrinterBrand;
	private TextView tvUserName;
	private TextView tvUserPart;
	private TextView tvDuty;
	private TextView tvSetOrderTemp;
	private LinearLayout llSetOrderTemp;
	private TextView tvSetOrderPrinter;
	private LinearLayout llSetOrderPrinter;
	private TextView tvSetTagTemp;
	private LinearLayout llSetTagTemp;
	private TextView tvSetTagPrinter;
	private LinearLayout llSetTagPrinter;
	private TextView tvSetTagPrintNum;
	private LinearLayout llSetTagPrintNum;
	private TextView tvSwitchApp;
	private LinearLayout llSwitchApp;
	private TextView tvSwitchTenant;
	private LinearLayout llSwitchTenant;
	private LinearLayout llCheckUpdate;
	private TextView tvCheckUpdate;
	private TextView tvLastVersion;
	private ImageView ivScanMode;
	private ImageView ivAutoCommit;
	private LinearLayout llGpsInterval;
	private TextView tvGpsInterval;
	private LinearLayout llGpsInfo;
	private TextView tvGpsInfo;

	/**
	 * Receives popupSelectHandler at construction. It serves the template list, template download,
	 * tenant list and tenant switch calls, some of them from background threads.
	 */
	private ScanDao dao;

	/**
	 * Parallel to bluetoothNames: index i holds the address of the device whose name is at
	 * bluetoothNames[i]. listBluetoothDevice fills both together, and the printer popups use them
	 * as their value and label lists.
	 */
	private String[] bluetoothAddress;
	private String[] bluetoothNames;
	/**
	 * Static, so one adapter reference is shared across instances; each listBluetoothDevice call
	 * reassigns it.
	 */
	private static BluetoothAdapter bluetooth;
	/**
	 * Shared by all background tasks, and each new task overwrites it. The handler's failure
	 * cases, its SWITCH_TENANT_SUCCESS case and the arg1 100 and 101 branches of COMMIT_SUCCESS
	 * dismiss whichever dialog it holds at that moment.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Template labels and ids in matching order: orderTemps[i] pairs with orderTempValues[i], and
	 * tagTemps[i] with tagTempValues[i]. One server query replaces all four, whichever template
	 * row was clicked. They stay cached for the life of this fragment object, so a later click
	 * skips the download while the array it needs is non-empty.
	 */
	private String[] orderTemps;
	private String[] tagTemps;
	private String[] orderTempValues;
	private String[] tagTempValues;
	/**
	 * Tenant company names and ids in matching order. They are filled on the first tenant click
	 * and reused after that.
	 */
	private String[] tenants;
	private String[] tenantValues;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assigned first because the handler and every listener below write through this
		// preferences object.
		this.prefs = MyContext.prefs(getActivity());
		this.dao = new ScanDao(getActivity(), popupSelectHandler);

		View layout = inflater.inflate(R.layout.ems_fragment_more, container,
				false);

		prefs.getString("order_input_temp_name",
				"\u5feb\u9012\u8fd0\u5355\u5f55\u5165\u6a21\u677f");

		// Each stored setting is read with a null default and replaced by the same not-set
		// placeholder text, so a missing preference shows a label instead of an empty view.
		String order_device_name = prefs.getString("order_print_device_name",
				null);
		if (order_device_name == null) {
			order_device_name = "没有设置";
		}
		String order_tpl_name = prefs.getString("order_tpl_name", null);
		if (order_tpl_name == null) {
			order_tpl_name = "没有设置";		
		}

		String label_device_name = prefs.getString("tag_print_device_name",
				null);
		if (label_device_name == null) {
			label_device_name = "没有设置";
		}
		String label_tpl_name = prefs.getString("label_tpl_name", null);
		if (label_tpl_name == null) {
			label_tpl_name = "没有设置";
		}
		String label_tpl_num = prefs.getString("label_tpl_num", null);
		// A stored "0" or an empty string counts the same as missing, so the placeholder is shown
		// rather than a zero count.
		if (label_tpl_num == null || "0".equals(label_tpl_num) || "".equals(label_tpl_num)) {
			label_tpl_num = "没有设置";
		}
		String printer_brand_name = prefs.getString("printer_brand_name", null);
		if (printer_brand_name == null) {
			printer_brand_name = "没有设置";
		}
		
		tvSetPrinterBrand = (TextView) layout.findViewById(R.id.tv_set_printer_brand);
		tvSetPrinterBrand.setText(printer_brand_name);
		// Scan mode defaults to "normal". The value is kept as the ImageView's tag and toggled by
		// its click listener below.
		String barcodeScanCode = prefs.getString("mobile_scan_mode", null);
		if (barcodeScanCode == null) {
			barcodeScanCode = "normal";
		}
		// Auto-commit defaults to false when it was never stored. It is also kept as the
		// ImageView's tag.
		Boolean autoCommit = prefs.getBoolean("auto_commit", false);

		tvUserName = (TextView) layout.findViewById(R.id.tv_user_name);
		tvUserPart = (TextView) layout.findViewById(R.id.tv_user_depart);
		tvDuty = (TextView) layout.findViewById(R.id.tv_user_duty);
		tvSetOrderTemp = (TextView) layout.findViewById(R.id.tv_set_order_temp);
		llSetOrderTemp = (LinearLayout) layout
				.findViewById(R.id.ll_set_order_temp);
		tvSetOrderPrinter = (TextView) layout
				.findViewById(R.id.tv_set_order_printer);
		llSetOrderPrinter = (LinearLayout) layout
				.findViewById(R.id.ll_set_order_printer);
		tvSetTagTemp = (TextView) layout.findViewById(R.id.tv_set_tag_temp);
		llSetTagTemp = (LinearLayout) layout.findViewById(R.id.ll_set_tag_temp);
		tvSetTagPrinter = (TextView) layout
				.findViewById(R.id.tv_set_tag_printer);
		llSetTagPrinter = (LinearLayout) layout
				.findViewById(R.id.ll_set_tag_printer);
		tvSetTagPrintNum = (TextView) layout
				.findViewById(R.id.tv_set_tag_printer_num);
		llSetTagPrintNum = (LinearLayout) layout
				.findViewById(R.id.ll_set_tag_printer_num);
		tvSwitchApp = (TextView) layout.findViewById(R.id.tv_switch_app);
		llSwitchApp = (LinearLayout) layout.findViewById(R.id.ll_switch_app);
		tvSwitchTenant = (TextView) layout.findViewById(R.id.tv_switch_tenant);
		llSwitchTenant = (LinearLayout) layout
				.findViewById(R.id.ll_switch_tenant);
		llCheckUpdate = (LinearLayout) layout
				.findViewById(R.id.ll_check_update);
		tvCheckUpdate = (TextView) layout.findViewById(R.id.tv_check_update);
		tvLastVersion = (TextView) layout.findViewById(R.id.tv_last_version);
		tvLastVersion.setText(MyContext.APP_VERSION);

		ivScanMode = (ImageView) layout.findViewById(R.id.iv_barcode_scan_mode);
		ivAutoCommit = (ImageView) layout.findViewById(R.id.iv_auto_commit);
		llGpsInterval = (LinearLayout) layout
				.findViewById(R.id.ll_gps_interval);
		tvGpsInterval = (TextView) layout.findViewById(R.id.tv_gps_interval);
		llGpsInfo = (LinearLayout) layout.findViewById(R.id.ll_gps_info);
		tvGpsInfo = (TextView) layout.findViewById(R.id.tv_gps_info);

		tvUserName.setText(MyContext.obj().getUsername());
		tvUserPart.setText(MyContext.obj().getPerson().getName());
		// The org line is filled only when an org exists; otherwise tvDuty is left untouched.
		if (MyContext.obj().getOrg() != null) {
			tvDuty.setText(MyContext.obj().getOrg().getName());
		}
		llCheckUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 0 hands VersionUpdate a null handler instead of popupSelectHandler.
				checkUpdate(0);
			}
		});

		tvSetOrderTemp.setText(order_tpl_name);
		llSetOrderTemp.setOnClickListener(onOrderTempClickListener);
		tvSetOrderPrinter.setText(order_device_name);
		llSetOrderPrinter.setOnClickListener(onOrderPrinterClickListener);
		tvSetTagTemp.setText(label_tpl_name);
		llSetTagTemp.setOnClickListener(onTagTempClickListener);
		tvSetTagPrinter.setText(label_device_name);
		llSetTagPrinter.setOnClickListener(onTagPrinterClickListener);
		tvSetPrinterBrand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the brand popup with "1" as the preselected value on every click, whatever
				// printer_brand_num holds. The choice comes back as COMBO_SWITCH_PRINTER.
				UIToolkit.popupListDialog(getActivity(), v, false, 1,
						"切换打印机品牌", MyContext.PRINTER_BRAND_NAME, MyContext.PRINTER_BRAND_NUM, "1",
						popupSelectHandler, MsgTypes.COMBO_SWITCH_PRINTER);
			}
		});
		tvSetTagPrintNum.setText(label_tpl_num);
		llSetTagPrintNum.setOnClickListener(onTagPrintNumClickListener);

		tvSwitchTenant.setText(MyContext.obj().getClient().getName());
		llSwitchTenant.setOnClickListener(onSwitchTenantClick);
		// APP_MODE is 1-based while APP_NAMES is indexed from 0, so mode 2 shows APP_NAMES[1].
		tvSwitchApp.setText(MyContext.APP_NAMES[MyContext.APP_MODE - 1]);
		llSwitchApp.setOnClickListener(onSwitchAppClick);

		// Only the exact value "normal" shows the closed switch; any other stored mode shows it
		// open.
		if(barcodeScanCode.equals("normal")){
			ivScanMode.setImageResource(R.drawable.icon_switch_close);
		} else {
			ivScanMode.setImageResource(R.drawable.icon_switch_open);
		}
		ivScanMode.setTag(barcodeScanCode);
		
		if (autoCommit) {
			ivAutoCommit.setImageResource(R.drawable.icon_switch_open);
		} else {
			ivAutoCommit.setImageResource(R.drawable.icon_switch_close);
		}
		ivAutoCommit.setTag(autoCommit);
		ivScanMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag flips between "normal" and "continue". A tag with any other value is
				// treated like "continue" and goes back to "normal".
				if(v.getTag().toString().equals("normal")) {
					ivScanMode.setImageResource(R.drawable.icon_switch_open);
					v.setTag("continue");
				}else{
					ivScanMode.setImageResource(R.drawable.icon_switch_close);
					v.setTag("normal");
				}
				// commit() writes synchronously, so the new mode is saved before the click
				// returns.
				prefs.edit().putString("mobile_scan_mode", v.getTag().toString()).commit(); 
			}
		});
		
		ivAutoCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag holds the Boolean stored at setup, and parsing its string form gives the
				// current state. For example, a tag of true shows the closed icon, becomes false
				// and saves false.
				Boolean checked = Boolean.parseBoolean(v.getTag().toString());
				if (!checked) {
					ivAutoCommit.setImageResource(R.drawable.icon_switch_open);
				} else {
					ivAutoCommit
							.setImageResource(R.drawable.icon_switch_close);
				}
				// The assignment inside setTag flips checked before it is stored, both as the new
				// tag and as the auto_commit preference.
				v.setTag(checked = !checked);
				prefs.edit().putBoolean("auto_commit", checked).commit();
			}

		});

		llGpsInterval.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		llGpsInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Runs the version check with the handler, so the result arrives as a CHECK_UPDATE message
		// that updates the check-update label.
		checkUpdate(1);
		return layout;
	}

	/**
	 * Created in a field initializer on the main looper, so it already exists when onCreateView
	 * passes it to ScanDao. Messages from background executors land here, so all view and
	 * preference updates happen on the main thread. Each case keys on msg.what, and COMMIT_SUCCESS
	 * also keys on msg.arg1.
	 */
	final Handler popupSelectHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// An editor is opened for every message, even for cases that never write, which is why
			// prefs must be set first.
			SharedPreferences.Editor editor = prefs.edit();
			switch (msg.what) {
			// Each of these messages carries its text in msg.obj. That text is shown as a long
			// toast after any open progress dialog is closed.
			case MsgTypes.NETWORK_ERROR:
			case MsgTypes.SWITCH_TENANT_FAILED:
			case MsgTypes.COMMIT_FAILED:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getActivity(), msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				break;
			case MsgTypes.SWITCH_TENANT_SUCCESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				tvSwitchTenant.setText(MyContext.obj().getClient().getName());
				Toast.makeText(getActivity(), msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				break;
			// 弹出选择列表
			case MsgTypes.COMMIT_SUCCESS:
				// arg1 selects the list: 100 waybill templates, 101 label templates, 102 waybill
				// printer, 103 label printer, 104 tenants. msg.obj is the clicked row, which is
				// passed to popupListDialog as its view.
				if (msg.arg1 == 100) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// The array can be non-null yet empty when the server returned only label
					// templates. A toast then replaces the popup, and the next click downloads
					// again.
					if (orderTemps == null || orderTemps.length == 0) {
						Toast.makeText(getActivity(), "没有找到任何运单打印模板。",
								Toast.LENGTH_LONG).show();
					} else {
						// The stored template id is passed as the popup's current value; it is
						// null when no template has been chosen.
						String order_tpl_id = prefs.getString("order_tpl_id",
								null);
						View v = ((View) msg.obj);
						UIToolkit.popupListDialog(getActivity(), v, false, 1,
								"运单打印模板", orderTemps, orderTempValues,
								order_tpl_id, popupSelectHandler, MsgTypes.COMBO_SELECTED_ORDER_PRINT_TEMP);
					}
				} else if (msg.arg1 == 101) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (tagTemps == null || tagTemps.length == 0) {
						Toast.makeText(getActivity(), "没有找到任何标签打印模板。",
								Toast.LENGTH_LONG).show();
					} else {
						String label_tpl_id = prefs.getString("label_tpl_id",
								null);
						View v = ((View) msg.obj);
						UIToolkit.popupListDialog(getActivity(), v, false, 1,
								"标签打印模板", tagTemps, tagTempValues,
								label_tpl_id, popupSelectHandler, MsgTypes.COMBO_SELECTED_TAG_PRINT_TEMP);
					}
				} else if (msg.arg1 == 102) {
					// 选择运单的蓝牙打印机
					if (bluetoothNames == null || bluetoothNames.length == 0) {
						Toast.makeText(getActivity(), "没有找到任何蓝牙打印机。",
								Toast.LENGTH_LONG).show();
					} else {
						// No progress dialog is dismissed here because the printer list is built
						// synchronously on the click, without one.
						String order_device_address = prefs.getString(
								"order_print_device_address", null);
						View v = ((View) msg.obj);
						UIToolkit.popupListDialog(getActivity(), v, false, 1,
								"运单打印机", bluetoothNames, bluetoothAddress,
								order_device_address, popupSelectHandler, MsgTypes.COMBO_SELECTED_ORDER_PRINTER);
					}
				} else if (msg.arg1 == 103) {
					// 选择标签的蓝牙打印机
					if (bluetoothNames == null || bluetoothNames.length == 0) {
						Toast.makeText(getActivity(), "没有找到任何蓝牙打印机。",
								Toast.LENGTH_LONG).show();
					} else {
						String label_device_address = prefs.getString(
								"tag_print_device_address", null);
						View v = ((View) msg.obj);
						UIToolkit.popupListDialog(getActivity(), v, false, 1,
								"标签打印机", bluetoothNames, bluetoothAddress,
								label_device_address, popupSelectHandler, MsgTypes.COMBO_SELECTED_LABEL_PRINTER);
					}
				} else if (msg.arg1 == 104) {
					if (tenants == null || tenants.length == 0) {
						Toast.makeText(getActivity(), "没有找到任何可供切换的公司。",
								Toast.LENGTH_LONG).show();
					} else {
						// The current client id is preselected. Choosing it again is ignored by
						// the COMBO_SWITCH_TENANT case.
						String currClientId = MyContext.obj().getClient()
								.getId();
						View v = ((View) msg.obj);
						UIToolkit.popupListDialog(getActivity(), v, false, 1,
								"切换公司", tenants, tenantValues, currClientId,
								popupSelectHandler, MsgTypes.COMBO_SWITCH_TENANT);
					}
				}
				break;
			//查询是否升级app版本
			case MsgTypes.CHECK_UPDATE:
				// Only arg1 256 carries the version map. Its "version" entry must parse as an int
				// and is compared with the installed versionCode.
				if(msg.arg1 == 256){
					Map<String,String> m = (Map<String, String>) msg.obj;
					if(m != null){
						int newVersion = Integer.valueOf(m.get("version"));
						// If the package lookup fails, versionCode stays 0, so any positive server
						// version shows the upgrade notice.
						int versionCode = 0;
						try {
							versionCode = getActivity().getPackageManager()
									.getPackageInfo(getActivity().getPackageName(), 0).versionCode;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						// For example, server version 12 against installed 10 sets the upgrade
						// text in red. A server version of 10 or lower restores the normal text
						// and colour.
						if(newVersion > versionCode){
							tvCheckUpdate.setText("有新版本可以升级！");
							tvCheckUpdate.setTextColor(Color.rgb(255, 0, 0));
						}else{
							tvCheckUpdate.setText("检查版本升级");
							tvCheckUpdate.setTextColor(getActivity().getResources().getColor(R.color.standard_editbox_label));
						}
					}
				}
				break;

			// 运单打印机
			case MsgTypes.COMBO_SELECTED_ORDER_PRINTER:
				// Address and name are stored as a pair. The address comes from the value list
				// built by listBluetoothDevice, and the name is shown in the row.
				editor.putString("order_print_device_address",
						bundle.getString("selectedValue"));
				editor.putString("order_print_device_name",
						bundle.getString("selectedName"));
				editor.commit();
				tvSetOrderPrinter.setText(bundle.getString("selectedName"));
				break;
			// 标签打印机
			case MsgTypes.COMBO_SELECTED_LABEL_PRINTER:
				editor.putString("tag_print_device_address",
						bundle.getString("selectedValue"));
				editor.putString("tag_print_device_name",
						bundle.getString("selectedName"));
				editor.commit();
				tvSetTagPrinter.setText(bundle.getString("selectedName"));
				break;
			// 运单打印模板
			case MsgTypes.COMBO_SELECTED_ORDER_PRINT_TEMP:
				// The id and name are saved and shown before downTemp starts, so the row changes
				// even if the download then fails.
				String orderTplId = bundle.getString("selectedValue");
				String orderTplName = bundle.getString("selectedName");
				editor.putString("order_tpl_id", orderTplId);
				editor.putString("order_tpl_name", orderTplName);
				editor.commit();
				tvSetOrderTemp.setText(orderTplName);
				// The downloaded template goes to the fixed file order_tpl.json, replacing any
				// earlier content; label templates use label_tpl.json below.
				downTemp(orderTplId, orderTplName, "order_tpl.json");
				break;
			// 标签打印模板
			case MsgTypes.COMBO_SELECTED_TAG_PRINT_TEMP:
				String tagTplId = bundle.getString("selectedValue");
				String tagTplName = bundle.getString("selectedName");
				editor.putString("label_tpl_id", tagTplId);
				editor.putString("label_tpl_name", tagTplName);
				editor.commit();
				tvSetTagTemp.setText(tagTplName);
				downTemp(tagTplId, tagTplName, "label_tpl.json");
				break;
			case MsgTypes.COMBO_SWITCH_TENANT: // 切换公司
				final String clientId = bundle.getString("selectedValue");
				// Selecting the tenant already in use does nothing. Otherwise the switch runs off
				// the main thread behind a progress dialog, and a later message dismisses it, such
				// as SWITCH_TENANT_SUCCESS, which also refreshes the tenant label.
				if (!clientId.equals(MyContext.obj().getClient().getId())) {
					progressDialog = ProgressDialog.show(getActivity(), "",
							"正在切换客户...", true);
					ExecutorService executorService = Executors
							.newSingleThreadExecutor();
					executorService.submit(new Runnable() {
						@Override
						public void run() {
							dao.switchTenant(clientId);
						}
					});
				}
				break;
			case MsgTypes.COMBO_SWITCH_APP: // 切换应用
				// selectedValue is the mode as text. It updates both MyContext.APP_MODE and the
				// stored APP_MODE, then indexes APP_NAMES one lower for the label and toast.
				int appMode = Integer.valueOf(bundle.getString("selectedValue"));
				MyContext.APP_MODE = appMode;
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putInt("APP_MODE", appMode);
				prefEditor.commit();
				String appName = MyContext.APP_NAMES[appMode - 1];
				tvSwitchApp.setText(appName);
				Toast.makeText(getActivity(), "已切换到【" + appName + "】录单风格！",
						Toast.LENGTH_LONG).show();
				break;
			//设置打印机品牌
			case MsgTypes.COMBO_SWITCH_PRINTER:
				String printer_brand_num = bundle.getString("selectedValue");
				String printer_brand_name = bundle.getString("selectedName");
				// Only "1" and "2" change MyContext.PRINTER_BRAND. Any other value leaves the
				// brand as it was, yet it is still stored and shown.
				if(printer_brand_num.equals("1") || printer_brand_num=="1"){
					MyContext.PRINTER_BRAND = 1;
				}else if(printer_brand_num.equals("2") || printer_brand_num=="2"){
					MyContext.PRINTER_BRAND = 2;
				}
				editor.putString("printer_brand_num", printer_brand_num);	
				editor.putString("printer_brand_name", printer_brand_name);
				editor.commit();
				tvSetPrinterBrand.setText(printer_brand_name);
				break;
			}
		}
	};
	/**
	 * Uses the cached waybill templates when present. Otherwise it downloads the list on a
	 * background thread and then posts arg1 100, so either way the popup opens from the handler on
	 * the main thread.
	 */
	private View.OnClickListener onOrderTempClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (orderTemps == null || orderTemps.length <= 0) {
				final View fv = v;
				progressDialog = ProgressDialog.show(getActivity(), "",
						"正在下载打印模板清单...", true);
				ExecutorService executorService = Executors
						.newSingleThreadExecutor();
				executorService.submit(new Runnable() {
					@Override
					public void run() {

						// Queries with an empty filter and splits results by template_type: "01"
						// goes to the waybill lists, "02" to the label lists, and any other type
						// is dropped. Each kept entry needs name and id.
						List<Map<String, Object>> tpls = dao
								.queryTplsFromServer(new JSONObject());

						ArrayList<String> tempOrderTemp = new ArrayList<String>();
						ArrayList<String> tempOrderTempValue = new ArrayList<String>();
						ArrayList<String> tempTagTemp = new ArrayList<String>();
						ArrayList<String> tempTagTempValue = new ArrayList<String>();

						Message msg = new Message();
						// An empty result becomes COMMIT_FAILED with an explanatory toast. The
						// cached arrays are left untouched, so the next click retries.
						if (!tpls.isEmpty()) {
							for (Map<String, Object> tpl : tpls) {
								if ("01"
										.equals(tpl.get("template_type")))
									// 运单打印模板。
								{
									tempOrderTemp.add(tpl.get("name")
											.toString());
									tempOrderTempValue
											.add(tpl.get("id").toString());
								} else if ("02".equals(tpl.get("template_type"))) // 标签打印模板
								{
									tempTagTemp.add(tpl.get("name")
											.toString());
									tempTagTempValue
											.add(tpl.get("id").toString());
								}
							}
							// Both template groups are replaced even though only waybill templates
							// were asked for, so a later label click can skip the download.
							orderTemps = tempOrderTemp
									.toArray(new String[tempOrderTemp.size()]);
							orderTempValues = tempOrderTempValue
									.toArray(new String[tempOrderTempValue
											.size()]);
							tagTemps = tempTagTemp
									.toArray(new String[tempTagTemp.size()]);
							tagTempValues = tempTagTempValue
									.toArray(new String[tempTagTempValue
											.size()]);
							msg.arg1 = 100;
							msg.what = MsgTypes.COMMIT_SUCCESS;
							// The clicked view travels in msg.obj so the handler can pass it on to
							// the popup.
							msg.obj = fv;
						} else {
							msg.what = MsgTypes.COMMIT_FAILED;
							msg.obj = "获取打印模板失败！可能是网络连接失败或没有设置任何打印模板。";
						}
						popupSelectHandler.sendMessage(msg);
					}
				});
			} else {
				Message msg = new Message();
				msg.arg1 = 100;
				msg.what = MsgTypes.COMMIT_SUCCESS;
				msg.obj = v;
				popupSelectHandler.sendMessage(msg);
			}
		}
	};
	/**
	 * Same download as the waybill listener. It differs only in checking tagTemps and posting arg1
	 * 101.
	 */
	private View.OnClickListener onTagTempClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (tagTemps == null || tagTemps.length <= 0) {
				final View fv = v;
				progressDialog = ProgressDialog.show(getActivity(), "",
						"正在下载打印模板清单...", true);
				ExecutorService executorService = Executors
						.newSingleThreadExecutor();
				executorService.submit(new Runnable() {
					@Override
					public void run() {

						List<Map<String, Object>> tpls = dao
								.queryTplsFromServer(new JSONObject());

						ArrayList<String> tempOrderTemp = new ArrayList<String>();
						ArrayList<String> tempOrderTempValue = new ArrayList<String>();
						ArrayList<String> tempTagTemp = new ArrayList<String>();
						ArrayList<String> tempTagTempValue = new ArrayList<String>();

						Message msg = new Message();
						if (!tpls.isEmpty()) {
							for (Map<String, Object> tpl : tpls) {
								if ("01"
										.equals(tpl.get("template_type")))
									// 运单打印模板。
								{
									tempOrderTemp.add(tpl.get("name")
											.toString());
									tempOrderTempValue
											.add(tpl.get("id").toString());
								} else if ("02".equals(tpl.get("template_type"))) // 标签打印模板
								{
									tempTagTemp.add(tpl.get("name")
											.toString());
									tempTagTempValue
											.add(tpl.get("id").toString());
								}
							}
							orderTemps = tempOrderTemp
									.toArray(new String[tempOrderTemp.size()]);
							orderTempValues = tempOrderTempValue
									.toArray(new String[tempOrderTempValue
											.size()]);
							tagTemps = tempTagTemp
									.toArray(new String[tempTagTemp.size()]);
							tagTempValues = tempTagTempValue
									.toArray(new String[tempTagTempValue
											.size()]);
							msg.arg1 = 101;
							msg.what = MsgTypes.COMMIT_SUCCESS;
							msg.obj = fv;
						} else {
							msg.what = MsgTypes.COMMIT_FAILED;
							msg.obj = "获取打印模板失败！可能是网络连接失败或没有设置任何打印模板。";
						}
						popupSelectHandler.sendMessage(msg);
					}
				});
			} else {
				Message msg = new Message();
				msg.arg1 = 101;
				msg.what = MsgTypes.COMMIT_SUCCESS;
				msg.obj = v;
				popupSelectHandler.sendMessage(msg);
			}
		}
	};
	/**
	 * Lists paired devices only when the cache is empty. If listing fails because there is no
	 * adapter or nothing is paired, a toast has already been shown and nothing is posted. Once
	 * filled, the same device list serves both printer rows.
	 */
	private View.OnClickListener onOrderPrinterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((bluetoothNames == null || bluetoothNames.length <= 0)
					&& !listBluetoothDevice()) {
				return;
			}
			Message msg = new Message();
			msg.arg1 = 102;
			msg.what = MsgTypes.COMMIT_SUCCESS;
			msg.obj = v;
			popupSelectHandler.sendMessage(msg);
		}
	};
	/**
	 * Same as the waybill printer listener, but it posts arg1 103, so the choice is stored under
	 * the label printer keys.
	 */
	private View.OnClickListener onTagPrinterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((bluetoothNames == null || bluetoothNames.length <= 0)
					&& !listBluetoothDevice()) {
				return;
			}
			Message msg = new Message();
			msg.arg1 = 103;
			msg.what = MsgTypes.COMMIT_SUCCESS;
			msg.obj = v;
			popupSelectHandler.sendMessage(msg);
		}
	};
	/**
	 * Opens the app-mode popup directly with the current mode, as text, preselected. No download
	 * is needed because names and modes come from MyContext.
	 */
	private View.OnClickListener onSwitchAppClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UIToolkit.popupListDialog(getActivity(), v, false, 1, "切换应用",
					MyContext.APP_NAMES, MyContext.APP_MODES,
					MyContext.APP_MODE + "", popupSelectHandler, MsgTypes.COMBO_SWITCH_APP);
		}
	};
	private View.OnClickListener onSwitchTenantClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike the template lists, the tenant list is fetched on the calling thread. The
			// popup request or the failure text is then posted to the handler.
			Message msg = new Message();
			if (tenants == null || tenants.length <= 0) {
				JSONArray tenantArr = dao.findTenants(MyContext.obj()
						.getUsername());
				// A null array means the lookup failed. The tenant arrays stay null, so the next
				// click tries again.
				if (tenantArr == null) {
					msg.what = MsgTypes.COMMIT_FAILED;
					msg.obj = "获取公司列表失败！请检查是否登录。";
				} else {
					// The arrays are sized to the JSON array, then filled index by index with each
					// entry's name and id.
					tenants = new String[tenantArr.length()];
					tenantValues = new String[tenantArr.length()];
					try {
						for (int i = 0; i < tenantArr.length(); i++) {
							tenants[i] = tenantArr.getJSONObject(i).getString(
									"name");
							tenantValues[i] = tenantArr.getJSONObject(i)
									.getString("id");
						}
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.arg1 = 104;
						msg.obj = v;
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = e.getMessage();
					}
				}
				popupSelectHandler.sendMessage(msg);
			} else {
				msg.arg1 = 104;
				msg.what = MsgTypes.COMMIT_SUCCESS;
				msg.obj = v;
				popupSelectHandler.sendMessage(msg);
			}
		}
	};
	private View.OnClickListener onTagPrintNumClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * Downloads one template by id on a background thread and saves its JSON text to the
	 * app-private file named tempFileName. Both outcomes are posted as COMMIT_FAILED, a case that
	 * closes the progress dialog and toasts msg.obj. That text is either the success message or
	 * the exception message.
	 */
	private void downTemp(final String tempId, final String tempName,
			final String tempFileName) {
		progressDialog = ProgressDialog.show(getActivity(), "",
				String.format("正在下载打印模板“%s”...", tempName), true);
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					JSONObject json = dao.loadTemplate(tempId);
					saveFile(json.toString(), tempFileName);
					msg.obj = String.format("下载打印模板“%s”成功。", tempName);
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e.getMessage();
				}
				msg.what = MsgTypes.COMMIT_FAILED;
				popupSelectHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Fills bluetoothNames and bluetoothAddress from the adapter's bonded devices, in the set's
	 * iteration order, and returns true. It returns false after a toast when there is no adapter
	 * or nothing is paired.
	 */
	private boolean listBluetoothDevice() {
		// Get the local Bluetooth adapter
		if ((bluetooth = BluetoothAdapter.getDefaultAdapter()) == null) {
			Toast.makeText(getActivity(), "没有找到蓝牙设备。", Toast.LENGTH_LONG)
					.show();
			return false;
		}

		// If BT is not on, request that it be enabled.
		if (!bluetooth.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 2);
		}
		// 获取本地已经与蓝牙设备绑定的集合
		Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
		if (pairedDevices.size() > 0) {
			bluetoothNames = new String[pairedDevices.size()];
			bluetoothAddress = new String[pairedDevices.size()];
			int i = 0;
			for (BluetoothDevice device : pairedDevices) {
				bluetoothNames[i] = device.getName();
				// i advances only after the address is written, which keeps each name and address
				// at the same index.
				bluetoothAddress[i++] = device.getAddress();
			}
		} else {
			Toast.makeText(getActivity(), "没有找到蓝牙设备。", Toast.LENGTH_LONG)
					.show();
			return false;
		}
		return true;
	}

	/**
	 * Writes str, encoded with the platform default charset, to a private app file and replaces
	 * its contents. Exceptions are printed here and not rethrown.
	 */
	public void saveFile(String str, String filename) {
		try {
			FileOutputStream os = getActivity().openFileOutput(filename,
					Context.MODE_PRIVATE);
			os.write(str.getBytes());
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Lifts all StrictMode thread checks on the calling thread, then runs VersionUpdate against
	 * MyContext.VERSION_XMLFILE_URL. Mode 1 passes popupSelectHandler; any other mode passes null.
	 */
	public void checkUpdate(int mode) {
		// 获取版本更新
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		if(mode == 1){
			VersionUpdate updateManager = new VersionUpdate(getActivity(), MyContext.VERSION_XMLFILE_URL, null); 
			updateManager.checkUpdate(popupSelectHandler); 
		}else{
			VersionUpdate updateManager = new VersionUpdate(getActivity(), MyContext.VERSION_XMLFILE_URL, null); 
			updateManager.checkUpdate(null); 
		}
	}
}
