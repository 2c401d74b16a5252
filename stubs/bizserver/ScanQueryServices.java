package bizserver;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the server's query side of scans, receipts and problem parcels:
 * the queries over the rows api.ScanService stored (ScanServices), the performance counts, the
 * receipt-photo attachments (base.Attachment, table base_attachments) of the files posted to
 * /bizweb/uploadfile and served under /upload/ (TaskServices).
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
            s.db.update("INSERT INTO base_attachments (id, client_id, owner_id, owner_no, owner_type, trx_type, trx_type_name,"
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
                    + " updated_by, updated_by_name FROM base_attachments WHERE client_id = ? AND owner_no = ? AND trx_type = ?"
                    + " ORDER BY last_modified DESC, id DESC", ses.clientId, f.optString("owner_no"), f.optString("trx_type"));
        });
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
}
