/*
 * Keeps one local SQLite database of business and reference tables, and wraps the HTTP calls the
 * app makes to its server. Every remote call first passes checkForHttpRequest. That method tests
 * the network, then the server session, and logs in again with the stored username and password
 * when needed. httpInvoke and serviceInvoke build on that check and retry failed posts. The sync
 * methods pull reference lists for the current client and replace the matching local rows, and the
 * list methods page through those rows with a filter from the caller. Outcomes are reported
 * through MyContext.setResult and, when a Handler was supplied, as Message objects whose what
 * codes come from MsgTypes.
 */
package com.ralledor.android56.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.util.StringUtil;
import com.ralledor.android56.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method opens the helper's database, does its work and closes it in a finally block,
 * so callers never receive an open SQLiteDatabase or Cursor. Subclasses inherit the handler, the
 * context and the device identifiers that the constructor sets.
 */
public class BasicDao extends SQLiteOpenHelper {

	private static final String TAG = "BasicDao";
	/**
	 * Every instance of this class and its subclasses opens the same database file, m56.db.
	 */
	private static final String DATABASE_NAME = "m56.db";
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file. Raising it makes
	 * the next getReadableDatabase or getWritableDatabase call run onUpgrade, which here wipes and
	 * rebuilds every table.
	 */
	private static final int DATABASE_VERSION = 52; // 数据库版本号
	/**
	 * May be null. Every place in this class that posts a Message checks it first, so a DAO built
	 * without a handler still works but sends no notifications.
	 */
	protected Handler handler;

	protected Context context;

	/**
	 * Both values are captured once in the constructor. sim_no stays null when MyContext has no
	 * phone manager, because the lookup is skipped and is not retried later.
	 */
	protected String device_no;
	protected String sim_no;

	/**
	 * Only passes the database name and version to the superclass. The file is not opened or
	 * created until the first getReadableDatabase or getWritableDatabase call, and that call is
	 * when onCreate or onUpgrade runs.
	 */
	public BasicDao(Context context, Handler handler) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.handler = handler;
		device_no = MyContext.obj().getDeviceNo(context);
		if (MyContext.obj().getPhoneMgr() != null) {
			sim_no = MyContext.obj().getPhoneMgr().getLine1Number();
		}
	}

	/**
	 * Wraps the pooled Message.obtain pattern used across the class: what carries a MsgTypes code
	 * and obj an optional payload such as a text. With a null handler the call does nothing.
	 */
	public void sendMessage(int what, Object obj) {
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Runs when the database has no schema yet, and again from onUpgrade after every table is
	 * dropped. Every table created here must also appear in the drop list of onUpgrade, or a
	 * version bump will fail on an existing table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;
		/* create table m56_order */
		sql = " CREATE TABLE m56_order ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "order_id NVARCHAR(36), "
				+ "code NVARCHAR(40), "
				+ "order_no NVARCHAR(40), "
				+ "order_date TIMESTAMP, "
				+ "trx_station_id NVARCHAR(36), "
				+ "trx_station_name NVARCHAR(40), "

				+ "origin_party_id NVARCHAR(36), "
				+ "origin_party_name NVARCHAR(60), "
				+ "origin_location_id NVARCHAR(36), "
				+ "origin_location_name NVARCHAR(100), "
				+ "origin_contact_id NVARCHAR(36), "
				+ "origin_contact_name NVARCHAR(60), "
				+ "origin_phones NVARCHAR(100), "
				+ "origin_region_id NVARCHAR(36), "
				+ "origin_region_name NVARCHAR(60), "

				+ "dest_party_id NVARCHAR(36), "
				+ "dest_party_name NVARCHAR(60), "
				+ "dest_location_id NVARCHAR(36), "
				+ "dest_location_name NVARCHAR(100), "
				+ "dest_contact_id NVARCHAR(36), "
				+ "dest_contact_name NVARCHAR(60), "
				+ "dest_phones NVARCHAR(100), "
				+ "dest_region_id NVARCHAR(36), "
				+ "dest_region_name NVARCHAR(60), "

				+ "need_pickup BOOLEAN DEFAULT 1, "
				+ "pickup_man_id NVARCHAR(36), "
				+ "pickup_man_name NVARCHAR(40), "

				+ "origin_station_id NVARCHAR(36), "
				+ "origin_station_name NVARCHAR(60), "
				+ "dest_station_id NVARCHAR(36), "
				+ "dest_station_name NVARCHAR(60), "

				+ "description TEXT, "
				+ "demand_pickup_time TIMESTAMP, "
				+ "pickup_time TIMESTAMP default (datetime('now', 'localtime')), "
				+ "delivery_man_id NVARCHAR(36), "
				+ "delivery_man_name NVARCHAR(60), "
				+ "delivery_date TIMESTAMP, "
				+ "receipt_man NVARCHAR(40), "
				+ "receipt_desc NVARCHAR(100), "
				+ "receipt_date TIMESTAMP, "
				+ "cargo_name NVARCHAR(60), "
				+ "product_type NVARCHAR(20), "
				+ "product_type_name NVARCHAR(40), "
				+ "ems_type NVARCHAR(20), "
				+ "ems_type_name NVARCHAR(40), "
				+ "gross_weight DECIMAL(16,4), "
				+ "pack_qty DECIMAL(10,2), "
				+ "freight_amt DECIMAL(16,4), "
				+ "agent_amt DECIMAL(16,4), "
				+ "insurance_value DECIMAL(16,4), "
				+ "insurance_rate DECIMAL(16,4), "
				+ "insurance_amt DECIMAL(16,4), "
				+ "other_amt DECIMAL(16,4), "
				+ "total_amt DECIMAL(16,4),"
				+ "prepaid_amt DECIMAL(16,4), "
				+ "arrival_amt DECIMAL(16,4), "

				+ "device_no NVARCHAR(40), "
				+ "sim_no NVARCHAR(30), "
				+ "username NVARCHAR(40), "
				+ "posted BOOLEAN DEFAULT 0, "
				+ "created TIMESTAMP default (datetime('now', 'localtime')), "

				+ "status NVARCHAR(10) DEFAULT '030', " // 状态
				+ "status_name NVARCHAR(40) DEFAULT '取件中', "
				+ "client_id NVARCHAR(36), "
				+ "org_id NVARCHAR(36))";
		// Orders get a local integer id next to the server's order_id text. pickup_time and
		// created default to the device's local time at insert. A new row starts with posted 0,
		// status '030' and the matching default status_name.
		db.execSQL(sql);

		/* create table m56_order_status */
		sql = " CREATE TABLE m56_order_status ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "order_id NVARCHAR(36), "
				+ "handle_time TIMESTAMP, "
				+ "handler NVARCHAR(30), "
				+ "op NVARCHAR(30), "
				+ "op_name NVARCHAR(40), "
				+ " status NVARCHAR(20), "
				+ " status_name NVARCHAR(40), "
				+ " description NVARCHAR(200), "
				+ " attrs NVARCHAR(200), "

				+ " username NVARCHAR(30) NOT NULL, "
				+ " device_no NVARCHAR(30), "
				+ " sim_no NVARCHAR(30), "

				+ " posted BOOLEAN DEFAULT 0, "

				+ " client_id NVARCHAR(36), "
				+ " org_id NVARCHAR(36))";
		// Status history rows link to an order only through the order_id text. There is no foreign
		// key, so deleting an order leaves its history rows in place.
		db.execSQL(sql);

		/* create table m56_scan */
		sql = " CREATE TABLE m56_scan ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ " scan_time TIMESTAMP default (datetime('now', 'localtime')), "
				+ " scan_type NVARCHAR(20) NOT NULL, " // 扫描类型
				+ " scan_type_name NVARCHAR(30) NOT NULL, "
				+ " order_no NVARCHAR(30) NOT NULL, " // 单据号
				+ " order_id NVARCHAR(36), "
				+ " task_no NVARCHAR(30), " // 任务号
				+ " bag_no NVARCHAR(30), " // 包签号

				+ " barcodes TEXT DEFAULT '', "
				+ " barcodes_qty INTEGER, "
				+ " gross_weight DECIMAL(16,4), "
				+ " in_out INTEGER, "

				+ " departure_station_id NVARCHAR(36) NOT NULL, "
				+ " departure_station_name NVARCHAR(60) NOT NULL, " // 发出站点
				+ " arrival_station_id NVARCHAR(36) NOT NULL, "
				+ " arrival_station_name NVARCHAR(60) NOT NULL, " // 到达站点
				+ " station_id NVARCHAR(36) NOT NULL, "
				+ " station_name NVARCHAR(60) NOT NULL, " // 当前站点

				+ " transfer_mode NVARCHAR(20), " // 运输方式
				+ " transfer_mode_name NVARCHAR(30), "

				+ " description NVARCHAR(200), "

				+ " trip_id NVARCHAR(36), "
				+ " trip_no NVARCHAR(30), "

				+ " vehicle_id NVARCHAR(36), "
				+ " vehicle_name NVARCHAR(40), "
				+ " driver_id NVARCHAR(36), "
				+ " driver_name NVARCHAR(40), "
				+ " schedule_no NVARCHAR(20), "

				+ " carrier_id NVARCHAR(36), "
				+ " carrier_name NVARCHAR(100), "
				+ " carrier_station_id NVARCHAR(36), "
				+ " carrier_station_name NVARCHAR(100), "

				+ " carrier_order_no NVARCHAR(40), "
				+ " carrier_contact NVARCHAR(60), "
				+ " carrier_phone NVARCHAR(100), "

				+ " scan_man_id NVARCHAR(36) NOT NULL, " // 扫描人
				+ " scan_man_name NVARCHAR(60) NOT NULL, "

				+ " obj_type NVARCHAR(20), " // 对象类型
				+ " device_no NVARCHAR(40), "
				+ " sim_no NVARCHAR(30), "

				+ " username NVARCHAR(40), " // 业务系统用户名
				+ " posted BOOLEAN DEFAULT 0, " // 是否上传业务系统

				+ " status NCHAR(2) DEFAULT '00', " // 状态
				+ " status_name NCHAR(20) DEFAULT '新建', "
				+ " client_id NVARCHAR(36), "
				+ " org_id NVARCHAR(36))"; // 单位编码
		// Scan rows need the station, scan type, order number and scanner columns, so an insert
		// that leaves any of them out fails on NOT NULL. barcodes defaults to an empty string
		// rather than NULL. status starts at '00' and posted at 0.
		db.execSQL(sql);

		/* create table m56_quick_scan */
		sql = " CREATE TABLE m56_quick_scan ("
				+ " id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ " scan_time TIMESTAMP default (datetime('now', 'localtime')), "

				+ " scan_type NVARCHAR(20) NOT NULL, " // 扫描类型
				+ " scan_type_name NVARCHAR(30) NOT NULL, "
				+ " vehicle_code NVARCHAR(100) NOT NULL, "
				+ " schedule_no NVARCHAR(10) NOT NULL, " // 计划单号
				+ " order_no NVARCHAR(30) NOT NULL, " // 单据号

				+ " scan_man_id NVARCHAR(36) NOT NULL, " // 扫描人
				+ " scan_man_name NVARCHAR(60) NOT NULL, "

				+ " device_no NVARCHAR(40), "
				+ " sim_no NVARCHAR(30), "

				+ " username NVARCHAR(40), " // 业务系统用户名
				+ " posted BOOLEAN DEFAULT 0, " // 是否上传业务系统

				+ " status NCHAR(2) DEFAULT '00', " // 状态
				+ " status_name NCHAR(20) DEFAULT '新建', "
				+ " client_id NVARCHAR(36), "
				+ " org_id NVARCHAR(36))"; // 单位编码
		// A lighter scan table in which vehicle_code, schedule_no and order_no are all mandatory.
		// It shares the posted and status defaults of m56_scan.
		db.execSQL(sql);

		/* create table m56_user */
		sql = " CREATE TABLE m56_user ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "username NVARCHAR(30) NOT NULL, "
				+ "password NVARCHAR(60), "
				+ "env_info TEXT NOT NULL, "
				+ "tenants TEXT) ";
		// saveUser keeps one row per username here. The row holds a hash of the password, the
		// server environment JSON and the tenant array as text; findUserEnv and findTenants read
		// these back.
		db.execSQL(sql);

		/* create table m56_person */
		sql = " CREATE TABLE m56_person ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "code NVARCHAR(30), "
				+ "name NVARCHAR(60) NOT NULL, "
				+ "username NVARCHAR(40), "
				+ "owner_org_id NVARCHAR(36), "
				+ "client_id NVARCHAR(36), "
				+ "org_id NVARCHAR(36)) ";
		// Reference tables from here on use the server's text id as primary key instead of an
		// autoincrement, so inserting the same id twice violates the key. The sync methods delete
		// the client's rows before they insert again.
		db.execSQL(sql);

		/* create table m56_org */
		sql = " CREATE TABLE m56_org ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "code NVARCHAR(30), "
				+ "name NVARCHAR(100) NOT NULL, "

				+ "tree_level INTEGER, "
				+ "full_name VARCHAR(200), "

				+ "client_id NVARCHAR(36), "
				+ "org_id NVARCHAR(36))";
		db.execSQL(sql);

		/* create table m56_station */
		sql = " CREATE TABLE m56_station ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "code NVARCHAR(30), "
				+ "name NVARCHAR(100) NOT NULL, "
				+ "province_id NVARCHAR(36), "
				+ "province_name NVARCHAR(60), "
				+ "city_id NVARCHAR(36), "
				+ "city_name NVARCHAR(60), "
				+ "district_id NVARCHAR(36), "
				+ "district_name NVARCHAR(60), "
				+ "detail_address NVARCHAR(60), "
				+ "org_id NVARCHAR(36) NOT NULL, "
				+ "tree_level INTEGER, "
				+ "full_name VARCHAR(200), "
				+ "client_id NVARCHAR(36))";

		// syncStationsFromServer fills detail_address from the server's location_name. Unlike the
		// other reference tables, org_id is NOT NULL here.
		db.execSQL(sql);

		/* create table m56_carrier */
		sql = " CREATE TABLE m56_carrier ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "code NVARCHAR(30), "
				+ "name NVARCHAR(100) NOT NULL, "
				+ "client_id NVARCHAR(36), "
				+ "org_id NVARCHAR(36)) ";
		db.execSQL(sql);

		/* create table m56_facility */
		sql = " CREATE TABLE m56_facility ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "code NVARCHAR(30), "
				+ "name NVARCHAR(100) NOT NULL, "
				+ "party_id NVARCHAR(36) NOT NULL, "
				+ " party_name NVARCHAR(100) NOT NULL, "
				+ "contact_id NVARCHAR(36), "
				+ "contact_name NVARCHAR(100), "
				+ "phones NVARCHAR(100), "
				+ "client_id NVARCHAR(36), "
				+ "org_id NVARCHAR(36)) ";
		// party_id and party_name are mandatory because syncFacilitiesFromServer deletes and
		// reloads facilities one party at a time.
		db.execSQL(sql);

		/* create table m56_vehicle */
		sql = " CREATE TABLE m56_vehicle ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "code NVARCHAR(30), "
				+ "name NVARCHAR(40) NOT NULL, "
				+ " prim_driver_id NVARCHAR(36), "
				+ " prim_driver_name VARCHAR(40), "
				+ "client_id NVARCHAR(36), "
				+ "org_id NVARCHAR(36))";
		db.execSQL(sql);

		/* create table m56_driver */
		sql = " CREATE TABLE m56_driver ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "code NVARCHAR(30), "
				+ "name NVARCHAR(60) NOT NULL, "
				+ "id_no NVARCHAR(20), "
				+ "license_no NVARCHAR(30), "
				+ "file_no NVARCHAR(30), "
				+ "client_id NVARCHAR(36), "
				+ "org_id NVARCHAR(36)) ";
		db.execSQL(sql);

		/* create table m56_lov */
		sql = " CREATE TABLE m56_lov ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "lov_type NVARCHAR(100) NOT NULL, "
				+ "code NVARCHAR(30) NOT NULL, "
				+ "name NVARCHAR(40) NOT NULL) ";
		// Values are grouped by lov_type and get a local integer id. No uniqueness is declared on
		// code, so the same code can appear more than once within a type.
		db.execSQL(sql);

		/* create table m56_receipt */
		sql = " CREATE TABLE m56_receipt ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "order_no NVARCHAR(40) NOT NULL, "
				+ "order_id NVARCHAR(36), "
				+ "station_id NVARCHAR(36), "
				+ "station_name NVARCHAR(40), "
				+ " receipt_date TIMESTAMP default (datetime('now', 'localtime')), "
				+ "receipt_man_name NVARCHAR(40), "
				+ " receipt_status NVARCHAR(20), " // 签收状态
				+ " receipt_status_name NVARCHAR(30), "
				+ "driver_id NVARCHAR(36), "
				+ "driver_name NVARCHAR(40), "

				+ " description NVARCHAR(200), "
				+ " images NVARCHAR(300), " // 签收图片
				+ " device_no NVARCHAR(40), "
				+ " sim_no NVARCHAR(30), "

				+ " username NVARCHAR(40), " // 业务系统用户名
				+ " scan_time TIMESTAMP default (datetime('now', 'localtime')), "
				+ " posted BOOLEAN DEFAULT 0, " // 是否上传业务系统
				+ " status NCHAR(2) DEFAULT '00', " // 状态
				+ " status_name NCHAR(20) DEFAULT '新建', "
				+ " client_id NVARCHAR(36), "
				+ " org_id NVARCHAR(36))"; // 单位编码
		// receipt_date and scan_time both default to the local time at insert. images is a single
		// text column, not a separate table.
		db.execSQL(sql);

		/* create table m56_exception */
		sql = " CREATE TABLE m56_exception ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "order_no NVARCHAR(40) NOT NULL, "
				+ "order_id NVARCHAR(36), "
				+ "driver_id NVARCHAR(36), "
				+ "driver_name NVARCHAR(40), "
				+ "exp_type NVARCHAR(10), " // 异常类型
				+ "exp_type_name NVARCHAR(20), "
				+ " description NVARCHAR(200), "
				+ " recv_org_id NVARCHAR(36), " // 信息反馈网点标识
				+ " recv_org_name NVARCHAR(60), "
				+ " priority_level NVARCHAR(10), " // 优先级
				+ " priority_level_name NVARCHAR(20), "
				+ " scan_time TIMESTAMP default (datetime('now', 'localtime')), "

				+ " device_no NVARCHAR(40), "
				+ " sim_no NVARCHAR(30), "

				+ " username NVARCHAR(40), " // 业务系统用户名
				+ " posted BOOLEAN DEFAULT 0, " // 是否上传业务系统
				+ " status NCHAR(2) DEFAULT '00', " // 状态
				+ " status_name NCHAR(20) DEFAULT '新建', "
				+ " client_id NVARCHAR(36), "
				+ " org_id NVARCHAR(36))"; // 单位编码
		db.execSQL(sql);

		/* create table m56_driving_charge */
		sql = " CREATE TABLE m56_driving_charge ("
				+ "id NVARCHAR(36) PRIMARY KEY,"
				+ "vehicle_name NVARCHAR(50) NOT NULL, "
				+ "trx_date TIMESTAMP NOT NULL, "
				+ "address NVARCHAR(100) NOT NULL, "
				+ "item_type NVARCHAR(20) NOT NULL, "
				+ "item_type_name NVARCHAR(50) NOT NULL, "
				+ "amount DECIMAL(16,4), "
				+ "client_id NVARCHAR(36) NOT NULL, "
				+ "user_name NVARCHAR(36) NOT NULL)";
		// This table and m56_abnormal_order use text ids and a user_name column, where the scan
		// and receipt tables use username.
		db.execSQL(sql);

		/* create table m56_abnormal_order */
		sql = " CREATE TABLE m56_abnormal_order ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "voyage_no NVARCHAR(50), "
				+ "item_no NVARCHAR(50) NOT NULL, "
				+ "vehicle_name NVARCHAR(50), "
				+ "driver_name NVARCHAR(50), "
				+ "cust_doc_no NVARCHAR(50), "
				+ "trx_date TIMESTAMP NOT NULL, "
				+ "address NVARCHAR(100) NOT NULL, "
				+ "damage_part NVARCHAR(20) NOT NULL, "
				+ "damage_part_name NVARCHAR(50) NOT NULL, "
				+ "damage_area NVARCHAR(20) NOT NULL, "
				+ "damage_area_name NVARCHAR(50) NOT NULL, "
				+ "damage_level NVARCHAR(20) NOT NULL, "
				+ "damage_level_name NVARCHAR(50) NOT NULL, "
				+ "damage_reason NVARCHAR(20) NOT NULL, "
				+ "damage_reason_name NVARCHAR(50) NOT NULL, "
				+ "deduct_amt DECIMAL(16,4), "
				+ "deduct_mode NVARCHAR(20), "
				+ "deduct_mode_name NVARCHAR(50), "
				+ "client_id NVARCHAR(36) NOT NULL, "
				+ "user_name NVARCHAR(36) NOT NULL)";
		db.execSQL(sql);

		/* create table m56_image */
		sql = " CREATE TABLE m56_image ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "master_id NVARCHAR(36) NOT NULL, "
				+ "trx_type NVARCHAR(50), "
				+ "trx_type_name NVARCHAR(60), "
				+ "image_thumb_url NVARCHAR(256) NOT NULL, "
				+ "image_origin_url NVARCHAR(256) NOT NULL, "
				+ "filename NVARCHAR(256), "
				+ "origin_filename NVARCHAR(256) NOT NULL, "
				+ "file_size INTEGER, "
				+ "upload_date BIGINT, "
				+ "upload_status NCHAR(1) DEFAULT '0')";
		// Images hang off a parent record through master_id. upload_date is an integer column, and
		// upload_status starts at '0' for every new row.
		db.execSQL(sql);

		/* create table m56_arrival */
		sql = " CREATE TABLE m56_arrival ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "order_id NVARCHAR(36), "
				+ "order_item_id NVARCHAR(36), "
				+ "item_no NVARCHAR(100) NOT NULL, "
				+ "arrival_date TIMESTAMP NOT NULL, "
				+ "arrival_desc VARCHAR(255), "
				+ "arrival_lat double, "
				+ "arrival_lng double, "
				+ "arrival_addr varchar(200), "
				+ "client_id NVARCHAR(36) NOT NULL, "
				+ "username NVARCHAR(60) NOT NULL)";

		// Arrival and signature rows store latitude and longitude as floating-point pairs next to
		// a free-text address, keyed by a text id.
		db.execSQL(sql);

		/* create table m56_receipt_til */
		sql = " CREATE TABLE m56_receipt_til ("
				+ "id NVARCHAR(36) PRIMARY KEY, "
				+ "order_id NVARCHAR(36), "
				+ "order_item_id NVARCHAR(36), "
				+ "item_no NVARCHAR(100) NOT NULL, "
				+ "sign_date TIMESTAMP NOT NULL, "
				+ "sign_contact_name VARCHAR(100), "
				+ "sign_desc VARCHAR(255), "
				+ "sign_lat double, "
				+ "sign_lng double, "
				+ "sign_addr varchar(200), "
				+ "client_id NVARCHAR(36) NOT NULL, "
				+ "username NVARCHAR(60) NOT NULL)";

		db.execSQL(sql);

		/* create table gps */
		sql = "CREATE TABLE gps("
				+ "t LONG PRIMARY KEY, "
				+ "source NVARCHAR(30), "
				+ "longitude double, "
				+ "latitude double, "
				+ "hasacc long, "
				+ "hasalt long, "
				+ "hasbea long, "
				+ "hasspe long, "
				+ "accuracy double, "
				+ "altitude double, "
				+ "bearing double, "
				+ "speed double, "
				+ "coord_type NVARCHAR(10), "
				+ "username NVARCHAR(60), "
				+ "sim_no NVARCHAR(100), "
				+ "device_no NVARCHAR(100), "
				+ "driver_id NVARCHAR(36), "
				+ "driver_name NVARCHAR(100), "
				+ "vehicle_id NVARCHAR(36), "
				+ "vehicle_name NVARCHAR(100));";

		// Each GPS fix is keyed by its t value, so a second row with the same t is rejected by the
		// primary key. The has* columns are integer values stored next to the accuracy, altitude,
		// bearing and speed they accompany.
		db.execSQL(sql);

	}

	/**
	 * Ignores oldVersion and newVersion: it drops every table and recreates the current schema.
	 * All local orders, scans, cached users and synced lists are therefore lost whenever
	 * DATABASE_VERSION changes. IF EXISTS keeps this working when a table is missing from the
	 * older file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS m56_order");
		db.execSQL("DROP TABLE IF EXISTS m56_order_status");
		db.execSQL("DROP TABLE IF EXISTS m56_scan");
		db.execSQL("DROP TABLE IF EXISTS m56_quick_scan");
		db.execSQL("DROP TABLE IF EXISTS m56_user");
		db.execSQL("DROP TABLE IF EXISTS m56_person");
		db.execSQL("DROP TABLE IF EXISTS m56_station");
		db.execSQL("DROP TABLE IF EXISTS m56_org");
		db.execSQL("DROP TABLE IF EXISTS m56_carrier");
		db.execSQL("DROP TABLE IF EXISTS m56_facility");
		db.execSQL("DROP TABLE IF EXISTS m56_vehicle");
		db.execSQL("DROP TABLE IF EXISTS m56_driver");
		db.execSQL("DROP TABLE IF EXISTS m56_lov");

		db.execSQL("DROP TABLE IF EXISTS m56_receipt");
		db.execSQL("DROP TABLE IF EXISTS m56_receipt_til");
		db.execSQL("DROP TABLE IF EXISTS m56_exception");
		db.execSQL("DROP TABLE IF EXISTS m56_abnormal_order");
		db.execSQL("DROP TABLE IF EXISTS m56_driving_charge");
		db.execSQL("DROP TABLE IF EXISTS m56_image");
		db.execSQL("DROP TABLE IF EXISTS m56_arrival");
		db.execSQL("DROP TABLE IF EXISTS gps");
		onCreate(db);

	}

	/**
	 * Builds an IN clause from List.toString. For ids [3, 5, 8] the text becomes (3, 5, 8), and
	 * the where clause becomes id in (3, 5, 8). Only the table's id column is matched. The return
	 * value is the number of rows SQLite reports as deleted.
	 */
	public int delete(String table_name, List<Long> ids) {
		String filt = ids.toString().replace('[', '(')
				.replace(']', ')');
		int count = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			count = db.delete(table_name, ("id in " + filt), null);
		} finally {
			db.close();
		}
		return count;
	}

	/***
	 * 为请求远程服务器准备运行环境，如网络检测、登录认证
	 * 
	 * @param callFrom
	 *            调用来自哪个方法
	 */
	public boolean checkForHttpRequest(String callFrom) {
		// Returns true only when the network is up and either the server session already belongs
		// to the current username or a fresh login with the stored credentials succeeds. The
		// checks run in that order, so with no network no HTTP request is made.
		boolean state = false;
		// 检查网络是否可用
		if (!MyContext.isNetworkEnable(context)) {
			MyContext.setResult(null, "NOT_NETWORK_ENABLE",
					"网络不可用!");
			this.sendMessage(MsgTypes.NOT_NETWORK_ENABLE, null);
		} else {
			// 检查登录状态
			if (isLoginServer(callFrom)) {
				state = true;
			} else {
				// When the session check fails, isLoginServer has already posted NOT_LOGIN_SERVER.
				// A handler can therefore receive that message followed by the result of this
				// login attempt.
				String username = MyContext.obj().getUsername();
				String password = MyContext.obj().getPassword();
				state = loginServer(username, password);
			}
		}
		return state;
	}

	/***
	 * 检查是否已成功登录到服务器,可以在请求的任意时候使用此方法
	 * 
	 * @param calledFrom
	 *            : 请求来自哪个方法
	 */
	public boolean isLoginServer(String calledFrom) {
		// Asks the server which username owns the current HttpClient session. True needs HTTP 200,
		// status Success and a value equal to the locally stored username, so a session held by
		// another user counts as not logged in.
		Log.i("isLoginServer", "Call from:" + calledFrom);
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpGet httpGet = new HttpGet(MyContext.SERVER_HOST
				+ "/services/currentUsername");
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if ("Success".equals(status)) {
					String v = json.getString("value");
					String username = MyContext.obj().getUsername();
					if (username != null && username.equals(v)) {
						return true;
					}
				}
			}
		} catch (ClientProtocolException e) {
			// Transport and parse failures return false at once, without setting a result or
			// posting NOT_LOGIN_SERVER. Only a reply that arrives but does not match reaches the
			// notification below.
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		MyContext.setResult(null, "NOT_LOGIN_SERVER", "还未登录服务器!");
		this.sendMessage(MsgTypes.NOT_LOGIN_SERVER, null);
		return false;
	}

	/***
	 * 登录到服务器
	 */
	public boolean loginServer(String username, String password) {
		// Posts the credentials as the form fields user_name and password. The endpoint gains a
		// loginRole parameter chosen by MyContext.APP_MODE; other modes send none.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		nvps.add(new BasicNameValuePair("user_name", username));
		nvps.add(new BasicNameValuePair("password", password));

		String urlStr = "/index.jsp?module=User&action=Authenticate&loginType=mobile";
		if (MyContext.APP_MODE == 4
				|| MyContext.APP_MODE == 7) {
			urlStr += "&loginRole=cust";
		} else if (MyContext.APP_MODE == 5) {
			urlStr += "&loginRole=drv";
		}
		try {
			HttpClient httpClient = MyContext.obj().getHttpClient();
			HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST + urlStr);
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				Log.i("登录返回的信息：", "" + json);
				String status = json.getString("status");
				// Any status other than Error counts as a successful login, not only Success. The
				// server's value object becomes the session environment. The credentials are kept
				// in MyContext so checkForHttpRequest can log in again, and saveUser caches them
				// so findUserEnv can match them offline.
				if (!"Error".equals(status)) {
					JSONObject env = json.getJSONObject("value");
					MyContext.obj().assignEnvInfo(env);
					MyContext.obj().setAttr(MyContext.USERNAME, username);
					MyContext.obj().setAttr("password", password);

					JSONArray tenants = json.optJSONArray("tenants");
					saveUser(username, password, env, tenants);

					// 已成功登录到服务器！
					MyContext.setResult(null,
							"LOGIN_SERVER_SUCCESS",
							"已成功登录到服务器!");
					if (handler != null) {
						Message msg = Message.obtain();
						msg.what = MsgTypes.LOGIN_SERVER_SUCCESS;
						msg.obj = "已成功登录到服务器!";
						handler.sendMessage(msg);
					}

					return true;
				} else {
					// getString throws when errorCode is missing, which sends the reply into the
					// catch block below as NETWORK_ERROR. INVALID_USER and NO_SERVICE both post
					// USER_OR_PASSWORD_ERROR; NO_SERVICE uses the server's msg text. Any other
					// code returns false without a handler message.
					String wrongInfo = json.getString("errorCode");
					if (wrongInfo.equals("INVALID_USER")
							|| wrongInfo == "INVALID_USER") {
						MyContext.setResult(null,
								"USER_OR_PASSWORD_ERROR",
								"用户或密码错误!");
						if (handler != null) {
							Message msg = Message.obtain();
							msg.what = MsgTypes.USER_OR_PASSWORD_ERROR;
							msg.obj = "用户或密码错误!";
							handler.sendMessage(msg);
						}
					} else if (wrongInfo.equals("NO_SERVICE")
							|| wrongInfo == "NO_SERVICE") {
						MyContext.setResult(null,
								"USER_HAS_EXPIRED", "系统用户到期!");
						if (handler != null) {
							Message msg = Message.obtain();
							msg.what = MsgTypes.USER_OR_PASSWORD_ERROR;
							msg.obj = json.getString("msg");
							handler.sendMessage(msg);
						}
					}
					return false;
				}
			} else {

				// A non-200 status returns false without setting a result or notifying the
				// handler.
				return false;
			}
		} catch (Exception ex) {
			// Every exception thrown in the try block ends here and is reported as NETWORK_ERROR,
			// whether the connection failed or the reply JSON could not be read.
			MyContext.setResult(null, "NETWORK_ERROR",
					"登录失败!请检查网络连接。");
			if (handler != null) {
				Message msg = Message.obtain();
				msg.what = MsgTypes.NETWORK_ERROR;
				msg.obj = "登录失败!请检查网络连接。";
				handler.sendMessage(msg);
			}
			ex.printStackTrace();
			return false;
		}

	}

	/***
	 * 对已登录的环境会话切换租户
	 * 
	 * @param client_id
	 *            :租户id
	 */
	public boolean switchTenant(String client_id) {
		// Moves the server session to another client id. On any status other than Error it
		// replaces the environment and saves the cached user row again with the new env and tenant
		// list, using the credentials already in MyContext. client_id travels in the query string,
		// not in the form body.
		try {
			HttpClient httpClient = MyContext.obj().getHttpClient();
			HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
					+ "/index.jsp?module=User&action=Switch&"
					+ "loginType=mobile&client_id=" + client_id);
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if (!"Error".equals(status)) {
					JSONObject env = json.getJSONObject("value");
					MyContext.obj().assignEnvInfo(env);

					JSONArray tenants = json.optJSONArray("tenants");
					String username = MyContext.obj().getUsername();
					String password = MyContext.obj().getPassword();

					saveUser(username, password, env, tenants);

					MyContext.setResult(null,
							"SWITCH_TENANT_SUCCESS",
							"已成功切换租户!");
					if (handler != null) {
						Message msg = Message.obtain();
						msg.what = MsgTypes.SWITCH_TENANT_SUCCESS;
						msg.obj = "已成功切换客户!";
						handler.sendMessage(msg);
					}
					return true;
				} else {
					MyContext.setResult(null,
							"SWITCH_TENANT_ERROR", "切换租户出错!");
					if (handler != null) {
						Message msg = Message.obtain();
						msg.what = MsgTypes.SWITCH_TENANT_FAILED;
						msg.obj = "切换客户出错!";
						handler.sendMessage(msg);
					}
					return false;
				}
			} else {

				return false;
			}

		} catch (Exception ex) {
			MyContext.setResult(null, "NETWORK_ERROR",
					"切换租户出错!");
			if (handler != null) {
				Message msg = Message.obtain();
				msg.what = MsgTypes.NETWORK_ERROR;
				msg.obj = "切换租户出错!";
				handler.sendMessage(msg);
			}
			ex.printStackTrace();
			return false;
		}
	}

	/***
	 * 对已登录的环境会话切换网点
	 * 
	 * @param org_id
	 *            : 组织id
	 */
	public boolean switchOrg(String org_id) {
		// Follows the same flow as switchTenant, for an organisation id. Success reassigns the env
		// and saves the user row again; an Error status posts SWITCH_ORG_FAILED; exceptions post
		// NETWORK_ERROR.
		try {
			HttpClient httpClient = MyContext.obj().getHttpClient();
			HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
					+ "/index.jsp?module=User&action=SwitchOrg&"
					+ "loginType=mobile&org_id=" + org_id);
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if (!"Error".equals(status)) {
					JSONObject env = json.getJSONObject("value");
					MyContext.obj().assignEnvInfo(env);

					JSONArray tenants = json.optJSONArray("tenants");
					String username = MyContext.obj().getUsername();
					String password = MyContext.obj().getPassword();

					saveUser(username, password, env, tenants);

					MyContext.setResult(null,
							"SWITCH_ORG_SUCCESS", "已成功切换网点!");
					if (handler != null) {
						Message msg = Message.obtain();
						msg.what = MsgTypes.SWITCH_ORG_SUCCESS;
						msg.obj = "已成功切换网点!";
						handler.sendMessage(msg);
					}
					return true;
				} else {
					MyContext
							.setResult(null,
									"SWITCH_ORG_ERROR",
									"切换网点出错!");
					if (handler != null) {
						Message msg = Message.obtain();
						msg.what = MsgTypes.SWITCH_ORG_FAILED;
						msg.obj = "切换网点出错!";
						handler.sendMessage(msg);
					}
					return false;
				}
			} else {

				return false;
			}

		} catch (Exception ex) {
			MyContext.setResult(null, "NETWORK_ERROR",
					"切换网点出错!");
			if (handler != null) {
				Message msg = Message.obtain();
				msg.what = MsgTypes.NETWORK_ERROR;
				msg.obj = "切换网点出错!";
				handler.sendMessage(msg);
			}
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Serialises the object with toString and forwards it. A null object stays null, and the data
	 * field is then built from a null value.
	 */
	public JSONObject httpInvoke(String serviceUrl, JSONObject jsonArgs,
			boolean isForApiKey) {
		String args = null;
		if (jsonArgs != null)
			args = jsonArgs.toString();
		return httpInvoke(serviceUrl, args, isForApiKey);
	}

	/**
	 * Array form of the overload above, with the same null handling.
	 */
	public JSONObject httpInvoke(String serviceUrl, JSONArray jsonArgs,
			boolean isForApiKey) {
		String args = null;
		if (jsonArgs != null)
			args = jsonArgs.toString();
		return httpInvoke(serviceUrl, args, isForApiKey);
	}

	/**
	 * Shortcut for calls that rely on the logged-in session rather than the API-key header.
	 */
	public JSONObject httpInvoke(String serviceUrl, String jsonArgs) {
		return httpInvoke(serviceUrl, jsonArgs, false);
	}

	/**
	 * Without the API-key flag the call first passes checkForHttpRequest, and returns null when
	 * the network or login check fails. It then posts jsonArgs as the form field data to
	 * SERVER_HOST plus serviceUrl, for up to four attempts.
	 */
	public JSONObject httpInvoke(String serviceUrl, String jsonArgs,
			boolean isForApiKey) {
		if (!isForApiKey && !this.checkForHttpRequest("httpInvoke"))
			return null;
		boolean _isCanceled = false;
		int _commited_failed = 0;
		JSONObject js_result = null;
		// _commited_failed grows on every non-200 reply, every unknown status and every exception,
		// and the loop stops once it exceeds 3. Starting from 0, attempts run at counts 0, 1, 2
		// and 3, so the fourth failure ends the loop. Success returns at once. Error stops the
		// loop without another attempt and keeps that reply as the result.
		while (!_isCanceled) {
			if (_commited_failed > 3)
				break;

			try {
				HttpClient httpClient = MyContext.obj().getHttpClient();
				HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
						+ serviceUrl);
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				// Arguments always travel as the single form field data, encoded in UTF-8. The
				// explicit Content-Type header states the same charset.
				nameValuePair.add(new BasicNameValuePair("data", jsonArgs));
				httpPost.setEntity(new UrlEncodedFormEntity(
						nameValuePair, "UTF-8"));
				httpPost.setHeader("Content-Type",
						"application/x-www-form-urlencoded; charset=utf-8");
				// With the API-key flag the session check is skipped. The request carries Basic
				// authorization built from MyContext.AUTH_CODE through StringUtil.encodeBase64.
				if (isForApiKey) {
					String auth_code = StringUtil
							.encodeBase64(MyContext.AUTH_CODE);
					httpPost.setHeader("Authorization", "Basic " + auth_code);
				}
				HttpResponse response = httpClient.execute(httpPost);
				if (HttpStatus.SC_OK == response.getStatusLine()
						.getStatusCode()) {
					String result = EntityUtils.toString(response.getEntity());
					// js_result keeps the last parsed reply, so after an unknown status followed
					// by an exception it still holds that reply. The error object built in the
					// catch block is created only when nothing has been parsed yet.
					js_result = new JSONObject(result);

					String status = js_result.getString("status");
					if ("Success".equals(status)) {
						return js_result;
					} else if ("Error".equals(status)) {
						break;
					} else {
						_commited_failed++;
					}
				} else {
					_commited_failed++;
				}

			} catch (Exception e) {
				// After an exception the loop waits 500 ms before the next attempt; non-200
				// replies and unknown statuses are retried immediately.
				_commited_failed++;
				if (js_result == null) {
					try {
						js_result = new JSONObject();
						js_result.put("status", "Error");
						js_result.put("message", e.getMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Reached for every outcome except Success. The handler gets HTTP_INVOKE_FAIL with the
		// result's message when present, a generic text otherwise, and a null payload when
		// js_result is null, as after four non-200 replies. The returned object can be an Error
		// reply, a built error object or null.
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = MsgTypes.HTTP_INVOKE_FAIL;
			try {
				if (js_result != null) {
					if (js_result.has("message"))
						msg.obj = js_result.getString("message");
					else
						msg.obj = "远程调用出错!";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendMessage(msg);
		}

		return js_result;
	}

	public Map<String, Object> serviceInvoke(String serviceName,
			String methodName, JSONObject params) {
		return serviceInvoke(serviceName, methodName, params, false, null);
	}

	public Map<String, Object> serviceInvoke(String serviceName,
			String methodName, JSONObject params, String defaultErrMsg) {
		return serviceInvoke(serviceName, methodName, params, false, defaultErrMsg);
	}
	
	/**
	 * Calls /services/<serviceName>/<methodName> through httpInvoke and turns the outcome into a
	 * map. On Success, Util.toMap converts the value object, and the map stays empty when value is
	 * absent. Otherwise the map holds only error_msg: the reply's message, else defaultErrMsg,
	 * else a fixed text. A null reply, such as after a failed login check, also gives the fixed
	 * text. Failure shows only as the error_msg key; nothing is thrown.
	 */
	public Map<String, Object> serviceInvoke(String serviceName,
			String methodName, JSONObject params, boolean isForApiKey, String defaultErrMsg) {
		Map<String, Object> rtnMap = new HashMap<String, Object>();

		try {
			JSONObject json = this.httpInvoke(String.format(
					"/services/%s/%s", serviceName, methodName), params, isForApiKey);
			if (json != null) {
				String status = json.getString("status");
				if ("Success".equals(status)) {
					JSONObject jval = json.optJSONObject("value");
					if (jval != null)
						rtnMap = Util.toMap(jval);
				} else {

					if (json.has("message"))
						rtnMap.put("error_msg", json.getString("message"));

					if (!rtnMap.containsKey("error_msg"))
						rtnMap.put("error_msg", defaultErrMsg == null ? "远程调用失败，请稍后重试或联系技术支持！" : defaultErrMsg);
				}
			} else {
				rtnMap.put("error_msg", "远程调用失败，请稍后重试或联系技术支持！");
			}
		} catch (Exception ex) {
			// Any exception replaces the map with one holding the exception's message, and that
			// message can itself be null.
			rtnMap = new HashMap<String, Object>();
			rtnMap.put("error_msg", ex.getMessage());
			Log.e("BasicDao.serviceInvoke", ex.getStackTrace() + "");
			return rtnMap;
		}

		return rtnMap;
	}

	public Map<String, Object> serviceInvoke(String serviceName,
			String methodName, JSONArray params) {
		return serviceInvoke(serviceName, methodName, params, false, null);
	}
	
	public Map<String, Object> serviceInvoke(String serviceName,
			String methodName, JSONArray params, String defaultErrMsg) {
		return serviceInvoke(serviceName, methodName, params, false, defaultErrMsg);
	}
	
	/**
	 * Same contract as the JSONObject overload, except that on Success the value must be a JSON
	 * object. getJSONObject throws when it is missing or of another type, so the result is an
	 * error_msg entry from the catch block instead of an empty map.
	 */
	public Map<String, Object> serviceInvoke(String serviceName,
			String methodName, JSONArray params, boolean isForApiKey, String defaultErrMsg) {
		Map<String, Object> rtnMap = null;

		try {
			JSONObject json = this.httpInvoke(String.format(
					"/services/%s/%s", serviceName, methodName), params, isForApiKey);
			if (json != null) {
				String status = json.getString("status");
				if ("Success".equals(status)) {
					JSONObject jval = json.getJSONObject("value");
					if (jval != null)
						rtnMap = Util.toMap(jval);
				} else {
					rtnMap = new HashMap<String, Object>();
					if (json.has("message"))
						rtnMap.put("error_msg", json.getString("message"));

					if (!rtnMap.containsKey("error_msg"))
						rtnMap.put("error_msg", defaultErrMsg == null ? "远程调用失败，请稍后重试或联系技术支持！" : defaultErrMsg);
				}
			} else {
				rtnMap = new HashMap<String, Object>();
				rtnMap.put("error_msg", "远程调用失败，请稍后重试或联系技术支持！");
			}
		} catch (Exception e) {
			rtnMap = new HashMap<String, Object>();
			rtnMap.put("error_msg", e.getMessage());
			Log.e("BasicDao.serviceInvoke", e.getStackTrace() + "");
		}

		return rtnMap;
	}

	/**
	 * Returns one page of persons owned by the current organisation, as a map holding list and
	 * totalRecords. filt is appended verbatim as an extra condition, so it must be a complete SQL
	 * expression using the alias o. Its values cannot be bound, because whereArgs carries only the
	 * org id.
	 */
	public Map<String, Object> listPersons(String filt, int offset, int rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		int totalRecords = 0;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT o.id, o.code, o.name, username FROM m56_person o");

			String whereStr = " WHERE o.owner_org_id=?";
			String[] whereArgs = new String[] { String.valueOf(MyContext
					.obj().getOrg().getId()) };
			if (filt != null)
				whereStr += " AND " + filt;

			// Uses SQLite's two-argument limit, in which the offset comes first. With offset 20
			// and rows 10 the query returns rows 21 to 30 in name order.
			String _order = " ORDER BY o.name limit " + offset + ", " + rows;
			sql.append(whereStr).append(_order);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			// seq_no restarts at 1 on every page rather than continuing from offset, so the page
			// in the example above numbers its rows 1 to 10.
			int i = 1;
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seq_no", i++);
				map.put("id", cursor.getString(0));
				map.put("code", cursor.getString(1));
				map.put("name", cursor.getString(2));
				map.put("username", cursor.getString(3));

				list.add(map);
			}

			// 计算总记录数
			sql = new StringBuilder("SELECT count(1) FROM m56_person o ");
			// The count reuses the same where clause and arguments without the limit. totalRecords
			// is therefore the full number of matches, which together with rows gives the page
			// count.
			sql.append(whereStr);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			cursor.moveToFirst();
			totalRecords = cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("list", list);
		result.put("totalRecords", totalRecords);
		return result;
	}

	/**
	 * Replaces the cached persons of the current client with the server's list. Returns the number
	 * of insert calls made, or 0 when the network or login check fails. The body is the data field
	 * holding a client_id literal built by string concatenation.
	 */
	public int syncPersonsFromServer() {
		if (!this.checkForHttpRequest("syncPersonsFromServer"))
			return 0;
		int count = 0;
		String client_id = MyContext.obj().getClient().getId();
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/base.Person/findPersons");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", "{client_id: \""
				+ client_id + "\"}"));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);

			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if ("Success".equals(status)) {
					JSONArray jary = json.getJSONArray("value");
					if (jary != null) {
						int size = jary.length();
						SQLiteDatabase db = null;
						try {
							// clear m56_person table
							db = this.getWritableDatabase();
							// The delete runs before any insert and touches only this client's
							// rows. If parsing stops partway, the table holds only the rows
							// written so far for this client.
							String sql = "delete from m56_person where client_id=?";
							db.execSQL(sql, new Object[] { client_id });

							// insert new datas
							for (int i = 0; i < size; i++) {
								JSONObject o = jary.getJSONObject(i);
								ContentValues values = new ContentValues();
								values.put("id", o.getString("id"));
								values.put("code", o.getString("code"));
								values.put("name", o.getString("name"));
								// optString with a null fallback stores SQL NULL for a missing
								// username, owner_org_id or org_id. getString on id, code or name
								// throws instead, and that ends the rest of the loop.
								values.put("username",
										o.optString("username", null));
								values.put("owner_org_id",
										o.optString("owner_org_id", null));
								values.put("org_id",
										o.optString("org_id", null));
								values.put("client_id", client_id);
								// Each row gets its own transaction, so rows inserted before a
								// failure stay committed. count grows after every insert call,
								// whatever db.insert returns.
								db.beginTransaction();
								db.insert("m56_person", null, values);
								db.setTransactionSuccessful();
								db.endTransaction();
								count++;
							}
						} finally {
							db.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return count;
	}

	/**
	 * Uses the same paging, filt and seq_no rules as listPersons, but scopes the rows by the
	 * current client id. Each row carries address parts, org_id, tree_level and full_name.
	 */
	public Map<String, Object> listStations(String filt, int offset, int rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		int totalRecords = 0;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT o.id, o.code, o.name," + " o.province_id, o.province_name,"
					+ " o.city_id, o.city_name,"
					+ " o.district_id, o.district_name,"
					+ " o.org_id, o.tree_level, o.full_name FROM m56_station o");

			String whereStr = " WHERE o.client_id=?";
			String[] whereArgs = new String[] { MyContext.obj().getClient()
					.getId() };
			if (filt != null)
				whereStr += " AND " + filt;

			String _order = " ORDER BY o.name limit " + offset + ", " + rows;
			sql.append(whereStr).append(_order);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			int i = 1;
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seq_no", i++);
				map.put("id", cursor.getString(0));
				map.put("code", cursor.getString(1));
				map.put("name", cursor.getString(2));
				map.put("province_id", cursor.getString(3));
				map.put("province_name", cursor.getString(4));
				map.put("city_id", cursor.getString(5));
				map.put("city_name", cursor.getString(6));
				map.put("district_id", cursor.getString(7));
				map.put("district_name", cursor.getString(8));
				map.put("org_id", cursor.getString(9));
				map.put("tree_level", cursor.getInt(10));
				map.put("full_name", cursor.getString(11));

				list.add(map);
			}

			// 计算总记录数
			sql = new StringBuilder("SELECT count(1) FROM m56_station o ");
			sql.append(whereStr);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			cursor.moveToFirst();
			totalRecords = cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("list", list);
		result.put("totalRecords", totalRecords);
		return result;
	}

	/**
	 * Replaces the current client's stations. Unlike the other sync methods, each row has its own
	 * try block, and the first failure stops the loop, for example a missing required field or a
	 * duplicate id. Rows already inserted stay and are counted. Failures outside the loop are
	 * swallowed, and the method returns the count reached.
	 */
	public int syncStationsFromServer() {
		if (!this.checkForHttpRequest("syncStationsFromServer"))
			return 0;
		int count = 0;
		String client_id = MyContext.obj().getClient().getId();
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/base.Facility/findStations");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", "{client_id: \""
				+ client_id + "\"}"));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if ("Success".equals(status)) {
					JSONArray jary = json.getJSONArray("value");
					Log.i("values的值是：", "" + jary);
					if (jary != null) {
						int size = jary.length();
						SQLiteDatabase db = null;
						try {
							// clear m56_station table
							db = this.getWritableDatabase();
							String sql = "delete from m56_station WHERE client_id=?";
							db.execSQL(sql, new Object[] { client_id });
							// insert new datas
							for (int i = 0; i < size; i++) {
								try {
									JSONObject o = jary.getJSONObject(i);
									if (o.getString("name") == null
											|| o.getString("id") == null)
										continue;
									ContentValues values = new ContentValues();
									values.put("id", o.getString("id"));
									values.put("code", o.getString("code"));
									values.put("name", o.getString("name"));
									values.put("province_id",
											o.getString("province_id"));
									values.put("province_name",
											o.getString("province_name"));
									values.put("city_id",
											o.optString("city_id"));
									values.put("city_name",
											o.optString("city_name"));
									values.put("district_id",
											o.optString("district_id"));
									values.put("district_name",
											o.optString("district_name"));
									values.put("org_id",
											o.getString("org_id"));

									// tree_level arrives as a string and goes into an INTEGER
									// column. SQLite's column affinity stores numeric text there
									// as an integer.
									values.put("tree_level",
											o.getString("tree_level"));
									values.put("full_name",
											o.getString("full_name"));
									// This second put replaces the org_id set a few lines above,
									// so the stored value comes from optString with a null
									// fallback.
									values.put("org_id",
											o.optString("org_id", null));
									values.put("client_id", client_id);
									// detail_address takes location_name. optString without a
									// fallback yields an empty string when the key is absent.
									values.put("detail_address",
											o.optString("location_name"));
									Log.i("-----地址-----",
											o.optString("location_name"));
									// Unlike insert, insertOrThrow raises an exception on a
									// constraint failure such as a duplicate id, and the per-row
									// catch turns that into the end of the loop.
									db.insertOrThrow("m56_station", null,
											values);
									count++;
								} catch (Exception ex) {
									ex.printStackTrace();
									break;
								}
							}
						} finally {
							db.close();
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Pages through the current client's organisations ordered by full_name, not name. The filt,
	 * offset and seq_no rules are the same as in listPersons.
	 */
	public Map<String, Object> listOrgs(String filt, int offset, int rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		int totalRecords = 0;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT o.id, o.code, o.name, o.tree_level, o.full_name FROM m56_org o");

			String whereStr = " WHERE o.client_id=?";
			String[] whereArgs = new String[] { MyContext.obj().getClient()
					.getId() };
			if (filt != null)
				whereStr += " AND " + filt;

			String _order = " ORDER BY o.full_name limit " + offset + ", "
					+ rows;
			sql.append(whereStr).append(_order);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			int i = 1;
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seq_no", i++);
				map.put("id", cursor.getString(0));
				map.put("code", cursor.getString(1));
				map.put("name", cursor.getString(2));
				map.put("tree_level", cursor.getInt(3));
				map.put("full_name", cursor.getString(4));

				list.add(map);
			}

			// 计算总记录数
			sql = new StringBuilder("SELECT count(1) FROM m56_org o ");
			sql.append(whereStr);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			cursor.moveToFirst();
			totalRecords = cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("list", list);
		result.put("totalRecords", totalRecords);
		return result;
	}

	/**
	 * Replaces the current client's organisations with the server's list. A failed insert or a
	 * missing field throws out of the loop into an empty catch, so the method returns, without any
	 * log, the number of rows written before that point.
	 */
	public int syncOrgsFromServer() {
		if (!this.checkForHttpRequest("syncOrgsFromServer"))
			return 0;
		int count = 0;
		String client_id = MyContext.obj().getClient().getId();
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/base.Organization/findOrgs");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", "{client_id: \""
				+ client_id + "\"}"));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if ("Success".equals(status)) {
					JSONArray jary = json.getJSONArray("value");
					if (jary != null) {
						int size = jary.length();
						SQLiteDatabase db = null;
						try {
							// clear m56_org table
							db = this.getWritableDatabase();
							String sql = "delete from m56_org where client_id=?";
							db.execSQL(sql, new Object[] { client_id });
							// insert new datas
							for (int i = 0; i < size; i++) {
								JSONObject o = jary.getJSONObject(i);
								if (o.getString("name") == null
										|| o.getString("id") == null)
									continue;
								ContentValues values = new ContentValues();
								values.put("id", o.getString("id"));
								values.put("code", o.getString("code"));
								values.put("name", o.getString("name"));
								values.put("tree_level",
										o.getString("tree_level"));
								values.put("full_name",
										o.getString("full_name"));
								values.put("org_id",
										o.optString("org_id", null));
								values.put("client_id", client_id);
								db.beginTransaction();
								db.insertOrThrow("m56_org", null, values);
								db.setTransactionSuccessful();
								db.endTransaction();
								count++;
							}
						} finally {
							db.close();
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Returns a page of the current client's vehicles with the primary driver's id and name,
	 * sorted by name ascending. Paging follows listPersons.
	 */
	public Map<String, Object> listVehicles(String filt, int offset, int rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		int totalRecords = 0;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT o.id, o.code, o.name, "
					+ "o.prim_driver_id, o.prim_driver_name" + " FROM m56_vehicle o");

			String whereStr = " WHERE o.client_id=?";
			String[] whereArgs = new String[] { MyContext.obj().getClient()
					.getId() };
			if (filt != null)
				whereStr += " AND " + filt;

			String _order = " ORDER BY o.name ASC limit " + offset + ", "
					+ rows;
			sql.append(whereStr).append(_order);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			int i = 1;
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seq_no", i++);
				map.put("id", cursor.getString(0));
				map.put("code", cursor.getString(1));
				map.put("name", cursor.getString(2));
				map.put("prim_driver_id", cursor.getString(3));
				map.put("prim_driver_name", cursor.getString(4));
				list.add(map);
			}

			// 计算总记录数
			sql = new StringBuilder("SELECT count(1) FROM m56_vehicle o ");
			sql.append(whereStr);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			cursor.moveToFirst();
			totalRecords = cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("list", list);
		result.put("totalRecords", totalRecords);
		return result;
	}

	/**
	 * Uses the same delete-then-insert flow for the current client as syncOrgsFromServer, except
	 * that exceptions are printed rather than swallowed.
	 */
	public int syncVehiclesFromServer() {
		if (!this.checkForHttpRequest("syncVehiclesFromServer"))
			return 0;
		int count = 0;
		String client_id = MyContext.obj().getClient().getId();
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/base.Vehicle/findVehicles");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", "{client_id: \""
				+ client_id + "\"}"));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if ("Success".equals(status)) {
					JSONArray jary = json.getJSONArray("value");
					if (jary != null) {
						int size = jary.length();
						SQLiteDatabase db = null;
						try {
							// clear m56_vehicle table
							db = this.getWritableDatabase();
							String sql = "delete from m56_vehicle where client_id=?";
							db.execSQL(sql, new Object[] { client_id });

							// insert new datas
							for (int i = 0; i < size; i++) {
								JSONObject o = jary.getJSONObject(i);
								if (o.getString("name") == null
										|| o.getString("id") == null)
									continue;
								ContentValues values = new ContentValues();
								values.put("id", o.getString("id"));
								values.put("code", o.getString("code"));
								values.put("name", o.getString("name"));
								// The primary driver fields are written only when the server sends
								// them, so the columns stay NULL otherwise.
								if (o.has("prim_driver_id"))
									values.put("prim_driver_id",
											o.getString("prim_driver_id"));
								if (o.has("prim_driver_name"))
									values.put("prim_driver_name",
											o.getString("prim_driver_name"));
								values.put("org_id",
										o.optString("org_id", null));
								values.put("client_id", client_id);
								db.beginTransaction();
								db.insertOrThrow("m56_vehicle", null, values);
								db.setTransactionSuccessful();
								db.endTransaction();
								count++;
							}
						} finally {
							db.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns a page of the current client's drivers with identity, licence and file numbers.
	 * Paging follows listPersons.
	 */
	public Map<String, Object> listDrivers(String filt, int offset, int rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		int totalRecords = 0;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT o.id, o.code, o.name, "
					+ "o.id_no, o.license_no, o.file_no FROM m56_driver o");

			String whereStr = " WHERE o.client_id=?";
			String[] whereArgs = new String[] { MyContext.obj().getClient()
					.getId() };
			if (filt != null)
				whereStr += " AND " + filt;

			String _order = " ORDER BY o.name limit " + offset + ", " + rows;
			sql.append(whereStr).append(_order);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			int i = 1;
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seq_no", i++);
				map.put("id", cursor.getString(0));
				map.put("code", cursor.getString(1));
				map.put("name", cursor.getString(2));
				map.put("id_no", cursor.getString(3));
				map.put("license_no", cursor.getString(4));
				map.put("file_no", cursor.getString(5));

				list.add(map);
			}

			// 计算总记录数
			sql = new StringBuilder("SELECT count(1) FROM m56_driver o ");
			sql.append(whereStr);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			cursor.moveToFirst();
			totalRecords = cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("list", list);
		result.put("totalRecords", totalRecords);
		return result;
	}

	public int syncDriversFromServer() {
		if (!this.checkForHttpRequest("syncDriversFromServer"))
			return 0;
		int count = 0;
		String client_id = MyContext.obj().getClient().getId();
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/base.Driver/findDrivers");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", "{client_id: \""
				+ client_id + "\"}"));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if ("Success".equals(status)) {
					JSONArray jary = json.getJSONArray("value");
					if (jary != null) {
						int size = jary.length();
						SQLiteDatabase db = null;
						try {
							// clear m56_driver table
							db = this.getWritableDatabase();
							String sql = "delete from m56_driver where client_id=?";
							db.execSQL(sql, new Object[] { client_id });

							// insert new datas
							for (int i = 0; i < size; i++) {
								JSONObject o = jary.getJSONObject(i);
								ContentValues values = new ContentValues();
								values.put("id", o.getString("id"));
								// A missing code is stored as the fixed text xxx. id_no,
								// license_no and file_no are written only when present and stay
								// NULL otherwise.
								if (o.has("code"))
									values.put("code", o.getString("code"));
								else
									values.put("code", "xxx");
								values.put("name", o.getString("name"));
								if (o.has("id_no"))
									values.put("id_no", o.getString("id_no"));
								if (o.has("license_no"))
									values.put("license_no",
											o.getString("license_no"));
								if (o.has("file_no"))
									values.put("file_no",
											o.getString("file_no"));
								values.put("org_id",
										o.optString("org_id", null));
								values.put("client_id", client_id);
								db.beginTransaction();
								// Uses insert rather than insertOrThrow, so a duplicate id does
								// not stop the loop. SQLite rejects that row, and it is still
								// counted.
								db.insert("m56_driver", null, values);
								db.setTransactionSuccessful();
								db.endTransaction();
								count++;
							}
						} finally {
							db.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns a page of the current client's carriers with id, code and name only. Paging follows
	 * listPersons.
	 */
	public Map<String, Object> listCarriers(String filt, int offset, int rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		int totalRecords = 0;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT o.id, o.code, o.name FROM m56_carrier o");

			String whereStr = " WHERE o.client_id=?";
			String[] whereArgs = new String[] { MyContext.obj().getClient()
					.getId() };
			if (filt != null)
				whereStr += " AND " + filt;

			String _order = " ORDER BY o.name ASC limit " + offset + ", "
					+ rows;
			sql.append(whereStr).append(_order);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			int i = 1;
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seq_no", i++);
				map.put("id", cursor.getString(0));
				map.put("code", cursor.getString(1));
				map.put("name", cursor.getString(2));

				list.add(map);
			}

			// 计算总记录数
			sql = new StringBuilder("SELECT count(1) FROM m56_carrier o ");
			sql.append(whereStr);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			cursor.moveToFirst();
			totalRecords = cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("list", list);
		result.put("totalRecords", totalRecords);
		return result;
	}

	public int syncCarriersFromServer() {
		if (!this.checkForHttpRequest("syncCarriersFromServer"))
			return 0;
		int count = 0;
		String client_id = MyContext.obj().getClient().getId();
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/base.Carrier/findCarriers");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", "{client_id: \""
				+ client_id + "\"}"));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if ("Success".equals(status)) {
					JSONArray jary = json.getJSONArray("value");
					if (jary != null) {
						int size = jary.length();
						SQLiteDatabase db = null;
						try {
							// clear m56_carrier table
							db = this.getWritableDatabase();

							String sql = "delete from m56_carrier where client_id=?";
							db.execSQL(sql, new Object[] { client_id });

							// insert new datas
							for (int i = 0; i < size; i++) {
								JSONObject o = jary.getJSONObject(i);
								if (o.getString("name") == null
										|| o.getString("id") == null)
									continue;
								ContentValues values = new ContentValues();
								values.put("id", o.getString("id"));
								// As for drivers, a carrier without a code is stored with the
								// fixed text xxx, so the list method always returns some code.
								if (o.has("code"))
									values.put("code", o.getString("code"));
								else
									values.put("code", "xxx");
								values.put("name", o.getString("name"));
								values.put("org_id",
										o.optString("org_id", null));
								values.put("client_id", client_id);
								db.beginTransaction();
								db.insertOrThrow("m56_carrier", null, values);
								db.setTransactionSuccessful();
								db.endTransaction();
								count++;
							}
						} finally {
							db.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns a page of the current client's facilities with party and contact details. Paging
	 * follows listPersons.
	 */
	public Map<String, Object> listFacilities(String filt, int offset, int rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		int totalRecords = 0;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT o.id, o.code, o.name, "
					+ "o.party_id, o.party_name, "
					+ "o.contact_id, o.contact_name, o.phones" + " FROM m56_facility o");

			String whereStr = " WHERE o.client_id=?";
			String[] whereArgs = new String[] { MyContext.obj().getClient()
					.getId() };
			if (filt != null)
				whereStr += " AND " + filt;

			String _order = " ORDER BY o.name ASC limit " + offset + ", "
					+ rows;
			sql.append(whereStr).append(_order);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			int i = 1;
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seq_no", i++);
				map.put("id", cursor.getString(0));
				map.put("code", cursor.getString(1));
				map.put("name", cursor.getString(2));
				map.put("party_id", cursor.getString(3));
				map.put("party_name", cursor.getString(4));
				map.put("contact_id", cursor.getString(5));
				map.put("contact_name", cursor.getString(6));
				map.put("phones", cursor.getString(7));

				list.add(map);
			}

			// 计算总记录数
			sql = new StringBuilder("SELECT count(1) FROM m56_facility o ");
			sql.append(whereStr);
			cursor = db.rawQuery(sql.toString(), whereArgs);
			cursor.moveToFirst();
			totalRecords = cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("list", list);
		result.put("totalRecords", totalRecords);
		return result;
	}

	/**
	 * Refreshes the facilities of one party. The request and the delete are both scoped by
	 * party_id and client_id, so facilities cached for other parties stay. contact_id,
	 * contact_name and phones are read with getString, so a facility without one of them throws
	 * and ends the loop.
	 */
	public int syncFacilitiesFromServer(String party_id) {
		if (!this.checkForHttpRequest("syncFacilitiesFromServer"))
			return 0;
		int count = 0;
		String client_id = MyContext.obj().getClient().getId();
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/base.Facility/findFacilities");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", "{client_id: \""
				+ client_id + "\", " + "party_id: \"" + party_id + "\"}"));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if ("Success".equals(status)) {
					JSONArray jary = json.getJSONArray("value");
					if (jary != null) {
						int size = jary.length();
						SQLiteDatabase db = null;
						try {
							// clear m56_facility table
							db = this.getWritableDatabase();
							String sql = "delete from m56_facility where party_id=?"
									+ " and client_id=?";
							db.execSQL(sql, new Object[] { party_id, client_id });

							// insert new datas
							for (int i = 0; i < size; i++) {
								JSONObject o = jary.getJSONObject(i);
								if (o.getString("name") == null
										|| o.getString("id") == null)
									continue;
								ContentValues values = new ContentValues();
								values.put("id", o.getString("id"));
								values.put("code", o.getString("code"));
								values.put("name", o.getString("name"));
								values.put("party_id", o.getString("party_id"));
								values.put("party_name",
										o.getString("party_name"));
								values.put("contact_id",
										o.getString("contact_id"));
								values.put("contact_name",
										o.getString("contact_name"));
								values.put("phones", o.getString("phones"));
								values.put("org_id",
										o.optString("org_id", null));
								values.put("client_id", client_id);
								db.beginTransaction();
								db.insertOrThrow("m56_facility", null, values);
								db.setTransactionSuccessful();
								db.endTransaction();
								count++;
							}
						} finally {
							db.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns all values of one lov_type ordered by code, with no paging and no client filter. id
	 * is the local integer key, and seq_no counts from 1.
	 */
	public List<Map<String, Object>> listLovs(String lov_type) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT o.id, o.code, o.name FROM m56_lov o");
			sql.append(" WHERE o.lov_type=?");
			String _order = " ORDER BY o.code";
			sql.append(_order);

			cursor = db.rawQuery(sql.toString(), new String[] { lov_type });
			int i = 1;
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seq_no", i++);
				map.put("id", cursor.getInt(0));
				map.put("code", cursor.getString(1));
				map.put("name", cursor.getString(2));

				list.add(map);
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}
		return list;
	}

	/**
	 * Fetches one list of values with a GET to /services/lovs/ plus lov_type, then replaces that
	 * type's rows. A non-200 reply returns 0 before the database is opened. The old rows are
	 * deleted only after a value array has been parsed.
	 */
	public int syncLovsFromServer(String lov_type) {
		if (!this.checkForHttpRequest("syncLovsFromServer"))
			return 0;
		int count = 0;
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpGet httpGet = new HttpGet(MyContext.SERVER_HOST
				+ "/services/lovs/" + lov_type);

		try {
			HttpResponse response = httpClient.execute(httpGet);

			JSONObject json = null;
			String status = null;
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				json = new JSONObject(result);
				status = json.getString("status");
			} else {
				return 0;
			}

			if ("Success".equals(status)) {
				SQLiteDatabase db = null;
				try {
					db = this.getWritableDatabase();
					JSONArray jary = json.getJSONArray("value");
					if (jary != null) {
						db.execSQL("delete from m56_lov where lov_type=?", new Object[] { lov_type });
						int size = jary.length();
						// insert new datas
						for (int i = 0; i < size; i++) {
							JSONObject o = jary.getJSONObject(i);
							if (o.getString("name") == null
									|| o.getString("code") == null)
								continue;
							ContentValues values = new ContentValues();
							values.put("lov_type", lov_type);
							values.put("code", o.getString("code"));
							values.put("name", o.getString("name"));
							db.beginTransaction();
							db.insertOrThrow("m56_lov", null, values);
							db.setTransactionSuccessful();
							db.endTransaction();
							count++;
						}
					}
				} catch (JSONException ex) {
					// A JSON problem partway through the array stops the loop. The rows already
					// inserted stay, and their count is returned.
					ex.printStackTrace();
				} finally {
					db.close();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Inserts or updates the cached login for a username: an existing row is updated by id,
	 * otherwise a new row is inserted. The password is stored as Util.md5 of the plain text.
	 * findUserEnv depends on this, because it hashes its own argument the same way before
	 * comparing.
	 */
	public void saveUser(String username, String password, JSONObject env,
			JSONArray tenants) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {
			int id = 0;
			cursor = db.rawQuery("select id from m56_user where username=?",
					new String[] { username });
			// getCount is checked before moveToFirst, so an empty cursor is never read. id stays 0
			// when the user is not cached yet, which selects the insert branch, because
			// autoincrement ids start at 1.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
			}

			if (id > 0) {
				ContentValues values = new ContentValues();
				values.put("username", username);
				values.put("password", Util.md5(password));
				values.put("env_info", env.toString());
				// tenants is written only when non-null, so an update without a tenant array keeps
				// the one stored before.
				if (tenants != null)
					values.put("tenants", tenants.toString());
				db.update("m56_user", values, "id=" + id, null);
			} else {
				ContentValues values = new ContentValues();
				values.put("username", username);
				values.put("password", Util.md5(password));
				values.put("env_info", env.toString());
				if (tenants != null)
					values.put("tenants", tenants.toString());
				db.insertOrThrow("m56_user", null, values);
			}
		} catch (Exception ex) {
			// Failures are only logged, including a null env that makes env.toString throw. The
			// caller gets no signal that nothing was saved.
			Log.i("saveUser", ex.getStackTrace() + "");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}
	}

	/**
	 * Matches the username and the hash of the supplied password against the cached row and
	 * returns the stored environment JSON. Returns null when there is no match or the text cannot
	 * be parsed. When several rows match, the first row of the cursor is used.
	 */
	public JSONObject findUserEnv(String username, String password) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(
							"select env_info from m56_user where username=? and password=?",
							new String[] { username, Util.md5(password) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				return new JSONObject(cursor.getString(0));
			}
		} catch (Exception ex) {
			Log.i("findUserEnv", ex.getStackTrace() + "");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}
		return null;
	}

	/**
	 * Returns the tenant array saved by the last successful login or switch for this username.
	 * Returns null when the user is not cached or the stored text does not parse as a JSON array.
	 */
	public JSONArray findTenants(String username) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select tenants from m56_user where username=?",
					new String[] { username });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				return new JSONArray(cursor.getString(0));
			}
		} catch (Exception ex) {
			Log.i("findTenants", ex.getStackTrace() + "");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}
		return null;
	}

	/**
	 * Lists all orders of the current client ordered by order_date, with no paging; filt is
	 * appended as a raw condition. order_date is read as a long and passed to new Date, so it must
	 * be stored as epoch milliseconds for the yyyy-MM-dd HH:mm:ss text to be meaningful.
	 */
	public List<Map<String, Object>> listOrders(String filt) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT o.id, o.order_id, o.code, o.order_date"
					+ ", o.origin_phones, o.origin_contact_name"
					+ " FROM m56_order o");
			sql.append(" WHERE o.client_id=?");
			if (filt != null)
				sql.append(" AND " + filt);
			String _order = " ORDER BY o.order_date";
			sql.append(_order);

			cursor = db.rawQuery(sql.toString(),
					new String[] { MyContext.obj().getClient().getId() });
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getString(0));
				map.put("order_id", cursor.getString(1));
				map.put("code", cursor.getString(2));
				long t = cursor.getLong(3);

				map.put("order_date",
						Util.formatDate(new Date(t),
								"yyyy-MM-dd HH:mm:ss"));

				map.put("origin_phones", cursor.getString(4));
				map.put("origin_contact_name", cursor.getString(5));
				list.add(map);
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.close();
		}
		return list;
	}

	/***************************************************************
	 * 模板相关接口 
	 ****************************************************************/
	public List<Map<String, Object>> queryTplsFromServer(JSONObject json) {
		// Fetches template descriptions through httpInvoke with the session login, and Util.toMap
		// converts each element of the value array into a map. A null reply gives
		// Collections.emptyList, which rejects additions. A reply that is not Success, or a JSON
		// error, gives an empty or partly filled ArrayList instead.
		String serviceUrl = "/services/base.TemplateService/findTemplates";
		JSONObject json_result = this.httpInvoke(serviceUrl, json, false);
		List<Map<String, Object>> list = null;
		// 取出服务返回的json数据
		if (json_result != null) {
			list = new ArrayList<Map<String, Object>>();
			try {
				String status = json_result.getString("status");
				if ("Success".equals(status)) {
					JSONArray values = json_result.getJSONArray("value");
					Log.e("BasicDao", values.toString());
					if (values != null) {
						int size = values.length();
						for (int i = 0; i < size; i++) {
							JSONObject o = values.getJSONObject(i);
							list.add(Util.toMap(o));
						}
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}else{
			list = Collections.emptyList();
		}
		return list;
	}

	/**
	 * Loads one template by tpl_id and returns its value object. Returns null when the call fails,
	 * the status is not Success or the reply cannot be read.
	 */
	public JSONObject loadTemplate(String tpl_id) {
		String serviceUrl = "/services/base.TemplateService/loadTemplate";
		JSONObject json_obj = null;
		try {
			JSONObject json = new JSONObject();
			json.put("tpl_id", tpl_id);
			JSONObject json_result = this.httpInvoke(serviceUrl, json, false);
			// 取出服务返回的json数据
			if (json_result != null) {
				String status = json_result.getString("status");
				if ("Success".equals(status)) {
					json_obj = json_result.getJSONObject("value");
					Log.e("BasicDao", json_obj.toString());
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return json_obj;
	}

	
}
