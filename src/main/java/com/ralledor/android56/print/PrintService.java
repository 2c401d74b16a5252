/*
 * Prints delivery-note and label templates to a Bluetooth printer through one of two SDKs, chosen
 * by MyContext.PRINTER_BRAND (1 uses zpSDK, 2 uses PrinterInstance). The constructor loads both
 * JSON templates from app-private files, and openPrinter connects to a device address.
 * fetchPrintData turns an order map into a flat map of display strings keyed by template field
 * codes. The print methods set printType, printLabelNum and printWhichOne and then call printDoc,
 * which draws template lines through printLine and fields through printField; those three fields
 * steer printField, so they must be set before printDoc runs.
 */
package com.ralledor.android56.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.print.sdk.PrinterInstance;
import com.android.print.sdk.bluetooth.BluetoothPort;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zpSDK.zpSDK.zpSDK;

public class PrintService {
	
	/**
	 * Static and replaced by the default adapter on each openPrinter call, so every instance
	 * shares the last adapter read.
	 */
	public static BluetoothAdapter bluetooth;
	/**
	 * One-based copy index set only by printLabel; printField compares it with printLabelNum and
	 * appends it to the order number when more than one copy is requested.
	 */
	private int printWhichOne;// 要打印第几个
	private int printType = 1; // 打印类型：1 - 订单、2-标签、3 - 订单+标签
	/**
	 * Value 1 means values print unchanged; above 1, order_no text and barcodes get a copy suffix,
	 * and those items are skipped when printWhichOne exceeds this count.
	 */
	private int printLabelNum; // 要打印总份数

	/**
	 * Brand 2 connection handle; it is null until openPrinter succeeds with brand 2 and again
	 * after closePrinter, and printDoc, printLine and printField dereference it on the brand 2
	 * path.
	 */
	private PrinterInstance printerInstance;
	// 当前连接状态
	private static boolean isConnected = false;

	// 定义订单模板
	JSONObject order_tpl = null;
	// 定义标签模板
	JSONObject label_tpl = null;
	/**
	 * Used for toasts and for openFileInput in readFile, so it must be valid before the
	 * constructor reads the templates.
	 */
	Context context;
	Handler handler;

	/**
	 * Templates load once here; a template that is missing or fails to parse stays null, and
	 * printDoc then shows a toast instead of printing.
	 */
	public PrintService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// 读模板
		String tplStr = readFile("order_tpl.json");
		// readFile returns null when the file is absent or cannot be read, so parsing is skipped.
		if (tplStr != null) {
			try {
				// 生成订单模板
				order_tpl = new JSONObject(tplStr);
			} catch (Exception e) {
				// A parse failure is only logged, leaving order_tpl null.
				e.printStackTrace();
			}
		}
		tplStr = readFile("label_tpl.json");
		if (tplStr != null) {
			try {
				// 生成标签模板
				label_tpl = new JSONObject(tplStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public PrintService(Context context) {
		this(context, null);
	}

	// 连接打印机
	public boolean openPrinter(String deviceAddress) {
		// An empty address is rejected before any Bluetooth call, with a toast and false.
		if (deviceAddress == null || deviceAddress.isEmpty()) {
			Toast.makeText(context, "没有选择打印机", Toast.LENGTH_LONG).show();
			return false;
		}
		// getDefaultAdapter returns null on devices without Bluetooth support.
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth == null) {
			Toast.makeText(context, "读取蓝牙设备错误", Toast.LENGTH_LONG).show();
			return false;
		}
		
		BluetoothDevice myDevice = bluetooth.getRemoteDevice(deviceAddress);
		
		if (myDevice == null){
			Toast.makeText(context, "读取蓝牙设备错误", Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Brand 1 opens the link inside zpSDK and shows the SDK's ErrorMessage text when it fails.
		if(MyContext.PRINTER_BRAND == 1){
			if (!zpSDK.zp_open(bluetooth,myDevice)) {
				Toast.makeText(context, zpSDK.ErrorMessage, Toast.LENGTH_LONG)
						.show();
				return false;
			}
		}
		if(MyContext.PRINTER_BRAND == 2){
			// The SDK answers through mHandler while btConnnect runs; mHandler keeps the answer
			// in isConnected as it is sent, so brand 2 returns this connection's outcome.
			isConnected = false;
			printerInstance = new BluetoothPort().btConnnect(this.context,
					myDevice.getAddress(), bluetooth, mHandler);
			// 开始请求初始化打印机
			printerInstance.init();
			// False here means no 101 (connected) message was sent while btConnnect and init ran.
			if(!isConnected)
				return false;
		}
		// Brands other than 1 and 2 reach this line without opening any connection and still
		// report success.
		return true;
	}

	
	// 打印送货单
	public void printLmsOrder(Map<String, Object> printData) {
		printType = 1;
		// one copy: the order barcode carries no label copy suffix, whatever the last label run left
		printLabelNum = 1;
		printDoc(printData, order_tpl);
	}

	// 打印标签
	public void printLabel(Map<String, Object> printData, int num, int whichOne) {
		printType = 2;
		// With num 1, printWhichOne has no effect and values print without a suffix.
		printLabelNum = num;
		// printWhichOne is one-based, so whichOne 0 is copy 1. printField appends "-0" plus this
		// number to the order number, e.g. copy 3 gives "-03".
		printWhichOne = whichOne + 1;
		printDoc(printData, label_tpl);
	}

	// 打印送货单+标签
	public void printLmsOrderAndLabel(Map<String, Object> printData) {
		// Type 3 prints both templates over one brand 1 connection: printDoc skips zp_close for
		// type 3, so the close happens here after the label page.
		printType = 3;
		printLabelNum = 1;
		printDoc(printData, order_tpl);
		printDoc(printData, label_tpl);
		
		// Brand 2 stays connected after printing until closePrinter is called.
		if(MyContext.PRINTER_BRAND == 1 && printType == 3)
			zpSDK.zp_close();
	}

	/**
	 * 打印一个文档
	 * 
	 * @param printData
	 *            数据
	 * @param doc
	 *            模板
	 */
	public void printDoc(Map<String, Object> printData, JSONObject doc) {
		// A template whose file was missing or unparsable stays null after construction.
		if (doc == null) {
			Toast.makeText(context, "没有设置打印模板!", Toast.LENGTH_LONG).show();
			return;
		}
		// Offsets default to 0 when the template has no offset_x. offset_y is read only when
		// offset_x exists, and a missing offset_y throws into the catch below, so nothing prints.
		double offset_x = 0, offset_y = 0;
		try {
			if (doc.has("offset_x")) {
				if(MyContext.PRINTER_BRAND == 1){
					offset_x = doc.getDouble("offset_x");
					offset_y = doc.getDouble("offset_y");
				}
				if(MyContext.PRINTER_BRAND == 2){
					// Brand 2 offsets are scaled once here, so printField and printLine add them
					// without scaling again; for example, offset_x 2 becomes 15.8.
					offset_x = doc.getDouble("offset_x") * 7.9;
					offset_y = doc.getDouble("offset_y") * 7.9;
				}
			}
						
			if(MyContext.PRINTER_BRAND == 1){
				double page_width = doc.getDouble("width"), page_height = doc
						.getDouble("height");
				if(!zpSDK.zp_page_create(page_width, page_height)){ //页面的逻辑宽高
					Toast.makeText(context, "创建打印页面失败", Toast.LENGTH_LONG).show();
					return;
				}
			}
			if(MyContext.PRINTER_BRAND == 2){
				// getInt truncates the template value before scaling, so width 80 gives (int)(80 *
				// 7.9) = 632, and 80.6 gives the same result.
				int page_width = (int) (doc.getInt("width") * 7.9), 
					page_height = (int) (doc.getInt("height") * 7.9);
				printerInstance.prn_PageSetup(page_width, page_height);
			}
		} catch (JSONException e) {
			Toast.makeText(context, "没有设置页面的宽带和高度!", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
		
		if(MyContext.PRINTER_BRAND == 1)
		//设置返回坐标取端点，不然就是取中点。
		zpSDK.TextPosWinStyle = false;
		
		int i = 0, len = 0;
		// 打印背景线
		JSONArray lines = doc.optJSONArray("lines");
		// Lines are optional; a template without them prints fields only.
		if (lines != null) {
			len = lines.length();
			for (i = 0; i < len; i++) {
				printLine(lines.optJSONObject(i), offset_x, offset_y);
			}
		}
		// 打印字段
		JSONArray items = null;
		try {
			// Items are required; without them the page is set up but never printed or freed.
			items = doc.getJSONArray("items");
		} catch (JSONException e) {
			Toast.makeText(context, "没有设置可打印的字段!", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
		len = items.length();
		for (i = 0; i < len; i++) {
			// Entries that are not JSON objects come back null and are skipped.
			JSONObject item = items.optJSONObject(i);
			if (item != null) {
				// optString returns an empty string rather than null for a missing code, so such
				// an item still reaches printField, whose getString then throws and the item is
				// skipped.
				String code = item.optString("code");
				if (code != null) {
					// 打印号码部分，数据中的key要改成order_no
					if ("order_no_barcode".equals(code)) {
						code = "order_no";
						try {
							item.put("code", code);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					printField(printData.get(code), item, offset_x, offset_y);
				}
			}
		}

		// Brand 2 sends the whole page in one call after all lines and fields are drawn.
		if(MyContext.PRINTER_BRAND == 2)
				printerInstance.prn_PagePrint(0);
			
		if(MyContext.PRINTER_BRAND == 1){
			zpSDK.zp_page_print(false);
			// The status wait takes 8000 as its argument; a non-zero result shows the SDK error
			// text, but the page is still freed and the connection handling continues.
			zpSDK.zp_printer_status_detect();
			if (zpSDK.zp_printer_status_get(8000) != 0) {
				Toast.makeText(context, zpSDK.ErrorMessage, Toast.LENGTH_LONG)
						.show();
			}
			// The page is freed before the type 3 early return, so the label page in
			// printLmsOrderAndLabel can create a fresh one.
			zpSDK.zp_page_free();
			// printType==3的时候，推迟关闭打印机连接，因为接下来要打印标签
			if (printType != 1 && printType != 2)
				return;
			zpSDK.zp_close();
		}
	}

	/**
	 * 打印一条直线
	 */
	public void printLine(JSONObject line, double offset_x, double offset_y) {
		// Null entries come from optJSONObject on non-object array elements and are ignored.
		if (line == null)
			return;

		try {
			// Width defaults to 1 when the template gives none.
			int line_width = 1;
			if (line.has("line_width"))
				line_width = line.getInt("line_width");
			// Brand 1 takes template coordinates directly, shifted by the unscaled offsets.
			if(MyContext.PRINTER_BRAND == 1){
				double x1 = line.getDouble("x1"), y1 = line.getDouble("y1"), x2 = line
						.getDouble("x2"), y2 = line.getDouble("y2");
				zpSDK.zp_draw_line(x1 + offset_x, y1 + offset_y, x2 + offset_x, y2
									+ offset_y, line_width);
			}
			// Brand 2 scales each coordinate and then adds the already scaled offset; for example,
			// x1 10 with offset 15.8 gives (int)(79 + 15.8) = 94.
			if(MyContext.PRINTER_BRAND == 2){
				int x1 = (int) (line.getInt("x1") * 7.9 + offset_x), y1 = (int) (line.getInt("y1") * 7.9 + offset_y), 
					x2 = (int) (line.getInt("x2") * 7.9 + offset_x), y2 = (int) (line.getInt("y2") * 7.9 + offset_y);
				printerInstance.prn_DrawLine(line_width, x1, y1, x2, y2);
			}
			
		} catch (JSONException e) {
			// A missing coordinate drops only this line, and printDoc continues with the next one.
			e.printStackTrace();
		}

	}

	/**
	 * 打印一个字段
	 */
	public void printField(Object value, JSONObject item, double offset_x,
			double offset_y) {
		if (item == null)
			return;
		String valueStr;
		// A field missing from printData prints as an empty string rather than failing.
		if (value == null) {
			valueStr = "";
		} else {
			valueStr = value.toString();
		}
		try {
			String code = item.getString("code");
			// 字段是以_forLabel结尾的，就用eg做为内容
			if(code != null && code.endsWith("_forLabel")){
				valueStr = item.optString("eg");
				if(valueStr == null)
					valueStr = "";
			}	
			String format = null;
			// Any format key, whatever its value, turns the item into a barcode.
			if (item.has("format")) {
				format = "barcode";
			}

			String font_name;
			// Defaults apply for each setting the item leaves out: size 2.8, no italic, no
			// underline.
			double font_size = 2.8;
			boolean is_bold = false, is_italic = false, is_underline = false;

			// 设置默认字体
			font_name = "宋体";

			// 如果配置了字体名称了
			if (item.has("font_name"))
				font_name = item.getString("font_name");
			// 如果配置了字体大小了
			if (item.has("font_size"))
				font_size = item.getDouble("font_size");
			// 如果配置了字体粗细了
			int weight = 1;
			// The weight becomes 2 whenever is_bold is present, whatever its value; only the brand
			// 2 text calls use weight.
			if (item.has("is_bold"))
				weight = 2;
			// 如果配置了斜体了
			if (item.has("is_italic"))
				is_italic = item.getBoolean("is_italic");
			// 如果配置了下划线了
			if (item.has("is_underline"))
				is_underline = item.getBoolean("is_underline");

			// Brand 1 positions use raw template units plus the offsets from printDoc.
			if(MyContext.PRINTER_BRAND == 1){

				double x = item.getDouble("x");
				double y = item.getDouble("y");
				// 条码
				if ("barcode".equals(format)) {
					// Barcodes print for every printType. With several copies the suffix is "-0"
					// plus the copy number, so order A100 copy 2 gives A100-02, and copy 12 gives
					// A100-012.
					if (printLabelNum == 1) {
						zpSDK.zp_draw_barcode(x + offset_x, y + offset_y,
								valueStr, zpSDK.BARCODE_TYPE.BARCODE_CODE128,
								8, 2, is_bold ? 1 : 0);
					} else if (printWhichOne <= printLabelNum) {
						valueStr = valueStr + "-0" + printWhichOne;
						zpSDK.zp_draw_barcode(x + offset_x, y + offset_y,
								valueStr, zpSDK.BARCODE_TYPE.BARCODE_CODE128,
								8, 2, is_bold ? 1 : 0);
					}
				}
				// 文本
				else {
					// 打印订单
					if (printType == 1 || printType == 3)
						zpSDK.zp_draw_text_ex(x + offset_x, y + offset_y,
								valueStr, font_name, font_size, 0, is_bold,
								is_italic, is_underline);
					// 打印标签
					if (printType == 2 || printType == 3) {
						if (printLabelNum == 1) {
							zpSDK.zp_draw_text_ex(x + offset_x, y + offset_y,
									valueStr, font_name, font_size, 0,
									is_bold, is_italic, is_underline);
						} else if (printWhichOne <= printLabelNum) {
							// Only the order_no text gets the copy suffix; other label texts print
							// as they are on every copy.
							if (code.equals("order_no") || code == "order_no") {
								valueStr = valueStr + "-0" + printWhichOne;
							}
							zpSDK.zp_draw_text_ex(x + offset_x, y + offset_y,
									valueStr, font_name, font_size, 0,
									is_bold, is_italic, is_underline);
						}
					}
				}
			}
			
			// Brand 2 truncates x and y to int before scaling, and also truncates the scaled
			// offsets, so offset 15.8 adds 15.
			if(MyContext.PRINTER_BRAND == 2){
				int x = (int) (item.getInt("x") * 7.9);
				int y = (int) (item.getInt("y") * 7.9);
				int off_x = (int) offset_x;
				int off_y = (int) offset_y;
				// font_size is required on this path: getDouble throws when it is absent, and the
				// whole item is skipped. For example, 3.5 becomes (int)27.65 = 27.
				int font_size_px = (int) (item.getDouble("font_size") * 7.9);
				
				// 条码
				if ("barcode".equals(format)) {
					if (printLabelNum == 1) {
						printerInstance.prn_DrawBarcode(x + off_x, y + off_y, valueStr, 'I', 0, 2, 80);
					} else if (printWhichOne <= printLabelNum) {
						valueStr = valueStr + "-0" + printWhichOne;
						printerInstance.prn_DrawBarcode(x + off_x, y + off_y, valueStr, 'I', 0, 2, 80);
					}
				}
				// 文本
				else {
					// 打印订单
					if (printType == 1 || printType == 3)
						printerInstance.prn_DrawText(x + off_x, y + off_y, valueStr, font_name, 
														font_size_px, 0, weight, 0,0);
					// 打印标签
					if (printType == 2 || printType == 3) {
						if (printLabelNum == 1) {
							printerInstance.prn_DrawText(x + off_x, y + off_y, valueStr, font_name, 
									font_size_px, 0, weight, 0, 0);
						} else if (printWhichOne <= printLabelNum) {
							
							if (code.equals("order_no") || code == "order_no") {
								valueStr = valueStr + "-0" + printWhichOne;
							}
							printerInstance.prn_DrawText(x + off_x, y + off_y, valueStr, font_name, 
									font_size_px, 0, weight, 0, 0);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 从文件中读取数据。
	 * 
	 * @param filename
	 *            文件名
	 */
	public String readFile(String filename) {
		// Returns null when the file is absent or a read fails, and callers treat that as having
		// no template.
		String str = null;
		try {
			// 用openFileInput读取，缺省文件只能本程序读写，其它程序不可用读写。
			FileInputStream file = context.openFileInput(filename);
			// The file is read in 1024-byte chunks until read returns -1, so files of any length
			// are collected whole.
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int count;
			while ((count = file.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			os.close();
			file.close();
			// 转变成字符串
			str = os.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 取得要打印的数据
	 */
	public Map<String, Object> fetchPrintData(Map<String, Object> orderInfo, SQLiteDatabase db) {

		// Starts from a copy of every order key, so template codes not rebuilt below still
		// resolve, and the caller's map is not modified.
		Map<String, Object> printData = new HashMap<String, Object>();
		printData.putAll(orderInfo);
		// 实收款
		if (orderInfo.get("total_amt") != null)
			printData.put("real_total_amt", orderInfo.get("total_amt"));
		// 总 运费 = 运费 - 代收货款手续费
		printData.put("total_amt",Util.getBigDecimal(orderInfo, "total_amt")
				                                   .subtract(Util.getBigDecimal(orderInfo, "agent_fee"))); 
					
		// 已结算运费合计
		if (orderInfo.get("balance_amt") != null)
			printData.put("settle_balance_amt", orderInfo.get("balance_amt"));
		// 已结算退货费合计
		if (orderInfo.get("return_amt") != null)
			printData.put("settle_return_amt", orderInfo.get("return_amt"));
				
		// 到付款 = 到付款 + 代收货款
		printData.put("arrival_total_amt",Util.getBigDecimal(orderInfo, "arrival_amt")
				.add(Util.getBigDecimal(orderInfo, "agent_amt"))); 
		
		// 到付款合计 = 到付款 + 代收货款
		printData.put("total_arrival_amt",Util.getBigDecimal(orderInfo, "arrival_amt")
				.add(Util.getBigDecimal(orderInfo, "agent_amt")));
		
		// 总到付款合计
		printData.put("total_agent_amt",Util.getBigDecimal(orderInfo, "total_amt")
				.add(Util.getBigDecimal(orderInfo, "agent_amt")));
		
		// 运单号
		if (orderInfo.get("order_no") != null)
			printData.put("order_no", orderInfo.get("order_no"));
		// 客户名	
		printData.put("client_name", MyContext.obj().getClient().getName());	
		// 客户网址
		printData.put("client_http", MyContext.obj().getHttpAddr());
		// 起运网点 = 当前网点
		printData.put("origin_station_name", MyContext.obj().getStation().getName());
		// 到货方
		if (orderInfo.get("dest_station_name") != null)
			printData.put("dest_station_name", orderInfo.get("dest_station_name"));
		printData.put("arrow", "=>");
		// qty_txt
		printData.put("qty_txt", "件");
		// 到货方联系人
		if (orderInfo.get("dest_contact_name") != null)
			printData.put("dest_contact_name", orderInfo.get("dest_contact_name"));
		// 包装件数
		if (orderInfo.get("pack_qty") != null) {
			// Numeric fields are turned into strings and passed through TrimTailZero for display.
			printData.put("pack_qty", StringHelper.TrimTailZero(this.getStringNumber(orderInfo.get("pack_qty"))));
		}
			

		// 电话
		Object phone = orderInfo.get("dest_phones");
		if (phone != null && !"".equals(phone.toString())) {
			// 检查一下手机号码的格式
			Pattern pattern = Pattern.compile("^1\\d{10}$");
			// Splits on ASCII or full-width commas. For "13812345678,021-555" the first part
			// matches the 11-digit pattern and becomes dest_mobile, and the second becomes
			// dest_phone. When neither of the first two parts matches, the whole raw string goes
			// to dest_phone.
			String[] p1 = phone.toString().split(",|，");
			if (p1.length > 1) {// 多个号码时，符合手机格式的做为手机，另一个做为固定电话（只考虑前2个号码）
				if (pattern.matcher(p1[0]).matches()) {
					printData.put("dest_mobile", p1[0]);
					printData.put("dest_phone", p1[1]);
				} else if (pattern.matcher(p1[1]).matches()) {
					printData.put("dest_mobile", p1[1]);
					printData.put("dest_phone", p1[0]);
				} else
					printData.put("dest_phone", phone.toString());

			} else {
				// A single number is routed by the same pattern, either to dest_mobile or to
				// dest_phone.
				if (pattern.matcher(phone.toString()).matches()) {
					printData.put("dest_mobile", phone.toString());
				} else
					printData.put("dest_phone", phone.toString());
			}
		}
		// 品名
		if (orderInfo.get("cargo_name") != null)
			printData.put("cargo_name", orderInfo.get("cargo_name"));
		// 包装方式
		if (orderInfo.get("pack_mode_name") != null)
			printData.put("pack_mode_name", orderInfo.get("pack_mode_name"));
		// 结算方式
		if (orderInfo.get("settle_type_name") != null)
			printData.put("settle_type_name", orderInfo.get("settle_type_name"));
		// 服务方式
		if (orderInfo.get("dest_service_name") != null)
			printData.put("dest_service_name", orderInfo.get("dest_service_name"));
		// 运费
		if (orderInfo.get("freight_amt") != null)
			printData.put("freight_amt", StringHelper.TrimTailZero(this.getStringNumber(orderInfo.get("freight_amt"))));
		// 体积
		if (orderInfo.get("volume") != null)
			printData.put("volume", StringHelper.TrimTailZero(this.getStringNumber(orderInfo.get("volume"))));
		// 重量
		if (orderInfo.get("gross_weight") != null)
			printData.put("gross_weight", StringHelper.TrimTailZero(this.getStringNumber(orderInfo.get("gross_weight"))));
		// 其它费
		printData.put("other_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("other_amt"))));
		// 提货费
		printData.put("pickup_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("pickup_amt"))));
		// 保价/保险物品价值
		printData.put("insurance_value",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("insurance_value"))));
		// 保费
		printData.put("insurance_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("insurance_amt"))));
		// 运费合计
		printData.put("total_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("total_amt"))));
		// 送货费
		printData.put("delivery_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("delivery_amt"))));
		// 运费率
		printData.put("freight_rate",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("freight_rate"))));
		// 实收款
		printData.put("real_total_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("real_total_amt"))));
		// 已结算运费合计
		printData.put("settle_balance_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("settle_balance_amt"))));
		// 已结算退货费合计
		printData.put("settle_return_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("settle_return_amt"))));
				
		// 到付款<=到货方收款
		printData.put("arrival_total_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("arrival_total_amt"))));
		
		//到付款合计  > 包括代收货款
		printData.put("total_arrival_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("total_arrival_amt"))));
		//到总付款合计
		printData.put("total_agent_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("total_agent_amt"))));
		
		//代收货款手续费
		printData.put("agent_fee",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("agent_fee"))));
		// 预付款
		printData.put("prepaid_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("prepaid_amt"))));
		
		// 到付款
		printData.put("arrival_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("arrival_amt"))));
		// 退货费
		printData.put("return_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("return_amt"))));
			
		// 运费合计
		printData.put("balance_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("balance_amt"))));
		
		// 代收货款
		printData.put("agent_amt",
				StringHelper.TrimTailZero(this.getStringNumber(printData.get("agent_amt"))));
		// 寄件人联系人
		if (orderInfo.get("origin_contact_name") != null)
			printData.put("origin_contact_name", orderInfo.get("origin_contact_name"));
		// 寄件人电话
		if (orderInfo.get("origin_phones") != null)
			printData.put("origin_phones", orderInfo.get("origin_phones"));
		// < 网点电话
		printData.put("of_phones", MyContext.obj().getOrgPhones());
		// < 客户电话
		printData.put("client_phones", MyContext.obj().getClientPhones());
		// 起运地
		String origin_loc_name = "";
		// The address joins province, city and district, then appends the location name unless it
		// equals that combined text. For example, province A, city B, district C and location D
		// give ABCD.
		if (orderInfo.get("origin_province_name") != null) {
			origin_loc_name = orderInfo.get("origin_province_name").toString()
					+ orderInfo.get("origin_city_name")
					+ orderInfo.get("origin_district_name");
		}
		if (orderInfo.get("origin_location_name") != null) {
			if ("".equals(origin_loc_name)
					|| !origin_loc_name.equals(orderInfo.get("origin_location_name")
							.toString()))
				origin_loc_name += orderInfo.get("origin_location_name");
		}
		printData.put("origin_location_name",origin_loc_name);
		// 备注
		if (orderInfo.get("description") != null)
			printData.put("description", orderInfo.get("description"));
		// 保价金额
		if (orderInfo.get("insurance_value") != null) {
			String surePrice = orderInfo.get("insurance_value").toString();
			// Empty, "0" or "0.0" print the declined-insurance sentence; any other value is
			// printed followed by the currency word.
			if (Util.isEmpty(surePrice) || "0".equals(surePrice)
					|| "0.0".equals(surePrice)) {
					printData.put("cargo_value", "否  本次运输承运责任按运费4倍赔偿");
			} else {
				printData.put("cargo_value", String.format("%s 元", surePrice));
			}
		}
		// 目的地
		String dest_location_name = "";
		if (orderInfo.get("dest_province_name") != null) {
			dest_location_name = orderInfo.get("dest_province_name")
					.toString()
					+ orderInfo.get("dest_city_name")
					+ orderInfo.get("dest_district_name");
		}
		if (orderInfo.get("dest_location_name") != null) {
			if ("".equals(dest_location_name)
					|| !dest_location_name.equals(orderInfo
							.get("dest_location_name").toString()))
				dest_location_name += orderInfo.get(
						"dest_location_name").toString();
		}
		printData.put("dest_location_name", dest_location_name);
		// 运单号
		if (orderInfo.get("order_no_barcode") != null)
			printData.put("order_no_barcode", orderInfo.get("order_no_barcode"));
		// 日期
		if (orderInfo.get("order_date") != null) {
			// Only the date part survives, in yyyy-MM-dd form.
			printData.put("order_date", Util.formatDate(
								orderInfo.get("order_date").toString(),"yyyy-MM-dd"));
		}
			
		// 制单人
		printData.put("created_by_name", MyContext.obj().getPerson().getName());
		// 客户单号
		if (orderInfo.get("cust_doc_no") != null)
			printData.put("cust_doc_no", orderInfo.get("cust_doc_no"));

		// 总运费大写
		printData.put("total_amt_cn", buildChinaNumber(Util.getBigDecimal(printData, "total_amt").intValue()));
		// 代收货款大写
		printData.put("agent_amt_cn", buildChinaNumber(Util.getBigDecimal(printData, "agent_amt").intValue()));

		// 特殊打印格式, 起运网点详细地址
		if (printData.get("origin_location_name") != null) {
			// Splits the address into template slots of 15 characters (the third slot takes the
			// rest) and of 8 characters. A 20-character address fills _01 (0-15), _02 (15-20),
			// _08_01 (0-8), _08_02 (8-16) and _08_03 (16-20).
			String tmp = Util.getString(printData, "origin_location_name");
			int len = tmp.length();
			// 起运网点有长度限制,打印15左右
			printData.put("origin_location_name_01", tmp.substring(0, len >= 15 ? 15 : len));
			if (tmp.length() > 15) {
				printData.put("origin_location_name_02", tmp.substring(15, len >= 30 ? 30 : len));
			}
			if (tmp.length() > 30) {
				printData.put("origin_location_name_03", tmp.substring(30));
			}
			// 每行8
			printData.put("origin_location_name_08_01", tmp.substring(0, len >= 8 ? 8 : len));
			if (tmp.length() > 8) {
				printData.put("origin_location_name_08_02", tmp.substring(8, len >= 16 ? 16 : len));
			}
			if (tmp.length() > 16) {
				printData.put("origin_location_name_08_03", tmp.substring(16));
			}
		}

		// 特殊打印格式, 送达网点详细地址
		if (printData.get("dest_location_name") != null) {
			String tmp = Util.getString(printData, "dest_location_name");
			int len = tmp.length();
			// 送达网点有长度限制,打印15左右
			printData.put("dest_location_name_01", tmp.substring(0, len >= 15 ? 15 : len));
			if (tmp.length() > 15) {
				printData.put("dest_location_name_02", tmp.substring(15, len >= 30 ? 30 : len));
			}
			if (tmp.length() > 30) {
				printData.put("dest_location_name_03", tmp.substring(30));
			}
			// 每行8
			printData.put("dest_location_name_08_01", tmp.substring(0, len >= 8 ? 8 : len));
			if (tmp.length() > 8) {
				printData.put("dest_location_name_08_02", tmp.substring(8, len >= 16 ? 16 : len));
			}
			if (tmp.length() > 16) {
				printData.put("dest_location_name_08_03", tmp.substring(16));
			}
		}

		// 特殊打印格式, 货物备注
		if (printData.get("description") != null) {
			// Same scheme for the remark, with slots of 20 and of 10 characters; the last slot of
			// each set takes the remaining text.
			String tmp = Util.getString(printData, "description");
			int len = tmp.length();
			// 备注有长度限制,打印20左右
			printData.put("description_01", tmp.substring(0, len >= 20 ? 20 : len));
			if (tmp.length() > 20) {
				printData.put("description_02", tmp.substring(20, len >= 40 ? 40 : len));
			}
			if (tmp.length() > 40) {
				printData.put("description_03", tmp.substring(40, len >= 60 ? 60 : len));
			}
			if (tmp.length() > 60) {
				printData.put("description_04", tmp.substring(60, len >= 80 ? 80 : len));
			}
			if (tmp.length() > 80) {
				printData.put("description_05", tmp.substring(80));
			}
			// 每行10
			printData.put("description_10_01", tmp.substring(0, len >= 10 ? 10 : len));
			if (tmp.length() > 10) {
				printData.put("description_10_02", tmp.substring(10, len >= 20 ? 20 : len));
			}
			if (tmp.length() > 20) {
				printData.put("description_10_03", tmp.substring(20, len >= 30 ? 30 : len));
			}
			if (tmp.length() > 30) {
				printData.put("description_10_04", tmp.substring(30, len >= 40 ? 40 : len));
			}
			if (tmp.length() > 40) {
				printData.put("description_10_05", tmp.substring(40));
			}
		}

		// Station addresses are looked up only in APP_MODE 2 with a database. LIKE is used without
		// added wildcards, so it matches the whole name (case-insensitive for ASCII), and the last
		// matching row with a non-null address wins.
		if (MyContext.APP_MODE == 2 && db != null) {
			String sendBranch = MyContext.obj().getStation().getName();
			
				Cursor cursor = db.query("m56_station",
						new String[] { "detail_address" },
						"name like ?", new String[] { sendBranch}, null, null,
						null);
				while (cursor.moveToNext()) {
					String start_address = cursor.getString(cursor
							.getColumnIndex("detail_address"));
					if (start_address != null) {

						Log.i("cursor里面的值是：", "起始网点详细地址：" + start_address);
						printData.put("os_location_name", start_address);

					}
				}
			// When the order has no destination station, the ds_location_name query is skipped.
			Object destStation = orderInfo.get("dest_station_name");
			String endBranch = destStation == null ? null : destStation.toString();
			if (endBranch != null) {
				Cursor cur2 = db.query("m56_station",
						new String[] { "detail_address" },
						"name like ?", new String[] { endBranch}, null, null, null);
				while (cur2.moveToNext()) {
					String end_address = cur2.getString(cur2
							.getColumnIndex("detail_address"));
					if (end_address != null) {
						Log.i("cursor里面的值是：", "终点网点详细地址：" + end_address);
						printData.put("ds_location_name", end_address);

					}
				}
			}
		}

		return printData;

	}

	/**
	 * Null maps to "0" so TrimTailZero always receives a number string.
	 */
	private String getStringNumber(Object obj) {
		if (obj == null)
			return "0";
		return obj.toString();
	}

	/**
	 * 构造中文大写数字
	 */
	public String buildChinaNumber(int d) {
		String[] digits = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
		String[] units = { "元", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿" };
		String s = String.valueOf(d);
		StringBuffer sb = new StringBuffer();
		// Maps each decimal digit to its capital form in order, so 105 gives 壹零伍.
		for (int i = 0; i < s.length(); i++) {
			String index = String.valueOf(s.charAt(i));
			sb = sb.append(digits[Integer.parseInt(index)]);
		}
		// Inserts units from the right end, going left. Tracing 105: 壹零伍元, then 壹零拾伍元, then
		// 壹佰零拾伍元.
		for (int i = 0, j = sb.length(); j > 0; i++, j--) {
			sb = sb.insert(j, units[i]);// 在字符串的指定位置插入字符串
		}
		String result = sb.toString();
		// 将钱数中的"零"及其后的单位去掉
		while (result != null && result.indexOf("零") > -1) {
			if (result.indexOf("零") == result.length()) {
				result = result.substring(0, result.length() - 2);
				continue;
			}
			// Each 零 is removed together with the unit after it, so 壹佰零拾伍元 becomes 壹佰伍元; 0 is
			// reduced to an empty string and then restored to 零 below.
			int index = result.indexOf("零");
			String str1 = result.substring(0, index);
			String str2 = "";
			if (index < result.length() - 1)
				str2 = result.substring(index + 2);
			result = str1 + str2;
		}
		if (result == null || "".equals(result)) {
			result = "零";
		}
		return result;
	}

	/**
	 * Only the brand 2 handle is released here; brand 1 connections are closed inside printDoc or
	 * printLmsOrderAndLabel. After this, openPrinter is needed again before brand 2 prints.
	 */
	public void closePrinter() {
		if (printerInstance != null) {
			printerInstance.closeConnection();
			printerInstance = null;
		}
	}
	
	// 蓝牙连接状态回调：101 - 连接成功、102 - 连接失败、103 - 连接关闭
	private Handler mHandler = new Handler() {
		// Records connect success or failure on the sending thread at send time. handleMessage
		// runs later on this Handler's looper, too late for openPrinter, which checks isConnected
		// right after init.
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			if (msg.what == 101 || msg.what == 102)
				isConnected = msg.what == 101;
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper of the thread that built this service; it shows the status
			// toasts, and 103 marks the link as closed.
			switch (msg.what) {
			case 101:
				isConnected = true;
				Toast.makeText(context, "连接成功", Toast.LENGTH_SHORT).show();
				break;
			case 102:
				isConnected = false;
				Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
				break;
			case 103:
				isConnected = false;
				Toast.makeText(context, "连接关闭", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
}
