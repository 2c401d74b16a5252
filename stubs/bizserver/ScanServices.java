package bizserver;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scans area of the stand-in server: api.ScanService stores what the device
 * uploads (scans, trip scans, receipts, problem parcels) and answers the device's ids it accepted;
 * api.OrderService gives the pickup orders the device caches and takes their status changes;
 * ilms.CustOrder/saveMemberOrder takes an order entered on the device. Tables in scan.sql.
 */
final class ScanServices {
    private ScanServices() {
    }

    static void register(BizServer s) {
        s.register("api.ScanService/commitScans", (ses, d) -> commit(s, ses, d, "scans", "scan_time"));
        s.register("api.ScanService/commitReceipts", (ses, d) -> commit(s, ses, d, "receipts", "receipt_date"));
        s.register("api.ScanService/commitExceptions", (ses, d) -> commit(s, ses, d, "exceptions", "scan_time"));
        s.register("api.ScanService/commitTripScans", (ses, d) -> commitTrip(s, ses, d));
        s.register("api.OrderService/commitOrderStatus", (ses, d) -> commitStatuses(s, ses, d));
        s.register("api.OrderService/queryOrderListForPda", (ses, d) -> {
            JSONObject f = BizServer.obj(d);
            List<Object> p = new ArrayList<>();
            String where = s.db.where("cust_orders", f, p);
            p.add(s.clientOf(ses, f));
            return s.db.list("SELECT id AS order_id, cust_orders.* FROM cust_orders" + where
                    + (where.isEmpty() ? " WHERE" : " AND") + " client_id = ? ORDER BY order_date", p.toArray());
        });
        s.register("ilms.CustOrder/saveMemberOrder", (ses, d) -> saveMemberOrder(s, ses, BizServer.obj(d)));
    }

    /**
     * Stores each uploaded row (its device id kept as local_id) and answers the ids stored. A row the
     * table refuses (e.g. a number longer than its column) is left out and stays on the device; a row
     * already stored (a repeat after a lost answer) is answered again without a second copy.
     */
    static JSONArray commit(BizServer s, Session ses, Object data, String table, String timeCol) throws Exception {
        String client = s.clientOf(ses, new JSONObject());
        JSONArray rows = array(data), accepted = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            long localId = r.getLong("id");
            Object time = Db.value(r.opt(timeCol), true);
            if (s.db.one("SELECT id FROM " + table + " WHERE client_id = ? AND local_id = ? AND " + timeCol + " = ?"
                    + " AND device_no IS NOT DISTINCT FROM ?", client, localId, time, r.optString("device_no", null)) != null) {
                accepted.put(localId);
                continue;
            }
            Map<String, Object> fixed = device(s, ses, client, localId);
            if ("exceptions".equals(table)) fixed.put("handle_date", time);
            if (insert(s, table, r, fixed)) accepted.put(localId);
        }
        return accepted;
    }

    /**
     * Scans of a trip: a number no order of the tenant has goes to notExists, a number already scanned
     * with the same type on the trip to dupScans (both as "number|device id"), the others are stored.
     */
    static JSONObject commitTrip(BizServer s, Session ses, Object data) throws Exception {
        String client = s.clientOf(ses, new JSONObject());
        JSONArray rows = array(data), result = new JSONArray(), notExists = new JSONArray(), dupScans = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            long localId = r.getLong("id");
            String no = r.optString("order_no");
            if (s.db.one("SELECT id FROM cust_orders WHERE client_id = ? AND (code = ? OR order_no = ?)", client, no, no) == null) {
                notExists.put(no + "|" + localId);
            } else if (s.db.one("SELECT id FROM scans WHERE client_id = ? AND trip_id = ? AND order_no = ? AND scan_type = ?",
                    client, r.optString("trip_id"), no, r.optString("scan_type")) != null) {
                dupScans.put(no + "|" + localId);
            } else if (insert(s, "scans", r, device(s, ses, client, localId))) {
                result.put(localId);
            }
        }
        return new JSONObject().put("result", result).put("notExists", notExists).put("dupScans", dupScans);
    }

    /** Logs each status change and gives the tenant's order its new status; answers the ids logged. */
    static JSONArray commitStatuses(BizServer s, Session ses, Object data) throws Exception {
        String client = s.clientOf(ses, new JSONObject());
        JSONArray rows = array(data), accepted = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            long localId = r.getLong("id");
            if (insert(s, "order_statuses", r, device(s, ses, client, localId))) {
                s.db.update("UPDATE cust_orders SET status = ?, status_name = ? WHERE id = ? AND client_id = ?",
                        r.optString("status", null), r.optString("status_name", null), r.optString("order_id"), client);
                accepted.put(localId);
            }
        }
        return accepted;
    }

    /** A new order of the tenant (status 010 unless given); needs the shipper and the shipper's phone. */
    static JSONObject saveMemberOrder(BizServer s, Session ses, JSONObject o) throws Exception {
        String client = s.clientOf(ses, o);
        if (o.optString("origin_contact_name").trim().isEmpty() || o.optString("origin_phones").trim().isEmpty()) {
            throw new Fail("INVALID_ORDER", "请填写发货人和发货人电话!");
        }
        String id = s.db.nextId();
        Map<String, Object> fixed = new LinkedHashMap<>();
        fixed.put("id", id);
        fixed.put("client_id", client);
        fixed.put("code", o.optString("code", "").isEmpty() ? "WD" + id : o.getString("code"));
        fixed.put("order_date", o.has("order_date") ? Db.value(o.get("order_date"), true) : now());
        fixed.put("status", o.optString("status", "010"));
        fixed.put("status_name", o.optString("status_name", "下单"));
        fixed.put("created_by", ses.user());
        fixed.put("created_time", now());
        if (!insert(s, "cust_orders", o, fixed)) throw new Fail("INVALID_ORDER", "订单号已存在或内容过长!");
        return s.db.one("SELECT id AS order_id, cust_orders.* FROM cust_orders WHERE id = ?", id);
    }

    /** Server id, tenant, device id and upload time of a stored device row. */
    private static Map<String, Object> device(BizServer s, Session ses, String client, long localId) throws SQLException {
        Map<String, Object> fixed = new LinkedHashMap<>();
        fixed.put("id", s.db.nextId());
        fixed.put("client_id", client);
        fixed.put("local_id", localId);
        fixed.put("created_time", now());
        return fixed;
    }

    /** Inserts the row's keys that name columns (dates as millis), then the fixed values; false if refused. */
    private static boolean insert(BizServer s, String table, JSONObject row, Map<String, Object> fixed) throws Exception {
        Map<String, Integer> cols = s.db.columns(table);
        Map<String, Object> values = new LinkedHashMap<>();
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String key = it.next(), col = key.toLowerCase(Locale.ROOT);
            if (cols.containsKey(col) && !"id".equals(col)) values.put(col, Db.value(row.get(key), cols.get(col) == Types.TIMESTAMP));
        }
        values.putAll(fixed);
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        for (String col : values.keySet()) {
            names.append(names.length() == 0 ? "" : ", ").append(col);
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        try {
            s.db.update("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", values.values().toArray());
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private static JSONArray array(Object data) throws Fail {
        if (data instanceof JSONArray) return (JSONArray) data;
        throw new Fail("INVALID_DATA", "data 必须是 JSON 数组");
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }
}
