package bizserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the business-server replacement (see BizServer), the query tab: order tracking, freight rates and
 * stations (api.QueryService), and the order list, reminders and pickup times (api.OrderService), on the
 * tenant's data. The order for editing (queryForEditMap) is in TaskServices.
 */
final class QueryServices {
    private static final Pattern DATE = Pattern.compile("\\$Date\\{(-?\\d+)\\}");
    private static final Pattern SITE = Pattern.compile("\\(l\\.city_name like \\? or l\\.district_name like \\?"
            + "( or o\\.name like \\? or c\\.phones like \\?)?\\)");

    private QueryServices() {
    }

    static void register(BizServer s) {
        s.register("api.QueryService/orderTracking", (ses, d) -> orderTracking(s, ses, BizServer.obj(d)));
        s.register("api.QueryService/orderTrackingFromK8", (ses, d) -> orderTracking(s, ses, BizServer.obj(d)));
        s.register("api.QueryService/queryFreightRatesExt", (ses, d) -> freightRates(s, ses, BizServer.obj(d)));
        s.register("api.QueryService/queryStationList", (ses, d) -> stations(s, ses, BizServer.obj(d)));
        s.register("api.OrderService/queryOrderList", (ses, d) -> page(s, ses, d, "order_query", "order_date DESC, order_no"));
        s.register("api.OrderService/queryOrderReminds", (ses, d) -> page(s, ses, d, "order_remind_list", "remind_date DESC, id"));
        s.register("api.OrderService/queryPickupTimes", (ses, d) -> page(s, ses, d, "order_pickup_times", "order_date DESC, order_no"));
    }

    /** The order's stored status changes (order_statuses) and scans of its number (scans), newest first, each with the order's header. */
    private static JSONObject orderTracking(BizServer s, Session ses, JSONObject f) throws Exception {
        String client = s.clientOf(ses, f);
        JSONArray list = s.db.list("SELECT t.trx_date, t.description, o.origin_party_name AS customer_name,"
                + " o.origin_region_name, o.dest_region_name FROM lms_order o JOIN ("
                + " SELECT l.order_id, l.handle_time AS trx_date, '[' || COALESCE(l.status_name, l.status) || '] ' || COALESCE(l.description, '') AS description"
                + " FROM order_statuses l"
                + " UNION ALL SELECT o2.id, c.scan_time, '[' || COALESCE(c.scan_type_name, c.scan_type) || '] ' || COALESCE(c.station_name, '') || ' ' || COALESCE(c.description, '')"
                + " FROM scans c JOIN lms_order o2 ON o2.order_no = c.order_no AND o2.client_id = c.client_id"
                + ") t ON t.order_id = o.id WHERE o.client_id = ? AND o.order_no = ? ORDER BY t.trx_date DESC",
                client, f.optString("order_no"));
        return new JSONObject().put("list", list);
    }

    /** The rate of the two regions (district, else its city), plus the freight of the weight (and volume) given. */
    private static JSONObject freightRates(BizServer s, Session ses, JSONObject f) throws Exception {
        String from = f.optString("origin_geo_id"), to = f.optString("dest_geo_id");
        JSONArray list = new JSONArray();
        JSONObject r = s.db.one("SELECT * FROM freight_rates WHERE client_id = ? AND origin_geo_id IN (?, ?) AND dest_geo_id IN (?, ?)"
                + " ORDER BY CASE WHEN origin_geo_id = ? THEN 0 ELSE 1 END + CASE WHEN dest_geo_id = ? THEN 0 ELSE 1 END",
                s.clientOf(ses, f), from, city(from), to, city(to), from, to);
        if (r == null) return new JSONObject().put("list", list);
        double weight = number(f, "weight", "重量"), volume = number(f, "volume", "体积");
        if (weight > 0) {
            double amt = r.getDouble("min_amt"), prev = r.getDouble("min_qty"), rate = 0;
            for (int i = 1; i <= 10 && weight > prev; i++) {
                double qty = r.getDouble(String.format("qty%02d", i));
                if (qty <= 0) break;
                rate = r.getDouble(String.format("rate%02d", i));
                amt += (Math.min(weight, qty) - prev) * rate;
                prev = qty;
            }
            if (weight > prev) amt += (weight - prev) * (rate > 0 ? rate : r.getDouble("wt_rate"));
            if (volume > 0) amt = Math.max(amt, volume * r.getDouble("vol_rate"));
            r.put("qty", f.getString("weight")).put("amt", Math.round(amt * 100) / 100.0);
        }
        return new JSONObject().put("list", list.put(r));
    }

    /** A district id's city id (440305 -> 440300). */
    private static String city(String geoId) {
        return geoId.length() == 6 ? geoId.substring(0, 4) + "00" : geoId;
    }

    private static double number(JSONObject f, String key, String label) throws Fail {
        String v = f.optString(key, "").trim();
        if (v.isEmpty()) return 0;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Fail("INVALID_DATA", label + "必须是数字!");
        }
    }

    /**
     * The tenant's stations with their positions. filter is one of the app's two conditions: its position's
     * city or district, or a keyword in the city, district, name or phones; params holds their values, bound.
     */
    private static JSONObject stations(BizServer s, Session ses, JSONObject f) throws Exception {
        String filter = f.optString("filter", "").trim();
        JSONArray values = f.optJSONArray("params");
        Matcher m = SITE.matcher(filter);
        if (!filter.isEmpty() && (!m.matches() || values == null || values.length() != (m.group(1) == null ? 2 : 4))) {
            throw new Fail("INVALID_DATA", "查询条件不合法!");
        }
        List<Object> params = new ArrayList<>();
        params.add(s.clientOf(ses, f));
        for (int i = 0; !filter.isEmpty() && i < values.length(); i++) params.add(values.getString(i));
        String where = filter.isEmpty() ? "" : " AND (o.city_name LIKE ? OR o.district_name LIKE ?"
                + (m.group(1) == null ? ")" : " OR o.name LIKE ? OR o.phones LIKE ?)");
        JSONArray list = s.db.list("SELECT o.id, o.name, o.location_name, o.phones, g.latitude, g.longitude FROM stations o"
                + " JOIN station_geo g ON g.station_id = o.id WHERE o.client_id = ?" + where + " ORDER BY o.code", params.toArray());
        return new JSONObject().put("list", list);
    }

    /** A page of the tenant's rows of a table or view by the app's filter keys; 10 rows when rows is not given. */
    private static JSONObject page(BizServer s, Session ses, Object d, String table, String orderBy) throws Exception {
        JSONObject f = new JSONObject(BizServer.obj(d).toString());
        f.put("client_id", s.clientOf(ses, f));
        if (!f.has("rows")) f.put("rows", 10);
        JSONArray keys = f.names();
        for (int i = 0; i < keys.length(); i++) { // a date picked as an upper bound includes that whole day
            String k = keys.getString(i);
            Matcher m = DATE.matcher(f.optString(k));
            if (k.endsWith("_le") && m.matches()) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(m.group(1)));
                if (c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND) == 0) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    f.put(k, "$Date{" + (c.getTimeInMillis() - 1) + "}");
                }
            }
        }
        return s.db.query(table, f, orderBy);
    }
}
