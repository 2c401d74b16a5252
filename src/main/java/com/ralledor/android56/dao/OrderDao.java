/*
 * Moves delivery orders and their status changes between the local m56_order and m56_order_status
 * tables and the server. syncOrdersFromServer pulls the orders for the current client and pickup
 * person and replaces local rows by order_id; listOrders then reads them back for display. A
 * status change first goes through saveOrderStatus, which updates the order and writes a log row.
 * commitOrderStatus later sends unposted log rows in batches of up to ten and deletes the ones the
 * server acknowledges. commitOrderFromMobile posts a new order's JSON straight to the server
 * without touching the database.
 */
package com.ralledor.android56.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDao extends BasicDao {
	/**
	 * This one list feeds the select statement and also the column loop in syncOrdersFromServer. A
	 * column added here is therefore copied from each server order as a string, unless sync skips
	 * it or overwrites it with a typed value.
	 */
	private static String order_columns_str = "id, order_id, code, order_no, order_date, trx_station_id, trx_station_name,"
			+ "origin_party_id, origin_party_name, origin_location_id, origin_location_name,"
			+ " origin_contact_id, origin_contact_name, origin_phones,"
			+ " dest_party_id, dest_party_name, dest_location_id, dest_location_name,"
			+ " dest_contact_id, dest_contact_name, dest_phones,"
			+ " need_pickup, pickup_man_id, pickup_man_name,"
			+ " origin_station_id, origin_station_name, dest_station_id, dest_station_name,"
			+ " description, demand_pickup_time, pickup_time,"
			+ " delivery_man_id, delivery_man_name, delivery_date, receipt_man, receipt_desc, receipt_date,"
			+ " cargo_name, product_type, product_type_name, ems_type, ems_type_name,"
			+ " gross_weight, pack_qty, freight_amt, agent_amt,"
			+ " insurance_value, insurance_rate, insurance_amt, other_amt, total_amt, prepaid_amt, arrival_amt,"
			+ " device_no, sim_no, username, posted, status, status_name";
	
	private static String sql_select_order = "SELECT " + order_columns_str 
		+ " FROM m56_order ";
	
	/**
	 * The regex also swallows the spaces that follow each comma, so names such as
	 * origin_contact_id come out without the leading space that the concatenated pieces add.
	 */
	private static String[] order_columns = order_columns_str.split(",\\s*");
	
	private static String sql_select_order_status = "SELECT id, order_id, handle_time, handler, op, op_name," 
		+ " status, status_name, description, attrs, username, device_no, sim_no"
		+ " FROM m56_order_status";

	public OrderDao(Context c) {
		this(c, null);
	}

	public OrderDao(Context c, Handler h) {
		super(c, h);
	}//end constructor
	
	/**
	 * 列出订单列表
	 * status	订单状态
	 * @return	Map对象的列表
	 */
	public List<Map<String,Object>> listOrders(String status, long order_date) {
		// Returns only a display subset of columns. order_date is stored as epoch milliseconds and
		// formatted as yyyy-MM-dd HH:mm. There is no catch, so a query error reaches the caller
		// after the finally block closes the cursor and database.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		SQLiteDatabase	db = getReadableDatabase();
		Cursor cursor = null;
		try{
			StringBuilder sb = new StringBuilder(OrderDao.sql_select_order);
			// Both placeholders are bound: the current client id from MyContext, turned into a
			// string, and the requested status.
			sb.append(" WHERE client_id=? AND status=? ");
			sb.append(" ORDER BY order_date");
			cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(MyContext.obj().getClient().getId()), status});
			while(cursor.moveToNext()){
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("id", cursor.getLong(cursor.getColumnIndex("id"))); 
				map.put("order_id", cursor.getString(cursor.getColumnIndex("order_id")));
				map.put("code", cursor.getString(cursor.getColumnIndex("code")));
				map.put("order_no", cursor.getString(cursor.getColumnIndex("order_no")));
				map.put("origin_location_name", cursor.getString(cursor.getColumnIndex("origin_location_name")));
				map.put("origin_contact_name", cursor.getString(cursor.getColumnIndex("origin_contact_name")));
				map.put("origin_phones", cursor.getString(cursor.getColumnIndex("origin_phones")));
				long t = cursor.getLong(cursor.getColumnIndex("order_date"));
				map.put("order_date", Util.formatDate(new Date(t), "yyyy-MM-dd HH:mm"));
				list.add(map);
			}//end while
			
			return list;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
	}

	/**
	 * 从服务器同步订单
	 */
	public int syncOrdersFromServer() {
		// Returns the number of orders stored. It is 0 when the request check fails, the HTTP
		// status is not 200, the reply status is not "Success", or anything fails before the first
		// insert.
		if(!checkForHttpRequest("syncOrdersFromServer")) return 0;
		int count = 0;

		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/api.OrderService/queryOrderListForPda");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {
			JSONObject json_params = new JSONObject();
			json_params.put("o.client_id", MyContext.obj()
					.getClient().getId());
			json_params.put("o.pickup_man_id", MyContext
					.obj().getPerson().getId());
			json_params.put("o.status", "030");
			// The filter object is sent as a single form field named data, URL-encoded as UTF-8.
			nameValuePairs.add(new BasicNameValuePair("data", json_params.toString()));
			httpPost
					.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// execute the request
			HttpResponse response = httpClient.execute(httpPost);

			if (200 == response.getStatusLine().getStatusCode()) { // 执行成功s

				String result = org.apache.http.util.EntityUtils
						.toString(response.getEntity());

				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if ("Success".equals(status)) {
					JSONArray jary = json.getJSONArray("value");

					SQLiteDatabase db = null;
					if (jary != null) {
						int size = jary.length();
						db = getWritableDatabase();
						try {
							for (int i = 0; i < size; i++) {
								// Each order gets its own transaction, so orders stored before a
								// failure stay committed. The first failing order breaks the loop
								// and count holds only the successes: a failure at index 3 returns
								// 3.
								db.beginTransaction();
								try {
									JSONObject o = jary.getJSONObject(i);
									
									//检查是否存在，存在的话则删除
									Cursor csr = db.rawQuery("select id from m56_order where order_id=?", new String[] {o.getString("order_id")});
									// A local copy of the same order_id is replaced, not merged.
									// If the insert below then fails, the delete is rolled back
									// and the old row stays.
									if(csr.getCount() > 0){
										db.delete("m56_order", "order_id=?", new String[] {o.getString("order_id")});
									}
									csr.close();
									
									ContentValues values = new ContentValues();
									// Copies every listed column as a string, with missing keys
									// stored as null. The five local columns id, device_no,
									// sim_no, username and posted are skipped here and filled
									// below from this device.
									for (int j=0; j<OrderDao.order_columns.length; j++) {
										String col_name = OrderDao.order_columns[j];
										
										if ("id".equals(col_name) || "device_no".equals(col_name) || "sim_no".equals(col_name)
												|| "username".equals(col_name) || "posted".equals(col_name))
											continue;

										values.put(col_name, o.optString(col_name, null));
									}//end for
									
									// These puts replace the string values written by the loop for
									// the same keys. optLong gives 0 and optDouble gives NaN for
									// absent keys. order_date alone uses getLong, so an order
									// without it throws and stops the sync at that order.
									values.put("need_pickup", o.optBoolean("need_pickup", false));
									
									values.put("order_date", o.getLong("order_date"));
									values.put("demand_pickup_time", o.optLong("demand_pickup_time"));
									values.put("pickup_time", o.optLong("pickup_time"));
									values.put("delivery_date", o.optLong("delivery_date"));
									values.put("receipt_date", o.optLong("receipt_date"));
									
									values.put("gross_weight", o.optDouble("gross_weight"));
									values.put("pack_qty", o.optDouble("pack_qty"));
									values.put("freight_amt", o.optDouble("freight_amt"));
									values.put("agent_amt", o.optDouble("agent_amt"));
									
									values.put("insurance_value", o.optDouble("insurance_value"));
									values.put("insurance_rate", o.optDouble("insurance_rate"));
									values.put("insurance_amt", o.optDouble("insurance_amt"));								
									values.put("other_amt", o.optDouble("other_amt"));								
									values.put("total_amt", o.optDouble("total_amt"));								
									values.put("prepaid_amt", o.optDouble("prepaid_amt"));								
									values.put("arrival_amt", o.optDouble("arrival_amt"));

									values.put("device_no", device_no);
									values.put("sim_no", sim_no);
									values.put("username", MyContext.obj().getUsername());
									// Rows from the server are marked with posted 0 and tagged
									// with this device, the current user and the current client.
									values.put("posted", 0);
									values.put("org_id", o.optString("org_id", null));
									values.put("client_id", MyContext.obj().getClient().getId());

									db.insertOrThrow("m56_order", null, values);
									db.setTransactionSuccessful();
									count++;
								} catch (Exception ex) {
										Log.i("qry orders", ""+ex.getStackTrace());
										ex.printStackTrace();
										// 出错时停止同步其余订单
										break;
								} finally {
									db.endTransaction();
								}
							}//end for size
						} finally {
							db.close();
						}
					}
				}//end if success
			}//end if status
		}catch (Exception ex) {
			Log.e("OrderDao", ""+ex.getStackTrace());
			ex.printStackTrace();
		}
		return count;
	}//end syncOrdersFromServer()
	
	/**
	 * 保存订单操作记录
	 */
	public long saveOrderStatus(String order_id, String op, String op_name, String status, 
			String status_name, String description, String attrs) {
		// Both writes share one transaction, so the order's status columns and the new
		// m56_order_status row commit together or not at all. Returns the new status row id, or 0
		// when anything throws. An order_id with no local order row still gets a status row,
		// because an update that matches nothing is not an error.
		SQLiteDatabase db = getWritableDatabase();
		try{
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("status_name", status_name);
			db.update("m56_order", values, "order_id=?", new String[]{order_id});
			
			values = new ContentValues();
			values.put("order_id", order_id);
			values.put("handler", MyContext.obj().getUsername());
			// handle_time is in epoch milliseconds; commitOrderStatus sends the oldest rows first
			// by this value.
			values.put("handle_time", System.currentTimeMillis());
			values.put("op", op);
			values.put("op_name", op_name);
			values.put("status", status);
			values.put("status_name", status_name);
			values.put("description", description);
			values.put("attrs", attrs);
			values.put("username", MyContext.obj().getUsername());
			values.put("device_no", device_no);
			values.put("sim_no", sim_no);
			values.put("client_id", MyContext.obj().getClient().getId());

			long id = db.insertOrThrow("m56_order_status", null, values);
			db.setTransactionSuccessful();
			return id;
		}catch (Exception ex) {
			Log.e("OrderDao", ""+ex.getStackTrace());
		}finally {
			db.endTransaction();
			db.close();
		}
		return 0;
	}//end saveOrderStatus
	
	
	/**
	 * 提交订单状态变更为服务器
	 */
	public int commitOrderStatus() {
		// Works in two phases. First it reads the queued rows into JSON and closes the database.
		// Then it posts them and deletes the ids the server lists in value, using a new handle.
		// The return value counts the acknowledged ids, which may differ from the number sent;
		// rows that are not acknowledged stay for a later call.
		if(!checkForHttpRequest("commitOrderStatus")) return 0;
		SQLiteDatabase db = getWritableDatabase();
		Cursor  cursor = null;
		JSONArray jary = new JSONArray();
		
		String sql = sql_select_order_status + " WHERE client_id=?"
			+ " AND posted = 0 ORDER BY handle_time ASC LIMIT 10";
		String[] sqlArgs = new String[]{String.valueOf(MyContext.obj().getClient().getId())};
		try{
			cursor = db.rawQuery(sql, sqlArgs);
			int count = cursor.getCount();
			if(count > 0){
				while(cursor.moveToNext()){
					jary.put(Util.toJson(cursor));
				}//end while
			}//end if
		}catch (Exception ex) {
			Log.e("OrderDao", ""+ex.getStackTrace());
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		
		try {
			int size = 0;
			if (jary.length() > 0) { // 有记录要提交
				HttpClient httpClient = MyContext.obj()
				.getHttpClient();
				HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
						+ "/services/api.OrderService/commitOrderStatus");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("data", jary.toString()));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				httpPost.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");

				// execute the httpRequest request
				HttpResponse response = httpClient.execute(httpPost);
	
				if (200 == response.getStatusLine().getStatusCode()) { // 执行成功
	
					String result = org.apache.http.util.EntityUtils
							.toString(response.getEntity());
					JSONObject json = new JSONObject(result);
					String status = json.getString("status");
	
					if ("Success".equals(status)) {
						jary = json.getJSONArray("value");
						if (jary != null) {
							size = jary.length();
							
							try {
								if(size > 0){
									// Builds one placeholder per acknowledged id, so three ids
									// give "(?,?,?)". The ids are bound as strings, and the delete
									// runs as one parameterised statement.
									StringBuilder filt = new StringBuilder("(");
									String[] ids = new String[size];
									for (int i = 0; i < size; i++) {
										if (i > 0) filt.append(',');
										filt.append('?');
										ids[i] = jary.getString(i);
									}
									filt.append(')');
									db = getWritableDatabase();
									db.delete("m56_order_status", "id IN "+filt, ids);
								}
							} finally {
								db.close();
							}
						}
					}//end if success
				}//end if status
			}//end if > 0
			// size stays 0 when nothing was queued or when the server reply was not a success.
			return size;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}//end commitOrderStatus

	/**
	 * 提交手机端订单到服务器
	 * 失败时返回的Map包含error_msg
	 */
	public Map<String,Object> commitOrderFromMobile(JSONObject data) {
		// Returns null when the request check fails or the HTTP status is not 200. On "Success" it
		// returns the server's value object as a map. Otherwise it returns a map holding only
		// error_msg, taken from the server's message, a fixed failure text, or the exception
		// message; a Success reply without a value object takes the exception path.
		if(!checkForHttpRequest("commitOrderFromMobile")) return null;
		Map<String,Object> rtnMap = null;
		 
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST+ "/services/ilms.CustOrder/saveMemberOrder");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try{
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			httpPost.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
	
			// execute the httpRequest request
			HttpResponse response = httpClient.execute(httpPost);

			if (200 == response.getStatusLine().getStatusCode()) { // 执行成功
				String result = org.apache.http.util.EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
	
				if ("Success".equals(status)) {
					JSONObject value = json.getJSONObject("value");
					if (value != null) 
						rtnMap = Util.toMap(value);
				}else{
					rtnMap = new HashMap<String,Object>();
					if (json.has("message"))
						rtnMap.put("error_msg", json.getString("message"));
					// Falls back to the fixed text when the failed reply carries no message.
					if(!rtnMap.containsKey("error_msg")){
						rtnMap.put("error_msg", "订单提交失败！");
					}
				}//end if status
			}//end if http status
		}catch (Exception e) {
			rtnMap = new HashMap<String,Object>();
			rtnMap.put("error_msg", e.getMessage());
			Log.e("OrderDao.commitOrderFromMobile", ""+e.getStackTrace());
			e.printStackTrace();
		}
		
		return rtnMap;
	}//end commitOrderFromMobile
	
}
