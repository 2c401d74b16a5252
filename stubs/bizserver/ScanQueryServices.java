package bizserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the server's query side of scans, receipts and problem parcels (dao.md 7.3 D, F, H):
 * the queries over the rows api.ScanService stored (ScanServices), the performance counts, the
 * receipt-photo attachments, and the photo upload (SERVER_HOST/uploadfile) with the image host
 * (IMAGE_HOST = /upload) that serves the stored files.
 */
final class ScanQueryServices {
    private static final long DAY = 24L * 3600 * 1000;

    private ScanQueryServices() {
    }

    static void register(BizServer s) {
        s.register("ilms.ScanItem/queryMobileScans", (ses, d) -> query(s, ses, d, "scans",
                "SELECT id, order_no, scan_type, scan_type_name, scan_time, bag_no, scan_man_id, scan_man_name,"
                + " departure_station_name AS departure_party_name, arrival_station_name AS arrival_party_name FROM scans",
                "scan_time DESC"));
        s.register("ilms.LmsReceipt/queryMobileReceipts", (ses, d) -> query(s, ses, d, "receipts",
                "SELECT id, order_no, receipt_date, receipt_man_name, driver_id, driver_name, description FROM receipts",
                "receipt_date DESC"));
        s.register("ems.ExceptionInfo/queryMobileExceptions", (ses, d) -> query(s, ses, d, "exceptions",
                "SELECT id, order_no, exp_type, exp_type_name, recv_org_id, recv_org_name, description,"
                + " handle_date FROM exceptions", "handle_date DESC"));
        s.register("api.QueryService/queryPerformanceForPda", (ses, d) -> performance(s, ses, BizServer.obj(d)));

        s.register("base.Attachment/saveAttachment", (ses, d) -> {
            JSONObject a = BizServer.obj(d);
            String id = s.db.nextId(), last = a.optString("last_modified", "");
            JSONObject who = s.db.one("SELECT name FROM persons WHERE username = ? AND client_id = ?", ses.user(), ses.clientId);
            s.db.update("INSERT INTO attachments (id, client_id, owner_id, owner_no, owner_type, trx_type, trx_type_name,"
                    + " code, name, file_path, orig_file_name, file_size, last_modified, updated_by, updated_by_name)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, ses.clientId, a.optString("owner_id", null),
                    a.getString("owner_no"), a.optString("owner_type"), a.optString("trx_type"), a.optString("trx_type_name"),
                    a.optString("code"), a.optString("name"), a.getString("file_path"), a.optString("orig_file_name"),
                    a.optInt("file_size"), last.isEmpty() ? new Timestamp(System.currentTimeMillis()) : Timestamp.valueOf(last),
                    ses.username, who == null ? ses.username : who.getString("name"));
            return new JSONObject().put("id", id);
        });
        s.register("base.Attachment/findAttachmentsByNo", (ses, d) -> {
            JSONObject f = BizServer.obj(d);
            return s.db.list("SELECT id, owner_no, trx_type, name, file_path, orig_file_name, file_size, last_modified,"
                    + " updated_by, updated_by_name FROM attachments WHERE client_id = ? AND owner_no = ? AND trx_type = ?"
                    + " ORDER BY last_modified DESC, id DESC", ses.clientId, f.optString("owner_no"), f.optString("trx_type"));
        });

        s.context("/bizweb/uploadfile", ex -> upload(s, ex));
        s.context("/upload/", ex -> image(s, ex));
    }

    /**
     * The rows of the session's tenant that the request's filter keys select (the o.-prefixed column
     * keys with _ge/_le/_like and "$Date{ms}" of Db.where: the same day as _ge and _le means that day).
     */
    private static JSONArray query(BizServer s, Session ses, Object data, String table, String select, String order) throws Exception {
        List<Object> params = new ArrayList<>();
        String where = s.db.where(table, BizServer.obj(data), params);
        params.add(s.clientOf(ses, new JSONObject()));
        return s.db.list(select + where + (where.isEmpty() ? " WHERE " : " AND ") + "client_id = ? ORDER BY " + order,
                params.toArray());
    }

    /** Today's and this month's pickups (scan type 05), receipts and problem parcels of the person. */
    private static JSONObject performance(BizServer s, Session ses, JSONObject d) throws Exception {
        String person = d.getString("person_id"), client = s.clientOf(ses, new JSONObject());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Timestamp today = new Timestamp(c.getTimeInMillis()), tomorrow = new Timestamp(c.getTimeInMillis() + DAY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        Timestamp month = new Timestamp(c.getTimeInMillis());
        c.add(Calendar.MONTH, 1);
        Timestamp nextMonth = new Timestamp(c.getTimeInMillis());
        String[][] counts = {
            {"pickup", "SELECT COUNT(*) FROM scans WHERE client_id = ? AND scan_type = '05' AND scan_man_id = ? AND scan_time >= ? AND scan_time < ?"},
            {"receipt", "SELECT COUNT(*) FROM receipts WHERE client_id = ? AND driver_id = ? AND receipt_date >= ? AND receipt_date < ?"},
            {"exception", "SELECT COUNT(*) FROM exceptions WHERE client_id = ? AND driver_id = ? AND handle_date >= ? AND handle_date < ?"}};
        JSONObject out = new JSONObject();
        for (String[] q : counts) {
            out.put("count_" + q[0] + "_today", ((Number) s.db.scalar(q[1], client, person, today, tomorrow)).intValue());
            out.put("count_" + q[0] + "_month", ((Number) s.db.scalar(q[1], client, person, month, nextMonth)).intValue());
        }
        return out;
    }

    /** POST /bizweb/uploadfile: the raw body is a file named by the "filename" header; answers where it is stored. */
    private static void upload(BizServer s, HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            String name = ex.getRequestHeaders().getFirst("filename");
            if (!"POST".equals(ex.getRequestMethod()) || name == null || name.trim().isEmpty()) {
                throw new Fail("INVALID_FILE", "缺少文件名或文件内容!");
            }
            name = name.replaceAll("[^\\w.\\-]", "_");
            byte[] body = readAll(ex.getRequestBody());
            long now = System.currentTimeMillis();
            String id = s.db.nextId();
            String path = new SimpleDateFormat("yyyyMM").format(new Date(now)) + "/" + id + "_" + name;
            s.db.update("INSERT INTO uploads (f_path, f_name, f_size, f_upload_time, content) VALUES (?, ?, ?, ?, ?)",
                    path, name, body.length, new Timestamp(now), body);
            reply = new JSONObject().put("status", "Success").put("value", new JSONObject().put("upload_num", id)
                    .put("f_path", path).put("f_name", name).put("f_size", body.length).put("f_upload_time", now));
        } catch (Fail f) {
            reply = error(f.errorCode, f.getMessage());
        } catch (Exception e) {
            reply = error("SERVER_ERROR", String.valueOf(e));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, out);
    }

    /** GET /upload/<f_path>: the stored file. */
    private static void image(BizServer s, HttpExchange ex) throws IOException {
        byte[] content = null;
        try {
            String path = ex.getRequestURI().getPath().substring("/upload/".length());
            Object v = s.db.scalar("SELECT content FROM uploads WHERE f_path = ?", path);
            content = v instanceof byte[] ? (byte[]) v : null;
        } catch (Exception e) {
            content = null;
        }
        if (content == null) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            send(ex, 200, content);
        }
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("status", "Error").put("errorCode", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, byte[] out) throws IOException {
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
}
