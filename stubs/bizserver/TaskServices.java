package bizserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the business-server replacement (see BizServer), the task tab: the couriers' order tasks in
 * lms_order (queryOrderTasks, acceptOrder, rejectOrder, queryForEditMap, confirmPickup, confirmReceipt),
 * the order photos (base.AttachmentService/findImages), the photo upload (POST /bizweb/uploadfile, raw
 * body, header filename) and the image host (GET /upload/f_path). Seed: tasks.sql.
 */
final class TaskServices {
    static final String OWNER_TYPE = "ilms.LmsOrder";

    private TaskServices() {
    }

    static void register(BizServer s) {
        s.register("api.OrderService/queryOrderTasks", (ses, d) -> queryOrderTasks(s, ses, BizServer.obj(d)));
        s.register("api.OrderService/acceptOrder", (ses, d) -> move(s, ses, BizServer.obj(d), "035", "取件中"));
        s.register("api.OrderService/rejectOrder", (ses, d) -> move(s, ses, BizServer.obj(d), "032", "已拒绝"));
        s.register("api.OrderService/queryForEditMap", (ses, d) -> queryForEditMap(s, ses, d));
        s.register("api.OrderService/confirmPickup", (ses, d) -> confirmPickup(s, ses, BizServer.obj(d)));
        s.register("api.OrderService/confirmReceipt", (ses, d) -> confirmReceipt(s, ses, BizServer.obj(d)));
        s.register("base.AttachmentService/findImages", (ses, d) -> findImages(s, ses, BizServer.obj(d)));
        s.context("/bizweb/uploadfile", ex -> upload(s, ex));
        s.context("/upload/", ex -> image(s, ex));
    }

    /**
     * Tab filters as the app sends them (o.status_in, o.pickup_man_id, o.delivery_man_id, o.status,
     * the _like keys, offset/rows); person_id = the courier picks up or delivers; the three search keys
     * sent with one text match any of them.
     */
    static Object queryOrderTasks(BizServer s, Session ses, JSONObject f) throws Exception {
        ses.user();
        String client = s.clientOf(ses, f);
        JSONObject filter = new JSONObject();
        for (Iterator<String> it = f.keys(); it.hasNext(); ) {
            String k = it.next();
            filter.put(k, f.get(k));
        }
        filter.remove("o.client_id");
        filter.remove("client_id");
        List<Object> params = new ArrayList<>();
        StringBuilder extra = new StringBuilder(" client_id = ?");
        params.add(client);
        String text = f.optString("o.order_no", null);
        if (text != null && text.equals(f.optString("o.origin_contact_name")) && text.equals(f.optString("o.dest_contact_name"))) {
            filter.remove("o.order_no");
            filter.remove("o.origin_contact_name");
            filter.remove("o.dest_contact_name");
            extra.append(" AND (order_no = ? OR origin_contact_name = ? OR dest_contact_name = ?)");
            params.add(text);
            params.add(text);
            params.add(text);
        }
        Object person = filter.remove("person_id");
        if (person != null) {
            extra.append(" AND (pickup_man_id = ? OR delivery_man_id = ?)");
            params.add(person.toString());
            params.add(person.toString());
        }
        List<Object> whereParams = new ArrayList<>();
        String where = s.db.where("lms_order", filter, whereParams);
        where = where.isEmpty() ? " WHERE" + extra : where + " AND" + extra;
        params.addAll(0, whereParams);
        int rows = f.optInt("rows", 0), offset = Math.max(0, f.optInt("offset", 0));
        Number total = (Number) s.db.scalar("SELECT COUNT(*) FROM lms_order" + where, params.toArray());
        String sql = "SELECT o.*, o.id AS order_id FROM lms_order o" + where + " ORDER BY order_date DESC, id";
        if (rows > 0) {
            sql += " LIMIT ? OFFSET ?";
            params.add(rows);
            params.add(offset);
        }
        JSONArray list = s.db.list(sql, params.toArray());
        return new JSONObject().put("list", list).put("totalRecords", total.intValue());
    }

    private static JSONObject order(BizServer s, String client, String id) throws Exception {
        JSONObject o = id == null || id.isEmpty() ? null
                : s.db.one("SELECT * FROM lms_order WHERE id = ? AND client_id = ?", id, client);
        if (o == null) throw new Fail("NO_SUCH_ORDER", "找不到该运单！");
        return o;
    }

    /** Accept (030 -> 035, the time kept as pickup_receipt_date) or reject (030 -> 032) a new task. */
    static Object move(BizServer s, Session ses, JSONObject f, String status, String name) throws Exception {
        ses.user();
        JSONObject o = order(s, s.clientOf(ses, f), f.optString("order_id"));
        if (!"030".equals(o.optString("status"))) throw new Fail("INVALID_STATUS", "该任务已经处理过了！");
        s.db.update("UPDATE lms_order SET status = ?, status_name = ?, pickup_receipt_date = ? WHERE id = ?", status, name,
                "035".equals(status) ? now() : null, o.getString("id"));
        return new JSONObject().put("order_id", o.getString("id")).put("status", status).put("status_name", name);
    }

    /** Text columns the order editors read without a null check; an empty one is answered as "". */
    static final String[] EDIT_TEXT = {"order_no", "cargo_name", "dest_service", "origin_service", "settle_type",
            "cust_doc_type", "origin_location_name", "origin_party_name", "origin_phones", "dest_party_name", "dest_phones",
            "origin_location_id", "origin_party_id", "origin_contact_id", "dest_location_id", "dest_party_id",
            "dest_contact_id", "customer_id", "item_id"};

    /** ["ilms.LmsOrder", "selectForEdit", id]: the order's flat map. */
    static Object queryForEditMap(BizServer s, Session ses, Object d) throws Exception {
        ses.user();
        if (!(d instanceof JSONArray) || ((JSONArray) d).length() < 3 || !OWNER_TYPE.equals(((JSONArray) d).optString(0))) {
            throw new Fail("INVALID_DATA", "参数错误！");
        }
        JSONObject o = order(s, s.clientOf(ses, new JSONObject()), ((JSONArray) d).optString(2));
        for (String k : EDIT_TEXT) if (!o.has(k)) o.put(k, "");
        return o.put("order_id", o.getString("id"));
    }

    /** 035 -> 040 with the courier's waybill number and photos; the time is kept as pickup_date. */
    static Object confirmPickup(BizServer s, Session ses, JSONObject f) throws Exception {
        String user = ses.user(), client = s.clientOf(ses, f);
        JSONObject o = order(s, client, f.optString("order_id"));
        if (o.optString("status").compareTo("040") >= 0 || "032".equals(o.optString("status"))) {
            throw new Fail("INVALID_STATUS", "该订单已经完成【揽货】，不能重复操作！");
        }
        String no = f.optString("order_no", "").trim();
        if (no.isEmpty()) throw new Fail("NO_ORDER_NO", "请输入该单对应的运单号!");
        if (s.db.one("SELECT id FROM lms_order WHERE client_id = ? AND order_no = ? AND id <> ?", client, no, o.getString("id")) != null) {
            throw new Fail("DUPLICATE_ORDER_NO", "运单号【" + no + "】已经被使用！");
        }
        s.db.update("UPDATE lms_order SET order_no = ?, status = '040', status_name = '已取件', pickup_date = ? WHERE id = ?",
                no, now(), o.getString("id"));
        keepImages(s, client, user, o.getString("id"), "Pickup", f.optJSONArray("image_list"));
        return new JSONObject().put("order_id", o.getString("id")).put("status", "040").put("status_name", "已取件");
    }

    /** Delivery sign-off (-> 370) with the signer and photos. */
    static Object confirmReceipt(BizServer s, Session ses, JSONObject f) throws Exception {
        String user = ses.user(), client = s.clientOf(ses, f);
        JSONObject o = order(s, client, f.optString("order_id"));
        if (o.optString("status").compareTo("370") >= 0) throw new Fail("INVALID_STATUS", "该订单已经完成【签收】，不能重复操作！");
        String signer = f.optString("receipt_man_name", "").trim();
        if (signer.isEmpty()) throw new Fail("NO_SIGNER", "请输入签收人姓名!");
        s.db.update("UPDATE lms_order SET status = '370', status_name = '已签收', receipt_man_name = ?, receipt_date = ?,"
                + " receipt_description = ? WHERE id = ?", signer, now(), f.optString("description", null), o.getString("id"));
        keepImages(s, client, user, o.getString("id"), "Receipt", f.optJSONArray("image_list"));
        return new JSONObject().put("order_id", o.getString("id")).put("status", "370").put("status_name", "已签收");
    }

    /** Stores the photos of an order step; each must name an uploaded file. */
    private static void keepImages(BizServer s, String client, String user, String orderId, String trxType, JSONArray images)
            throws Exception {
        if (images == null) return;
        for (int i = 0; i < images.length(); i++) {
            JSONObject img = images.getJSONObject(i);
            String thumb = img.optString("image_thumb_url"), origin = img.optString("image_origin_url");
            if (s.db.one("SELECT f_path FROM uploaded_files WHERE f_path = ?", origin) == null
                    || s.db.one("SELECT f_path FROM uploaded_files WHERE f_path = ?", thumb) == null) {
                throw new Fail("IMAGE_NOT_UPLOADED", "图片还没有上传到服务器！");
            }
            s.db.update("INSERT INTO attachments VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", s.db.nextId(), client,
                    OWNER_TYPE, orderId, trxType, thumb, origin, img.optString("filename", null),
                    img.optString("origin_filename", null), img.optLong("file_size", 0),
                    img.has("upload_date") ? Db.value(img.get("upload_date"), true) : now(), user);
        }
    }

    /** {owner_type, owner_id, trx_type}: {list: [images]}. */
    static Object findImages(BizServer s, Session ses, JSONObject f) throws Exception {
        ses.user();
        JSONArray list = s.db.list("SELECT id, owner_id, trx_type, image_thumb_url, image_origin_url, filename, origin_filename,"
                + " file_size, upload_date FROM attachments WHERE client_id = ? AND owner_type = ? AND owner_id = ? AND trx_type = ?"
                + " ORDER BY id", s.clientOf(ses, f), f.optString("owner_type"), f.optString("owner_id"), f.optString("trx_type"));
        return new JSONObject().put("list", list);
    }

    /** POST /bizweb/uploadfile: stores the body under a new path named after header filename. */
    private static void upload(BizServer s, HttpExchange ex) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            try {
                String name = ex.getRequestHeaders().getFirst("filename");
                byte[] body = readAll(ex.getRequestBody());
                if (!"POST".equals(ex.getRequestMethod()) || name == null || name.trim().isEmpty() || body.length == 0) {
                    throw new Fail("INVALID_FILE", "没有收到上传的文件！");
                }
                name = name.replaceAll("[^A-Za-z0-9._-]", "_");
                JSONObject value;
                synchronized (s.db) {
                    String path = "images/" + s.db.nextId() + "/" + name;
                    Timestamp t = now();
                    s.db.update("INSERT INTO uploaded_files VALUES (?, ?, ?, ?, ?)", path, name, (long) body.length, t, body);
                    Number count = (Number) s.db.scalar("SELECT COUNT(*) FROM uploaded_files");
                    value = new JSONObject().put("f_path", path).put("f_name", name).put("f_size", body.length)
                            .put("f_upload_time", t.getTime()).put("upload_num", count.intValue());
                }
                reply.put("status", "Success").put("value", value);
            } catch (Fail e) {
                reply.put("status", "Error").put("errorCode", e.errorCode).put("message", e.getMessage());
            } catch (Exception e) {
                reply.put("status", "Error").put("errorCode", "SERVER_ERROR").put("message", String.valueOf(e));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /upload/<f_path>: the stored file. */
    private static void image(BizServer s, HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/upload/".length()), "UTF-8");
        byte[] content = null;
        try {
            synchronized (s.db) {
                content = (byte[]) s.db.scalar("SELECT content FROM uploaded_files WHERE f_path = ?", path);
            }
        } catch (Exception e) {
            // answered as not found
        }
        if (content == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", content);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }
}
