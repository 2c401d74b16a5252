/*
 * Part of the STAND-IN business server (see BizServer): the order-entry area. The order screens save
 * express (saveEmsOrder) and line-haul/quick (saveLtlOrder) orders into lms_order, issue them
 * (ilms.LmsOrderService/confirmOrders), and members keep their shippers and consignees
 * (api.MemberService queryMyContactList / saveMyContact) in my_contacts. Seed: orders.sql.
 */
package bizserver;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderEntryServices {

    /** Ids an express order carries from save to save (EmsOrderActivity keeps all of them). */
    private static final String[] EMS_IDS = {"origin_location_id", "origin_party_id", "origin_contact_id",
            "dest_location_id", "dest_party_id", "dest_contact_id", "item_id"};

    static void register(BizServer s) {
        s.register("api.OrderService/saveEmsOrder", (ses, d) -> saveOrder(s, ses, BizServer.obj(d), true));
        s.register("api.OrderService/saveLtlOrder", (ses, d) -> saveOrder(s, ses, BizServer.obj(d), false));
        s.register("ilms.LmsOrderService/confirmOrders", (ses, d) -> confirmOrders(s, ses, d));
        s.register("api.MemberService/queryMyContactList", (ses, d) -> queryContacts(s, ses, BizServer.obj(d)));
        s.register("api.MemberService/saveMyContact", (ses, d) -> saveContact(s, ses, BizServer.obj(d)));
    }

    /**
     * Inserts an order without id (giving it an id, and a number when it has none) or updates the
     * stored one; answers the saved order. A number another order of the tenant has is refused with
     * the database's duplicate-key text for idx_order_no.
     */
    static JSONObject saveOrder(BizServer s, Session ses, JSONObject d, boolean ems) throws Exception {
        String client = s.clientOf(ses, d);
        require(d, "cargo_name", "请填写货物名称。");
        require(d, "pack_qty", "请填写货物数量。");
        if (ems && d.optDouble("freight_amt", 0) <= 0) throw new Fail("INVALID_DATA", "请填写运费(大于0)。");
        if (d.optString("dest_party_name").isEmpty() && !ems) throw new Fail("INVALID_DATA", "请填写收货人信息。");

        String id = d.optString("id", "");
        JSONObject old = id.isEmpty() ? null : s.db.one("SELECT * FROM lms_order WHERE id = ? AND client_id = ?", id, client);
        if (!id.isEmpty() && old == null) throw new Fail("NO_ORDER", "运单不存在!");
        if (old != null && "050".compareTo(old.optString("status", "000")) <= 0)
            throw new Fail("ORDER_ISSUED", "运单已下达执行，不能再修改！");

        String no = d.optString("order_no", "").trim();
        if (no.isEmpty()) no = old != null ? old.getString("order_no") : newOrderNo(s, client);
        if (s.db.one("SELECT id FROM lms_order WHERE client_id = ? AND order_no = ? AND id <> ?", client, no,
                old == null ? "" : id) != null)
            throw new Fail("DUPLICATE_KEY", "Duplicate entry '" + no + "' for key 'idx_order_no'");
        d.put("order_no", no);

        if (old == null) {
            id = s.db.nextId();
            JSONObject env = UserServices.env(s, ses);
            JSONObject st = env.optJSONObject("station"), person = env.optJSONObject("person");
            if (!d.has("order_date")) d.put("order_date", System.currentTimeMillis());
            if (!d.has("status")) d.put("status", "000").put("status_name", "新增");
            if (st != null && !d.has("origin_station_id"))
                d.put("origin_station_id", st.getString("id")).put("origin_station_name", st.getString("name"))
                        .put("trx_station_id", st.getString("id")).put("trx_station_name", st.getString("name"));
            if (person != null && !d.has("pickup_man_id")) d.put("pickup_man_id", person.getString("id"));
            s.db.update("INSERT INTO lms_order (id, client_id, created_by, created_time) VALUES (?, ?, ?, ?)",
                    id, client, ses.user(), new Timestamp(System.currentTimeMillis()));
        }
        if (ems) {
            for (String k : EMS_IDS) if (d.optString(k).isEmpty()) d.put(k, old != null && old.has(k) ? old.get(k) : s.db.nextId());
            if (d.optString("customer_id").isEmpty()) d.put("customer_id", d.get("origin_party_id"));
        }
        for (String side : new String[] {"origin_", "dest_"})
            if (d.optString(side + "contact_name").isEmpty() && !d.optString(side + "party_name").isEmpty())
                d.put(side + "contact_name", d.get(side + "party_name"));
        if (d.has("status") && !d.has("status_name")) d.put("status_name", "035".equals(d.get("status")) ? "已揽收" : "新增");

        // every request key naming a column is stored; "" stores NULL
        Map<String, Integer> cols = s.db.columns("lms_order");
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Integer> c : cols.entrySet()) {
            String k = c.getKey();
            if (k.equals("id") || k.equals("client_id") || k.startsWith("created_") || !d.has(k)) continue;
            Object v = Db.value(d.get(k), isDate(c.getValue()));
            if ("".equals(v)) v = null;
            set.append(set.length() == 0 ? "" : ", ").append(k).append(" = ?");
            params.add(v);
        }
        params.add(id);
        s.db.update("UPDATE lms_order SET " + set + " WHERE id = ?", params.toArray());
        return s.db.one("SELECT * FROM lms_order WHERE id = ?", id);
    }

    /** data = [order id, ...]: issues (status 050) each of the tenant's orders not yet issued. */
    static JSONObject confirmOrders(BizServer s, Session ses, Object d) throws Exception {
        if (!(d instanceof JSONArray)) throw new Fail("INVALID_DATA", "data 必须是运单 id 数组");
        String client = s.clientOf(ses, new JSONObject());
        JSONArray ids = (JSONArray) d;
        int n = 0;
        for (int i = 0; i < ids.length(); i++)
            n += s.db.update("UPDATE lms_order SET status = '050', status_name = '已下达' WHERE id = ? AND client_id = ?"
                    + " AND status < '050'", ids.getString(i), client);
        if (n < ids.length()) throw new Fail("ORDER_ISSUED", "运单不存在或已下达，不能重复操作!");
        return new JSONObject().put("count", n);
    }

    private static final String CONTACT_COLS = "c.*, c.name AS contact_name, c.phones AS mobile";

    /** The caller's contacts of one relation type, searched by name or phone (code_name), paged. */
    static JSONObject queryContacts(BizServer s, Session ses, JSONObject d) throws Exception {
        String client = s.clientOf(ses, d);
        StringBuilder where = new StringBuilder(" FROM my_contacts c WHERE c.client_id = ? AND c.owner = ?");
        List<Object> params = new ArrayList<>();
        params.add(client);
        params.add(ses.user());
        if (d.has("relation_type")) {
            where.append(" AND c.relation_type = ?");
            params.add(d.getString("relation_type"));
        }
        String q = d.optString("code_name", "").trim();
        if (!q.isEmpty()) {
            where.append(" AND (c.name LIKE ? OR c.phones LIKE ?)");
            params.add("%" + q + "%");
            params.add("%" + q + "%");
        }
        Number total = (Number) s.db.scalar("SELECT COUNT(*)" + where, params.toArray());
        params.add(d.optInt("rows", 20));
        params.add(Math.max(0, d.optInt("offset", 0)));
        JSONArray list = s.db.list("SELECT " + CONTACT_COLS + where + " ORDER BY c.contact_id LIMIT ? OFFSET ?", params.toArray());
        return new JSONObject().put("list", list).put("totalRecords", total.intValue());
    }

    /** Adds (no contact_id) or updates one of the caller's contacts; answers the saved contact. */
    static JSONObject saveContact(BizServer s, Session ses, JSONObject d) throws Exception {
        String client = s.clientOf(ses, d);
        require(d, "name", "必须输入联系人姓名！");
        String phones = d.optString("mobile", d.optString("phones", ""));
        if (phones.isEmpty()) throw new Fail("INVALID_DATA", "必须输入联系电话！");
        require(d, "district_name", "必须选择所在地区！");
        require(d, "location_name", "必须输入详细地址！");
        String type = d.optString("relation_type", "consignee");
        String geo = d.optString("province_name") + d.optString("city_name") + d.optString("district_name");
        Object[] values = {type, d.optString("relation_type_name", "consigner".equals(type) ? "发货人" : "收货人"),
                d.getString("name"), phones, d.opt("province_id"), d.opt("province_name"), d.opt("city_id"),
                d.opt("city_name"), d.opt("district_id"), d.opt("district_name"), d.opt("region_id"),
                d.opt("region_name"), geo, d.getString("location_name")};
        String id = d.optString("contact_id", "");
        String set = "relation_type = ?, relation_type_name = ?, name = ?, phones = ?, province_id = ?, province_name = ?,"
                + " city_id = ?, city_name = ?, district_id = ?, district_name = ?, region_id = ?, region_name = ?,"
                + " geo_full_name = ?, location_name = ?";
        if (id.isEmpty()) {
            id = s.db.nextId();
            s.db.update("INSERT INTO my_contacts (contact_id, client_id, owner) VALUES (?, ?, ?)", id, client, ses.user());
        } else if (s.db.one("SELECT 1 FROM my_contacts WHERE contact_id = ? AND client_id = ? AND owner = ?",
                id, client, ses.user()) == null) {
            throw new Fail("NO_CONTACT", "联系人不存在!");
        }
        Object[] params = new Object[values.length + 1];
        for (int i = 0; i < values.length; i++) params[i] = values[i] == JSONObject.NULL ? null : values[i];
        params[values.length] = id;
        s.db.update("UPDATE my_contacts SET " + set + " WHERE contact_id = ?", params);
        return s.db.one("SELECT " + CONTACT_COLS + " FROM my_contacts c WHERE c.contact_id = ?", id);
    }

    /** A new number: the tenant's code and the next id, e.g. SUDA100023. */
    private static String newOrderNo(BizServer s, String client) throws Exception {
        JSONObject c = s.db.one("SELECT code FROM clients WHERE id = ?", client);
        return (c == null ? "NO" : c.getString("code")) + s.db.nextId();
    }

    private static void require(JSONObject d, String key, String message) throws Fail {
        if (d.optString(key, "").trim().isEmpty()) throw new Fail("INVALID_DATA", message);
    }

    private static boolean isDate(int type) {
        return type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIMESTAMP_WITH_TIMEZONE;
    }
}
