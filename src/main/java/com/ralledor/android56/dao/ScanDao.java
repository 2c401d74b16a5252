/*
 * Saves courier scan events, delivery receipts and problem items as rows in the local SQLite
 * tables m56_scan, m56_receipt and m56_exception, uploads the pending rows to the server, and
 * queries records the server already holds. Each save method stamps its row with the operator,
 * station, device, client and org taken from MyContext, and marks it pending with status "00".
 * Each commit method reads the current client's "00" rows and posts them as JSON. It then uses the
 * ids the server returns to delete those rows, or for trip scans to re-mark them, so they are not
 * sent again. Every method that touches the database opens a handle and closes it in a finally
 * block. The trip commit and the performance query report their outcome to the handler.
 */
package com.ralledor.android56.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.util.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members inherited from BasicDao: handler, device_no, sim_no, checkForHttpRequest and
 * httpInvoke, plus the writable and readable database getters.
 */
public class ScanDao extends BasicDao {
	public static final String TAG = "ScanDao";
	
	/**
	 * The handler may be null; every method that posts a Message checks for null first, so a null
	 * handler just suppresses notifications.
	 */
	public ScanDao(Context context, Handler handler){
		super(context, handler);
	}
	
	/**
	 * Shared column list for commitScans, commitTripScans and both listScans overloads, which
	 * append their own WHERE clause. client_id and org_id are written by the save methods but are
	 * not selected here. listScans reads columns with getColumnIndex, which returns -1 for a name
	 * missing from this list, so a new column must be added here before it can be read.
	 */
	protected static String selectSql=
			"select id, scan_time, scan_type, scan_type_name, order_no, order_id, bag_no,  barcodes, barcodes_qty, in_out, gross_weight, description, " 
			+ " departure_station_id, departure_station_name, arrival_station_id, arrival_station_name, " 
			+ " station_id, station_name, transfer_mode, transfer_mode_name, vehicle_id, vehicle_name, "
			+ "driver_id, driver_name, "
			+ " carrier_id, carrier_name, carrier_station_id, carrier_station_name, carrier_order_no, carrier_contact, carrier_phone, "
			+ " trip_id, trip_no, schedule_no, scan_man_id, scan_man_name, obj_type, device_no, sim_no, username, posted, status, status_name "
			+ " from m56_scan";
	
	/**
	 * Records a pickup scan: type "05", in_out 1, and the measured weight. The current station
	 * fills station, departure and arrival alike. totalWeight must be non-null because doubleValue
	 * is called on it. The method returns the new row id from insertOrThrow, and an insert failure
	 * propagates as an SQLException.
	 */
	public long savePickupScan(String order_no, String order_id, BigDecimal totalWeight, long scanTime,
			String driverId, String driverName){
		
		// The logged-in person becomes scan_man. MyContext must already hold a person, station,
		// client and org, or the getters below throw a NullPointerException.
		AtomicEntity scan_man = MyContext.obj().getPerson();
		ContentValues values =  new ContentValues();
		values.put("order_no", order_no);
		// order_id is only put when given, so a null leaves the column at its table default
		// instead of writing an explicit NULL.
		if(order_id != null){
			values.put("order_id",order_id);
		}
		// in_out is 1 for pickup, receive, arrival, stay and type "38" bag scans, and -1 for
		// transfer, issue, delivery and type "36" bag scans.
		values.put("in_out", 1);
		// Converting BigDecimal to double keeps roughly 15–16 significant digits, which is enough
		// for weights.
		values.put("gross_weight", totalWeight.doubleValue());
		values.put("driver_id", driverId);
		values.put("driver_name", driverName);
		values.put("scan_time", scanTime);
		values.put("scan_man_id", scan_man.getId());
		values.put("scan_man_name", scan_man.getName());
		values.put("username", MyContext.obj().getUsername());
		// The code and its display name are stored side by side, so list screens can show
		// scan_type_name without a lookup.
		values.put("scan_type", "05");
		values.put("scan_type_name", "上门揽件");
		values.put("obj_type", "01");
		// Status "00" (新建) is the pending marker; the commit queries select only rows with status
		// '00'.
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		
		// The station is read once and reused for all six station columns, so they always agree
		// within one row.
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		values.put("departure_station_id", station.getId());
		values.put("departure_station_name", station.getName());
		values.put("arrival_station_id", station.getId());
		values.put("arrival_station_name", station.getName());
		// device_no and sim_no are inherited fields, copied into every row so the server can tell
		// which handset produced it.
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		// Every local query filters on client_id, so rows saved under one client do not appear
		// after a different client is set in MyContext.
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		
		// insertOrThrow returns the SQLite rowid of the new row. The finally block closes the
		// handle whether the insert succeeds or throws.
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_scan", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * Records a station receive scan: type "10", in_out 1. It writes a fixed gross weight of 0.5
	 * instead of a measured one, and does not set order_id.
	 */
	public long saveReceiveScan(String order_no, long scanTime, String driverId, String driverName){
		AtomicEntity scan_man = MyContext.obj().getPerson();
		
		ContentValues values =  new ContentValues();
		values.put("order_no", order_no);
		values.put("in_out", 1);
		// Fixed 0.5 weight; receive, transfer, issue, delivery, bag and stay scans all write this
		// constant.
		values.put("gross_weight", 0.5);
		values.put("driver_id", driverId);
		values.put("driver_name", driverName);
		values.put("scan_time", scanTime);
		values.put("scan_man_id", scan_man.getId());
		values.put("scan_man_name", scan_man.getName());
		values.put("username", MyContext.obj().getUsername());
		values.put("scan_type", "10");
		values.put("scan_type_name", "站点收件");
		values.put("obj_type", "01");
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		values.put("departure_station_id", station.getId());
		values.put("departure_station_name", station.getName());
		values.put("arrival_station_id", station.getId());
		values.put("arrival_station_name", station.getName());
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_scan", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * 外发中转扫描
	 * @param order_no    运单号
	 * @param carrier_id    承运商id
	 * @param carrier_name  承运商名称
	 * @param carrier_station_id 承运商目的地站点
	 * @param carrier_station_name 承运商目的地站点名称
	 * @param carrier_order_no   承运商运单号
	 * @param carrier_contact 承运商联系人
	 * @param carrier_phone  承运商联系电话
	 * @param scanTime 扫描时间
	 */
	public long saveTransferScan(String order_no, String carrier_id, String carrier_name, 
			String carrier_station_id, String carrier_station_name, String carrier_order_no,
			String carrier_contact, String carrier_phone, long scanTime){
		
		// Records a transfer to an outside carrier: type "25", in_out -1. Departure is the current
		// station. The carrier fields are stored exactly as passed, and ContentValues accepts
		// nulls for them.
		AtomicEntity scan_man = MyContext.obj().getPerson();
		
		ContentValues values =  new ContentValues();
		values.put("order_no", order_no);
		// The carrier's own station and order number are kept separately from the arrival station
		// columns, which get a null fallback below.
		values.put("carrier_id", carrier_id);
		values.put("carrier_name", carrier_name);
		values.put("carrier_station_id", carrier_station_id);
		values.put("carrier_station_name", carrier_station_name);
		values.put("carrier_order_no", carrier_order_no);
		values.put("carrier_contact", carrier_contact);
		values.put("carrier_phone", carrier_phone);
		values.put("gross_weight",  0.5);
		
		values.put("scan_time", scanTime);
		values.put("scan_man_id", scan_man.getId());
		values.put("scan_man_name", scan_man.getName());
		values.put("username", MyContext.obj().getUsername());
		values.put("scan_type", "25");
		values.put("scan_type_name", "中转扫描");
		values.put("obj_type", "01");
		
		// -1 marks the parcel as leaving this station's custody, like issue and delivery scans.
		values.put("in_out", -1);
		
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		values.put("departure_station_id", station.getId());
		values.put("departure_station_name", station.getName());
		// Arrival is the carrier's destination station rather than the current one ("0"/"待定"
		// while none is chosen). Vehicle and driver get placeholders because the carrier takes over.
		values.put("arrival_station_id", carrier_station_id==null?"0":carrier_station_id);
		values.put("arrival_station_name", carrier_station_name==null?"待定":carrier_station_name);
		values.put("vehicle_id", "0");
		values.put("vehicle_name", "待定");
		values.put("driver_id", "0");
		values.put("driver_name", "待定");
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_scan", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * Convenience overload that passes null trip_id and trip_no. Rows saved this way have trip_id
	 * NULL, so commitScans uploads them, not commitTripScans.
	 */
	public long saveIssueScan(String order_no, String bag_no, String transfer_mode, 
			String transfer_mode_name, long scanTime, String scan_type,
			String station_id, String station_name, 
			String vehicle_id, String vehicle_name,
			String driver_id, String driver_name,
			String schedule_no){
		return saveIssueScan(order_no, bag_no, transfer_mode, transfer_mode_name, scanTime, scan_type, 
				station_id, station_name, vehicle_id, vehicle_name, driver_id, driver_name,
				schedule_no, null, null);
	}
	
	/**
	 * 发件扫描，发单扫描
	 * @param order_no
	 * @param bag_no
	 * @param transfer_mode
	 * @param transfer_mode_name
	 * @param scanTime
	 * @param scan_type
	 * @param station_id
	 * @param station_name
	 * @param vehicle_id
	 * @param vehicle_name
	 * @param driver_id
	 * @param driver_name
	 * @param schedule_no
	 * @param trip_id
	 * @param trip_no
	 */
	public long saveIssueScan(String order_no, String bag_no, String transfer_mode, String transfer_mode_name, long scanTime, String scan_type,
			String station_id, String station_name, String vehicle_id, String vehicle_name,
			String driver_id, String driver_name, String schedule_no, String trip_id, String trip_no){
		
		// Issue scan: departure is the current station, arrival is the station_id/station_name
		// passed in, and in_out is -1.
		AtomicEntity scan_man = MyContext.obj().getPerson();
		
		ContentValues values =  new ContentValues();
		values.put("order_no", order_no);
		values.put("bag_no", bag_no);
		values.put("transfer_mode", transfer_mode);
		values.put("transfer_mode_name", transfer_mode_name);
		values.put("gross_weight",  0.5);
		
		values.put("scan_time", scanTime );
		values.put("scan_man_id", scan_man.getId());
		values.put("scan_man_name", scan_man.getName());
		values.put("username", MyContext.obj().getUsername());
		
		values.put("scan_type", scan_type );
		// Only "16" yields 发单扫描; any other code, including null, yields 发件扫描. For example, "16"
		// gives 发单扫描 and "15" gives 发件扫描.
		values.put("scan_type_name", "16".equals(scan_type)?"发单扫描":"发件扫描");
		
		values.put("obj_type", "01");
		values.put("in_out", -1);
		
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		values.put("departure_station_id", station.getId());
		values.put("departure_station_name", station.getName());
		// The arrival station is stored as passed, with no null fallback, unlike the vehicle and
		// driver columns below.
		values.put("arrival_station_id", station_id);
		values.put("arrival_station_name", station_name);
		// A null vehicle or driver id becomes "0" and a null vehicle name becomes "待定". A null
		// driver name becomes "0".
		values.put("vehicle_id", vehicle_id==null?"0":vehicle_id);
		values.put("vehicle_name", vehicle_name==null?"待定":vehicle_name);
		values.put("driver_id", driver_id==null?"0":driver_id);
		values.put("driver_name", driver_name==null?"0":driver_name);
		values.put("schedule_no", schedule_no);
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		// A non-null trip_id routes the row to commitTripScans, because commitScans filters on
		// trip_id IS NULL.
		values.put("trip_id", trip_id);
		values.put("trip_no", trip_no);
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_scan", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * 到件扫描，收单扫描
	 * @param order_no
	 * @param totalWeight
	 * @param transfer_mode
	 * @param transfer_mode_name
	 * @param scanTime
	 * @param scan_type
	 * @param station_id
	 * @param station_name
	 * @param vehicle_id
	 * @param vehicle_name
	 * @param driver_id
	 * @param driver_name
	 * @param schedule_no
	 */
	public long saveArrivalScan(String order_no, BigDecimal totalWeight, String transfer_mode, String transfer_mode_name, long scanTime, String scan_type,
			String station_id, String station_name, String vehicle_id, String vehicle_name,
			String driver_id, String driver_name, String schedule_no){
		// Arrival scan, the mirror image of an issue scan. Departure is the station passed in,
		// arrival is the current station, and in_out is 1. Rows are saved with trip_id NULL, so
		// commitScans uploads them.
		AtomicEntity scan_man = MyContext.obj().getPerson();
		
		ContentValues values =  new ContentValues();
		values.put("order_no", order_no);
		// Unlike the other scans, the arrival scan uses the caller's weight, so totalWeight must
		// be non-null.
		values.put("gross_weight", totalWeight.doubleValue());
		values.put("transfer_mode", transfer_mode);
		values.put("transfer_mode_name", transfer_mode_name);
		
		values.put("scan_time", scanTime );
		values.put("scan_man_id", scan_man.getId());
		values.put("scan_man_name", scan_man.getName());
		values.put("username", MyContext.obj().getUsername());
		
		values.put("scan_type", scan_type );
		
		// "20" yields 收单扫描; every other code yields 到件扫描.
		values.put("scan_type_name", "20".equals(scan_type)?"收单扫描":"到件扫描");
		
		values.put("obj_type", "01");
		values.put("in_out", 1);
		
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
	
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		// Departure and arrival are the reverse of saveIssueScan's assignment.
		values.put("departure_station_id", station_id);
		values.put("departure_station_name", station_name);
		values.put("arrival_station_id", station.getId());
		values.put("arrival_station_name", station.getName());
		
		values.put("vehicle_id", vehicle_id==null?"0":vehicle_id);
		values.put("vehicle_name", vehicle_name==null?"待定":vehicle_name);
		values.put("driver_id", driver_id==null?"0":driver_id);
		values.put("driver_name", driver_name==null?"0":driver_name);
		values.put("schedule_no", schedule_no);
		
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_scan", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * 派件扫描
	 * @param order_no
	 * @param scanTime
	 * @param driverId
	 * @param driverName
	 */
	public long saveDeliveryScan(String order_no, long scanTime, String driverId, String driverName){
		
		// Delivery scan: type "26", in_out -1. The caller supplies the driver; all three station
		// columns are the current station.
		AtomicEntity scan_man = MyContext.obj().getPerson();
		
		ContentValues values =  new ContentValues();
		values.put("order_no", order_no);
		values.put("in_out", -1);
		values.put("gross_weight",  0.5);
		values.put("driver_id", driverId);
		values.put("driver_name", driverName);
		
		values.put("scan_time", scanTime );
		values.put("scan_man_id", scan_man.getId());
		values.put("scan_man_name", scan_man.getName());
		values.put("username", MyContext.obj().getUsername());
		
		values.put("scan_type", "26");
		values.put("scan_type_name", "派件扫描");
		values.put("obj_type", "01");
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		values.put("departure_station_id", station.getId());
		values.put("departure_station_name", station.getName());
		values.put("arrival_station_id", station.getId());
		values.put("arrival_station_name", station.getName());
		
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_scan", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * Bag scan. The caller supplies both scan_type and its display name, and both bag_no and
	 * order_no are stored so the row links a parcel to a bag.
	 */
	public long saveBagScan(String bag_no, String order_no, long scanTime, String scan_type, String scan_type_name){
		
		AtomicEntity scan_man = MyContext.obj().getPerson();
		
		ContentValues values =  new ContentValues();
		// Only "36" (in_out -1) and "38" (in_out 1) set in_out. Any other type leaves the column
		// unset, so it takes the table default.
		if ("36".equals(scan_type)){
			values.put("in_out", -1);
		}else if ("38".equals(scan_type)){
			values.put("in_out", 1);
		}
		
		values.put("bag_no", bag_no);
		values.put("order_no", order_no);
		values.put("gross_weight",  0.5);
		
		values.put("scan_time", scanTime );
		values.put("scan_man_id", scan_man.getId());
		values.put("scan_man_name", scan_man.getName());
		values.put("username", MyContext.obj().getUsername());
		
		values.put("scan_type", scan_type);
		// The name is not derived from the code here, so a mismatched pair from the caller is
		// stored as is.
		values.put("scan_type_name",  scan_type_name);
		values.put("obj_type", "01");
		
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		values.put("departure_station_id", station.getId());
		values.put("departure_station_name", station.getName());
		values.put("arrival_station_id", station.getId());
		values.put("arrival_station_name", station.getName());
		
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_scan", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * Stay-in-warehouse scan: type "30", in_out 1. The free-text description is stored alongside
	 * it.
	 */
	public long saveStayScan(String order_no, String description, long scanTime){
		
		AtomicEntity scan_man = MyContext.obj().getPerson();
		
		ContentValues values =  new ContentValues();
		values.put("order_no", order_no);
		// description is only written by the stay scan among the scan savers. saveException also
		// uses it, in its own table.
		values.put("description", description);
		values.put("gross_weight",  0.5);
		
		values.put("scan_time", scanTime );
		values.put("scan_man_id", scan_man.getId());
		values.put("scan_man_name", scan_man.getName());
		values.put("in_out", 1);
		values.put("username", MyContext.obj().getUsername());
		
		values.put("scan_type", "30");
		values.put("scan_type_name", "留仓件扫描");
		values.put("obj_type", "01");
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		values.put("departure_station_id", station.getId());
		values.put("departure_station_name", station.getName());
		values.put("arrival_station_id", station.getId());
		values.put("arrival_station_name", station.getName());
		
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_scan", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * 上传尚未发送的扫描记录
	 * @param scan_type - 扫描类型
	 * @return [返回上传成功的记录条数]
	 */
	public int commitScans(String scan_type){
		
		// Uploads pending non-trip scans and deletes the rows the server accepts. It returns how
		// many ids the server returned, or 0 when the gate fails, nothing is pending, or any step
		// throws.
		int count = 0;
		
		// checkForHttpRequest is the BasicDao gate for network calls. When it fails, nothing is
		// read or sent.
		if(!checkForHttpRequest("commitScans")){
			return count;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = null;
		
		JSONArray jary = new JSONArray();
		
		// The query selects rows that are pending, have no trip, and belong to the current client,
		// oldest first. With no scan_type, LIMIT 10 caps one call at ten rows; with a type, every
		// match is sent. LIMIT is appended after ORDER BY because SQLite requires that order.
		String filt = selectSql + " WHERE status='00' AND trip_id IS NULL AND client_id='" + MyContext.obj().getClient().getId() + "'";
		if(scan_type!=null)
			filt += " AND scan_type=?";

		filt += " ORDER BY scan_time ASC";
		
		// Without a type filter, a backlog of 25 pending rows needs three calls: 10, then 10, then
		// 5.
		if(scan_type==null)
			filt += " LIMIT 10";
		
		try{
			if(scan_type!=null){
				c = db.rawQuery(filt, new String[]{scan_type});
			}else{
				c = db.rawQuery(filt, null);
			}
			if(c.getCount()>0){
				while(c.moveToNext()){
					// Util.toJson turns the current cursor row into a JSONObject. The map copy is
					// used only to test which keys are present.
					JSONObject jsn = Util.toJson(c);
					try{
						Map<String, Object> map = Util.toMap(jsn);
						// Rows with no barcodes_qty are sent as barcodes_qty 1 and qty 0.
						if(map.get("barcodes_qty")==null){
							jsn.put("barcodes_qty", 1);
							jsn.put("qty", 0);
						}
						// is_summary is not among selectSql's columns, so it is sent as 0 unless
						// the row JSON already carries it. Any exception from these checks is
						// swallowed, and the row is still added.
						if(map.get("is_summary")==null)
							jsn.put("is_summary", 0);
					}catch(Exception ex){}
					jary.put(jsn);
				}
			}
		}finally{
			// The cursor and handle are closed before the HTTP call, so the database is not held
			// open during network I/O.
			if(c!=null && !c.isClosed()){
				c.close();
			}
			db.close();
		}
		
		try{
			if(jary.length()>0){
				// The server reply is expected as {"status":"Success","value":[ids]}. A null reply
				// or any other status leaves every row pending and returns 0.
				JSONObject json = httpInvoke("/services/api.ScanService/commitScans", jary,false);
				if(json!=null){
					String status = json.getString("status");
					if("Success".equals(status)){
						// Only returned ids are deleted. For example, if ten rows are sent and
						// value is [3,5], rows 3 and 5 are deleted, 2 is returned, and the other
						// eight stay "00" for the next call.
						jary = json.getJSONArray("value");
						if(jary!=null){
							count = jary.length();
							if(count>0){
								try{
									// The handle closed earlier is replaced with a fresh one for
									// the delete, and the inner finally closes it.
									filt = idList(jary);
									db = this.getWritableDatabase();
									db.delete("m56_scan", "id IN " + filt, null);
								}finally{
									db.close();
								}
							}
						}
					}
				}
			}
		}catch(Exception ex){
			// Any failure in the request, the JSON parsing or the delete resets the result to 0.
			// Rows that were not deleted remain pending.
			count = 0;
			ex.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 上传尚未发送的扫描记录
	 * @param trip_id - 车程/行程(线路车程)
	 * @return [返回上传成功的记录条数]
	 */
	public int commitTripScans(String trip_id){
		
		// Uploads every pending scan of one trip, with no row limit. Rows are not deleted; their
		// status is changed so they leave the '00' queue. The outcome is reported to the handler
		// as FINISH_COMMIT or COMMIT_FAILED, and the method returns the number of accepted ids.
		int count = 0;
		
		if(!checkForHttpRequest("commitTripScans")){
			return count;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = null;
		
		JSONArray jary = new JSONArray();
		
		// trip_id is bound as a parameter; the client id is concatenated into the SQL text.
		String filt = selectSql + " WHERE status='00' AND trip_id=? AND client_id='" + MyContext.obj().getClient().getId() + "'";
		filt += " ORDER BY scan_time ASC";
		
		try{
			// Unlike commitScans, rows are sent exactly as Util.toJson produces them, with no
			// barcodes_qty or is_summary defaults.
			c = db.rawQuery(filt, new String[]{trip_id});
			if(c.getCount()>0){
				while(c.moveToNext()){
					jary.put(Util.toJson(c));
				}
			}
		}finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
			db.close();
		}
		
		try{
			if(jary.length()>0){
				
				// Here value is an object, not an array. It may hold "result", "notExists" and
				// "dupScans", and each is handled only if present.
				JSONObject js_result = httpInvoke("/services/api.ScanService/commitTripScans", jary, false);
				if(js_result!=null){
					String status = js_result.getString("status");
					if("Success".equals(status)){
						StringBuilder notExists = null;
						StringBuilder dupScans = null;
						
						JSONObject json = js_result.getJSONObject("value");
						if(json!=null){
							if(json.has("result")){
								jary = json.getJSONArray("result");
								if(jary!=null){
									count = jary.length();
									if(count>0){
										// Accepted ids move to status "10" (已提交). They stay in the
										// table for local listing but are never selected for
										// upload again.
										ContentValues values = new ContentValues();
										values.put("status", "10");
										values.put("status_name", "已提交");
										
										updateScans(jary, values);
									}
								}
							}
							
							// Rejected scans are collected twice: their ids go to a JSONArray for
							// the status update, and their barcodes go into the text reported to
							// the handler.
							if(json.has("notExists")){
								jary = json.getJSONArray("notExists");
								if(jary!=null){
									int n = jary.length();
									if(n>0){
										notExists = new StringBuilder();
										JSONArray scanIds = new JSONArray();
										for(int i=0; i<n; i++){
											// each entry is "barcode|scan id"
											String scanInfo = jary.getString(i);
											if(scanInfo==null) continue;
											// For example, "A123|42" yields id 42 and barcode
											// "A123". An entry without '|' or with a non-numeric
											// id throws, which jumps to the catch that sends
											// COMMIT_FAILED. Status updates already applied in
											// this call stay applied.
											int index = scanInfo.indexOf('|');
											scanIds.put(Integer.valueOf(scanInfo.substring(index+1)));
					
											// Each barcode is followed by ", ", so the text ends
											// with a trailing separator.
											notExists.append(scanInfo.substring(0, index) + ", ");
										}
										// Status "80" (条码不存在) takes these rows out of the pending
										// queue, so they are not resent.
										if(scanIds.length()>0){
											ContentValues values = new ContentValues();
											values.put("status", "80");
											values.put("status_name", "条码不存在");
											
											updateScans(scanIds, values);
										}
									}
								}
							}
							
							// Handled the same way as notExists, except the ids get status "90"
							// (重复扫描).
							if(json.has("dupScans")){
								jary = json.getJSONArray("dupScans");
								if(jary!=null){
									int n = jary.length();
									if(n>0){
										dupScans = new StringBuilder();
										
										JSONArray scanIds = new JSONArray();
										for(int i=0; i<n; i++){
											String scanInfo = jary.getString(i);
											if(scanInfo==null) continue;
											int index = scanInfo.indexOf('|');
											
											scanIds.put(Integer.valueOf(scanInfo.substring(index+1)));
											
											dupScans.append(scanInfo.substring(0, index) + ", ");
										}
										
										if(scanIds.length()>0){
											
											ContentValues values = new ContentValues();
											values.put("status", "90");
											values.put("status_name", "重复扫描");
											
											updateScans(scanIds, values);
										}
									}
								}
							}
						}
						
						// The not-found list comes first. For example, with both lists present the
						// text is "下列条码不存在：A1,  下列条码出现重复扫描：B2, ". With neither present, the
						// success text is sent instead.
						if(handler!=null){
							String message = null;
							if(notExists!=null) message = "下列条码不存在：" + notExists.toString();
							if(dupScans!=null) {
								if(message==null){
									message = "下列条码出现重复扫描：" + dupScans.toString();
								}else{
									message += " 下列条码出现重复扫描：" + dupScans.toString();
								}
							}
							
							// Message.obtain reuses a pooled Message instead of allocating a new
							// one.
							Message msg = Message.obtain();
							msg.what = MsgTypes.FINISH_COMMIT;
							if(message!=null){
								msg.obj = message;
							}else{
								msg.obj = "扫描记录已成功提交!";
							}
							handler.sendMessage(msg);
						}
					}
				}
			}else{
				// The handler is notified even when nothing was pending, so a waiting screen can
				// finish.
				if(handler!=null){
					Message msg = Message.obtain();
					msg.what = MsgTypes.FINISH_COMMIT;
					msg.obj = "不存在需要提交的扫描记录或条码非法！";
					handler.sendMessage(msg);
				}
			}
		}catch(Exception ex){
			// The exception text is appended to the failure message. Status changes made before
			// the exception are not rolled back.
			if(handler!=null){
				Message msg = Message.obtain();
				msg.what = MsgTypes.COMMIT_FAILED;
				msg.obj = "扫描提交失败：" + ex.getMessage();
				handler.sendMessage(msg);
			}
			ex.printStackTrace();
		}

		// A non-Success reply sends no message and returns 0.
		return count;
	}
	
	/**
	 * 删除扫描记录
	 * @param scanIds - 扫描对象的id
	 * @return [删除的记录条数] 
	 */
	public int deleteScans(JSONArray scanIds){
		int count = 0;
		
		// A null or empty array returns 0 without opening the database, which also keeps idList
		// from producing "()".
		if(scanIds!=null && scanIds.length()>0){
			SQLiteDatabase db = this.getWritableDatabase();
			try{
				count = db.delete("m56_scan", "id IN " + idList(scanIds), null);
			}finally{
				db.close();
			}
		}
		return count;
	} 
	
	/**
	 * 更新指定id的扫描记录
	 * @param scanIds - 扫描id的集合
	 * @param values - 要更新的字段值
	 */
	public int updateScans(JSONArray scanIds, ContentValues values){
		int count = 0;
		if(scanIds!=null && scanIds.length()>0){
			SQLiteDatabase db = this.getWritableDatabase();
			try{
				count = db.update("m56_scan", values, "id IN " + idList(scanIds), null);
			}finally{
				db.close();
			}
		}
		return count;
	}
	
	/**
	 * Builds an SQL IN list from a JSON array of ids. For example, ["7"," 12"] becomes "(7,12)".
	 * Each entry is trimmed and parsed with Long.parseLong, so only integers reach the SQL text.
	 */
	private static String idList(JSONArray ids){
		StringBuilder sb = new StringBuilder("(");
		for(int i=0; i<ids.length(); i++){
			if(i>0) sb.append(',');
			// A missing or non-numeric entry makes optString or parseLong yield a value that
			// throws NumberFormatException, which aborts the whole list.
			sb.append(Long.parseLong(ids.optString(i).trim()));
		}
		// An empty array gives "()"; every caller checks for at least one id first.
		return sb.append(')').toString();
	}
	
	/**
	 * 查询扫描记录
	 * @param filt -过滤条件 
	 * @param params -
	 */
	public List<Map<String, Object>> listScans(String filt, String[] params){
		List<Map<String, Object>> scans = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try{
			StringBuilder filter = new StringBuilder(selectSql);
			// The client filter is always applied, so callers cannot list another client's rows.
			filter.append(" WHERE client_id='" + MyContext.obj().getClient().getId() + "' AND " + filt);
			filter.append(" ORDER BY scan_time DESC");
			
			long t = 0l;
			// rawQuery binds params positionally; a params array shorter than the number of ?
			// placeholders makes the query throw.
			c = db.rawQuery(filter.toString(), params);
			while(c.moveToNext()){
				Map<String, Object> scan = new HashMap<String, Object>();
				
				scan.put("id", c.getLong(c.getColumnIndex("id")));
				scan.put("order_no", c.getString(c.getColumnIndex("order_no")));
				scan.put("bag_no", c.getString(c.getColumnIndex("bag_no")));
				scan.put("gross_weight", c.getDouble(c.getColumnIndex("gross_weight")));
				scan.put("departure_station_name", c.getString(c.getColumnIndex("departure_station_name")));
				scan.put("arrival_station_name", c.getString(c.getColumnIndex("arrival_station_name")));
				scan.put("vehicle_name", c.getString(c.getColumnIndex("vehicle_name")));
				scan.put("driver_name", c.getString(c.getColumnIndex("driver_name")));
				scan.put("carrier_name", c.getString(c.getColumnIndex("carrier_name")));
				scan.put("carrier_station_name", c.getString(c.getColumnIndex("carrier_station_name")));
				scan.put("carrier_order_no", c.getString(c.getColumnIndex("carrier_order_no")));
				
				scan.put("scan_man_name", c.getString(c.getColumnIndex("scan_man_name")));
				scan.put("description", c.getString(c.getColumnIndex("description")));
				scan.put("status", c.getString(c.getColumnIndex("status")));
				scan.put("status_name", c.getString(c.getColumnIndex("status_name")));
				
				// scan_time is stored as epoch milliseconds and returned as a "yyyy-MM-dd HH:mm"
				// string, not a number.
				t = c.getLong(c.getColumnIndex("scan_time"));
				scan.put("scan_time", Util.formatDate(new Date(t), "yyyy-MM-dd HH:mm"));
				scans.add(scan);
			}
	
		}finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
			db.close();
		}
		return scans;
	}
	
	/**
	 * Lists scans by type and status, optionally restricted to one operator. A null scan_man_id
	 * lists every operator's scans.
	 */
	public List<Map<String, Object>> listScans(String scan_man_id, String scan_type, String status){
		String[] params = null;
		StringBuilder sbf = new StringBuilder();
		// The params arrays below follow placeholder order: scan_type, status, then scan_man_id.
		sbf.append(" scan_type=? AND status=? ");
		if(scan_man_id != null){
			sbf.append(" AND scan_man_id = ?");
			params = new String[]{scan_type, status, scan_man_id};
		}else{
			params = new String[]{scan_type, status};
		}
		return listScans(sbf.toString(), params);
	}
	
	/**
	 * 查询已提交成功的扫描
	 * 
	 * @param scan_type - 扫描类型
	 * @param scan_time - 扫描日期
	 */
	public List<Map<String, Object>> queryCommitedScans(String scan_type, long scan_time, String order_no){
		List<Map<String, Object>> scans = null;
		JSONObject json_params = new JSONObject();
		try {
			if(scan_type!=null)
				json_params.put("o.scan_type", scan_type);

			if(scan_time > 0){
				// Both bounds carry the same wrapped timestamp; for example, scan_time 1000 sends
				// "$Date{1000}" as both the _ge and _le value. A scan_time of 0 or less omits the
				// date filter.
				json_params.put("o.scan_time_ge", "$Date{" + scan_time + "}");
				json_params.put("o.scan_time_le", "$Date{" + scan_time + "}");
			}
			
			if(order_no !=null){
				json_params.put("o.order_no", order_no);
			}

			scans = queryCommitedScans(json_params);
		} catch (Exception ex) {
			Log.e("ScanDao.queryCommitedScans", "查询扫描", ex);
			scans = Collections.emptyList();
		}
		return scans;
	}
	
	/**
	 * 查询已提交成功的扫描
	 * @param json_params - 参数
	 */
	public List<Map<String, Object>> queryCommitedScans(JSONObject json_params){
		
		if(!checkForHttpRequest("queryCommitedScans")) return Collections.emptyList();
        
		String serviceUrl = "/services/ilms.ScanItem/queryMobileScans";
		// httpInvoke may return null, which falls through to the empty list.
		JSONObject json_result = httpInvoke(serviceUrl, json_params, false);
		if(json_result!=null){
			try{
				String status = json_result.getString("status");
				if("Success".equals(status)){
					JSONArray jary = json_result.getJSONArray("value");
					if(jary!=null){
						List<Map<String, Object>> scans = new ArrayList<Map<String, Object>>();
						int nSize = jary.length();
						for(int i=0; i<nSize; i++){
							JSONObject o = jary.getJSONObject(i);
							// The epoch scan_time is replaced in place before Util.toMap, so the
							// map holds a string. An item without scan_time throws a
							// JSONException, which discards all items collected so far.
							o.put("scan_time", Util.formatDate(new Date(o.getLong("scan_time")), "yyyy-MM-dd HH:mm"));
							scans.add(Util.toMap(o));
						}
						return scans;
					}
				}
			}catch(JSONException ex){
				ex.printStackTrace();
			}	
		}
		// A non-Success status, a missing value array or a JSON error all end here with an empty
		// immutable list.
		return Collections.emptyList();
	}
	
	/**
	 * 保存签收
	 * @param order_no
	 * @param receipt_date
	 * @param receipt_man
	 * @param description
	 */
	public long saveReceipt(String order_no, long receipt_date, String receipt_man, String description){
		AtomicEntity person = MyContext.obj().getPerson();
		ContentValues values = new ContentValues();
		
		AtomicEntity station = MyContext.obj().getStation();
		values.put("station_id", station.getId());
		values.put("station_name", station.getName());
		
		values.put("order_no", order_no);
		values.put("receipt_date", receipt_date);
		values.put("receipt_man_name", receipt_man);
		values.put("description", description);
		// receipt_status is separate from status: receipt_status records the outcome, while status
		// "00" marks the row pending for commitReceipts.
		values.put("receipt_status", "01");
		values.put("receipt_status_name", "签收");
		
		// The operator is stored in the driver columns, which listReceipts can then filter by
		// driver_id.
		values.put("driver_id", person.getId());
		values.put("driver_name", person.getName());
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		values.put("username", MyContext.obj().getUsername());
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_receipt", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * Column list shared by listReceipts and commitReceipts.
	 */
	private static String sql_select_receipt  = "select id, order_no, order_id, station_id, station_name, receipt_date, " 
			+ " receipt_man_name, receipt_status, receipt_status_name, driver_id, driver_name, " 
			+ " description, images, posted, device_no, sim_no, username, status, status_name " 
			+ " from m56_receipt";
	
	/**
	 * Lists local receipts for the current client with the given status, newest first. A null
	 * driver_id lists all drivers.
	 */
	public List<Map<String, Object>> listReceipts(String driver_id, String status){
		List<Map<String, Object>> receipts = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try{
			StringBuilder filter = new StringBuilder(sql_select_receipt);
			filter.append(" WHERE client_id='" + MyContext.obj().getClient().getId() + "' AND status=? ");
			if(driver_id != null){
				filter.append(" AND driver_id = ?");
			}
			filter.append(" ORDER BY receipt_date DESC");
			// Each branch passes exactly as many arguments as the SQL has ? placeholders.
			if(driver_id != null){
				c = db.rawQuery(filter.toString(), new String[]{status, driver_id});
			}else{
				c = db.rawQuery(filter.toString(), new String[]{status});
			}
			long t = 0l;
			while(c.moveToNext()){
				Map<String, Object> receipt = new HashMap<String, Object>();
				receipt.put("id", c.getLong(c.getColumnIndex("id")));
				receipt.put("order_no", c.getString(c.getColumnIndex("order_no")));
				receipt.put("receipt_man_name", c.getString(c.getColumnIndex("receipt_man_name")));
				receipt.put("driver_name", c.getString(c.getColumnIndex("driver_name")));
				t = c.getLong(c.getColumnIndex("receipt_date"));
				receipt.put("receipt_date", Util.formatDate(new Date(t), "yyyy-MM-dd HH:mm"));
				receipts.add(receipt);
			}
		}finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
			db.close();
		}
		return receipts;
	}
	
	/**
	 * 上传尚未发送的签收记录
	 * @return [返回上传成功的记录条数]
	 */
	public int commitReceipts(){
		int count = 0;
		if(!checkForHttpRequest("commitReceipts")){
			return count;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = null;
		
		JSONArray jary = new JSONArray();
		
		// Unlike commitScans, there is no LIMIT, so every pending receipt goes out in one request.
		String filt = sql_select_receipt + " WHERE client_id='" + MyContext.obj().getClient().getId() + "' AND status='00' ORDER BY receipt_date ASC";
		
		try{
			c = db.rawQuery(filt, null);
			if(c.getCount()>0){
				while(c.moveToNext()){
					jary.put(Util.toJson(c));
				}
			}
		}finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
			db.close();
		}
		
		try{
			if(jary.length()>0){
				// This method posts through the shared HttpClient directly instead of httpInvoke.
				HttpClient client = MyContext.obj().getHttpClient();
				HttpPost request = new HttpPost(MyContext.SERVER_HOST + "/services/api.ScanService/commitReceipts");

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The JSON array is sent as a single URL-encoded form field named "data", encoded
				// as UTF-8 so the Chinese text survives.
				params.add(new BasicNameValuePair("data", jary.toString()));
		        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

		        HttpResponse response = client.execute(request);
		        // Only HTTP 200 is parsed; any other code returns 0 and leaves every row pending.
		        if(200 == response.getStatusLine().getStatusCode()){
					String result = EntityUtils.toString(response.getEntity());
					
					JSONObject json = new JSONObject(result);
					String status = json.getString("status");
					if("Success".equals(status)){
						jary = json.getJSONArray("value");
						if(jary!=null){
							count = jary.length();
							if(count>0){
								try{
									// Deletion uses the ids the server returned, not the ids that
									// were sent, so rows the server omits are retried on the next
									// call.
									filt = idList(jary);
									db = this.getWritableDatabase();
									db.delete("m56_receipt", "id IN " + filt, null);
								}finally{
									db.close();
								}
							}
						}
					}
		        }
			}
		}catch(Exception e){
			// A failure after a successful delete still returns 0.
			count = 0;
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 查询已提交成功的签收登记
	 * @param order_no - 运单号
	 */
	public List<Map<String, Object>> queryCommitedReceipts(long receipt_date, String order_no, String receipt_man, String driver_id){
		
		if(!checkForHttpRequest("queryCommitedReceipts")) return Collections.emptyList();
		
		try{
			JSONObject json_params = new JSONObject();
			if(receipt_date >0){
				json_params.put("o.receipt_date_ge", "$Date{" + receipt_date + "}");
				json_params.put("o.receipt_date_le", "$Date{" + receipt_date + "}");
			}
			if(order_no !=null){
				json_params.put("o.order_no", order_no);
			}
			// receipt_man is sent as a _like filter and only when non-empty; an empty string means
			// no name filter.
			if(receipt_man !=null && !receipt_man.equals("")){
				json_params.put("o.receipt_man_name_like", receipt_man);
			}
			if(driver_id !=null){
				json_params.put("o.driver_id", driver_id);
			}
			HttpClient client = MyContext.obj().getHttpClient();
			HttpPost request = new HttpPost(MyContext.SERVER_HOST + "/services/ilms.LmsReceipt/queryMobileReceipts");
	
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("data", json_params.toString()));
	        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
	
	        HttpResponse response = client.execute(request);
	        // A non-200 response skips parsing and returns the empty list.
	        if(200 == response.getStatusLine().getStatusCode()){
	
	    		List<Map<String, Object>> receipts = new ArrayList<Map<String, Object>>();
	    		
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if("Success".equals(status)){
					JSONArray jary = json.getJSONArray("value");
					if(jary!=null){
						int nSize = jary.length();
						for(int i=0; i<nSize; i++){
							JSONObject o = jary.getJSONObject(i);
							o.put("receipt_date", Util.formatDate(new Date(o.getLong("receipt_date")), "yyyy-MM-dd HH:mm"));
							receipts.add(Util.toMap(o));
						}
						return receipts;
					}
				}
	        }
		}catch(ClientProtocolException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		return Collections.emptyList();
	}
	
	
	/** 问题件 **/
	public long saveException(String order_no, String exp_type, String exp_type_name, String org_id, String org_name, long scanTime){
		AtomicEntity person = MyContext.obj().getPerson();
		ContentValues values = new ContentValues();
		
		values.put("order_no", order_no);
		values.put("driver_id", person.getId());
		values.put("driver_name", person.getName());
		values.put("exp_type", exp_type);
		values.put("exp_type_name", exp_type_name);
		// The type name doubles as the description, since no separate text is taken.
		values.put("description", exp_type_name);
		values.put("recv_org_id", org_id);
		values.put("recv_org_name", org_name);
		values.put("priority_level", "01");
		values.put("priority_level_name", "普通");
		values.put("scan_time", scanTime);
		values.put("device_no", device_no);
		values.put("sim_no", sim_no);
		values.put("username", MyContext.obj().getUsername());
		values.put("posted", false);
		values.put("status", "00");
		values.put("status_name", "新建");
		values.put("client_id", MyContext.obj().getClient().getId());
		values.put("org_id", MyContext.obj().getOrg().getId());
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			return db.insertOrThrow("m56_exception", null, values);
		}finally{
			db.close();
		}
	}
	
	/**
	 * Column list shared by listExceptions and commitExceptions.
	 */
	private static String sql_select_exception = "SELECT id, order_no, order_id, driver_id, driver_name, " 
			+ " exp_type, exp_type_name, description, recv_org_id, recv_org_name, " 
			+ " priority_level, priority_level_name, device_no, sim_no, username, scan_time, posted, status, status_name "
			+ " FROM m56_exception";
	
	/**
	 * Lists local problem items for the current client and status, newest first. A non-null
	 * recv_org_id restricts the list to one receiving org.
	 */
	public List<Map<String, Object>> listExceptions(String recv_org_id, String status){
		List<Map<String, Object>> exceptions = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try{
			StringBuilder filter = new StringBuilder(sql_select_exception);
			filter.append(" WHERE client_id='" + MyContext.obj().getClient().getId() + "' AND status=? ");
			if(recv_org_id != null){
				filter.append(" AND recv_org_id = ?");
			}
			filter.append(" ORDER BY scan_time DESC");
			if(recv_org_id != null){
				c = db.rawQuery(filter.toString(), new String[]{status, recv_org_id});
			}else{
				c = db.rawQuery(filter.toString(), new String[]{status});
			}
			long t = 0l;
			while(c.moveToNext()){
				Map<String, Object> exception = new HashMap<String, Object>();
				exception.put("id", c.getLong(c.getColumnIndex("id")));
				exception.put("order_no", c.getString(c.getColumnIndex("order_no")));
				exception.put("exp_type_name", c.getString(c.getColumnIndex("exp_type_name")));
				exception.put("recv_org_name", c.getString(c.getColumnIndex("recv_org_name")));
				t = c.getLong(c.getColumnIndex("scan_time"));
				exception.put("scan_time", Util.formatDate(new Date(t), "yyyy-MM-dd HH:mm"));
				exceptions.add(exception);
			}
		}finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
			db.close();
		}
		return exceptions;
	}
	
	/**
	 * 上传尚未发送的问题件
	 * @return [返回上传成功的记录条数]
	 */
	public int commitExceptions(){
		int count = 0;
		
		if(!checkForHttpRequest("commitExceptions")){
			return count;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = null;
		
		JSONArray jary = new JSONArray();
		
		// Rows are sent oldest scan_time first, with no row limit.
		String filt = sql_select_exception + " WHERE client_id='" + MyContext.obj().getClient().getId() + "' AND status='00' ORDER BY scan_time ASC";
		
		try{
			c = db.rawQuery(filt, null);
			if(c.getCount()>0){
				while(c.moveToNext()){
					jary.put(Util.toJson(c));
				}
			}
		}finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
			db.close();
		}
		
		try{
			if(jary.length()>0){
				HttpClient client = MyContext.obj().getHttpClient();
				HttpPost request = new HttpPost(MyContext.SERVER_HOST + "/services/api.ScanService/commitExceptions");

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("data", jary.toString()));
		        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

		        HttpResponse response = client.execute(request);
		        // Only an HTTP 200 reply with status Success leads to deletion.
		        if(200 == response.getStatusLine().getStatusCode()){
					String result = EntityUtils.toString(response.getEntity());
					
					JSONObject json = new JSONObject(result);
					String status = json.getString("status");
					if("Success".equals(status)){
						jary = json.getJSONArray("value");
						if(jary!=null){
							count = jary.length();
							if(count>0){
								try{
									filt = idList(jary);
									db = this.getWritableDatabase();
									db.delete("m56_exception", "id IN " + filt, null);
								}finally{
									db.close();
								}
							}
						}
					}
		        }
			}
		}catch(Exception ex){
			count = 0;
			ex.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 查询已提交成功的问题件
	 * @param order_no - 运单号
	 */
	public List<Map<String, Object>> queryCommitedExceptions(long handle_date, String order_no, String recv_org_id){
		if(!checkForHttpRequest("queryCommitedExceptions")) return Collections.emptyList();
		try{
			JSONObject json_params = new JSONObject();
			if(handle_date >0){
				// The same wrapped timestamp is used for both bounds, and a handle_date of 0 or
				// less omits the date filter.
				json_params.put("o.handle_date_ge", "$Date{" + handle_date + "}");
				json_params.put("o.handle_date_le", "$Date{" + handle_date + "}");
			}
			if(order_no !=null){
				json_params.put("o.order_no", order_no);
			}
			if(recv_org_id != null){
				json_params.put("o.recv_org_id", recv_org_id);
			}
			
			HttpClient client = MyContext.obj().getHttpClient();
			HttpPost request = new HttpPost(MyContext.SERVER_HOST + "/services/ems.ExceptionInfo/queryMobileExceptions");
	
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("data", json_params.toString()));
	        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
	
	        HttpResponse response = client.execute(request);
	        if(200 == response.getStatusLine().getStatusCode()){
	    		List<Map<String, Object>> exceptions = new ArrayList<Map<String, Object>>();
	    		
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if("Success".equals(status)){
					JSONArray jary = json.getJSONArray("value");
					if(jary!=null){
						int nSize = jary.length();
						for(int i=0; i<nSize; i++){
							JSONObject o = jary.getJSONObject(i);
							// handle_date comes back as epoch milliseconds and is replaced with a
							// formatted string; an item without it aborts the whole result.
							o.put("handle_date", Util.formatDate(new Date(o.getLong("handle_date")), "yyyy-MM-dd HH:mm"));
							exceptions.add(Util.toMap(o));
						}
						return exceptions;
					}
				}
			}
	    	
		}catch(ClientProtocolException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		return Collections.emptyList();
	}
	
	// 业绩统计
	public Map<String, Object> queryPerformances(){
		if(!checkForHttpRequest("queryPerformances")) return Collections.emptyMap();
		
		try{
			JSONObject json_params = new JSONObject();
			// The server filters by both the person id and the inherited device_no.
			json_params.put("person_id", MyContext.obj().getPerson().getId());
			json_params.put("device_no", device_no);
			
			HttpClient client = MyContext.obj().getHttpClient();
			HttpPost request = new HttpPost(MyContext.SERVER_HOST + "/services/api.QueryService/queryPerformanceForPda");
	
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("data", json_params.toString()));
	        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
	
	        HttpResponse response = client.execute(request);
	        if(200 == response.getStatusLine().getStatusCode()){

				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if("Success".equals(status)){
					JSONObject o = json.getJSONObject("value");
					Map<String, Object> map = Util.toMap(o);
					// The result is stored in MyContext under the key "FINISH_QUERY_PERFORMANCE"
					// together with a completion text.
					MyContext.setResult(map, "FINISH_QUERY_PERFORMANCE", "已完成【业绩统计】!");
					
					// The FINISH_QUERY message carries no obj; the data reaches the handler's side
					// only through MyContext and the return value.
					if(handler!=null){
						Message msg = new Message();
						msg.what = MsgTypes.FINISH_QUERY;
						handler.sendMessage(msg);
					}
					return map;
				}
	        }
		}catch(ClientProtocolException ex){
			Log.e("ScanDao", ex.getStackTrace()+"");
		}catch(IOException ex){
			Log.e("ScanDao", ex.getStackTrace()+"");
		}catch(JSONException ex){
			Log.e("ScanDao", ex.getStackTrace()+"");
		}
		return Collections.emptyMap();
	}
	
}
