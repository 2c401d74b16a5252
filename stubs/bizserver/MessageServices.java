package bizserver;

import org.json.JSONObject;

/**
 * STAND-IN for the business server's message and problem-parcel services (seed: messages.sql):
 * api.MessageService queryForPushMsgLogs / findPushMsgLog on table push_msg_log, and
 * ems.ExceptionInfoService queryExceptions / saveReply on table exception_info.
 */
final class MessageServices {
    private MessageServices() {
    }

    static void register(BizServer s) {
        s.register("api.MessageService/queryForPushMsgLogs", (ses, data) -> queryForPushMsgLogs(s, ses, BizServer.obj(data)));
        s.register("api.MessageService/findPushMsgLog", (ses, data) -> findPushMsgLog(s, ses, BizServer.obj(data)));
        s.register("ems.ExceptionInfoService/queryExceptions", (ses, data) -> queryExceptions(s, ses, BizServer.obj(data)));
        s.register("ems.ExceptionInfoService/saveReply", (ses, data) -> saveReply(s, ses, BizServer.obj(data)));
    }

    /**
     * The messages to the session's org, newest first, paged by offset/rows. msg_type "3" keeps the
     * urges only ("0" any type); from_type "2"/"3"/"4" keeps that source ("0" any source).
     */
    static Object queryForPushMsgLogs(BizServer s, Session ses, JSONObject d) throws Exception {
        ses.user();
        JSONObject f = new JSONObject().put("client_id", ses.clientId).put("recv_org_id", ses.orgId)
                .put("offset", d.optInt("offset", 0)).put("rows", d.optInt("rows", 10));
        if ("3".equals(d.optString("msg_type"))) f.put("msg_type", "3");
        String from = d.optString("from_type", "0");
        if (!"0".equals(from) && !from.isEmpty()) f.put("from_type", from);
        return s.db.query("push_msg_log", f, "created DESC, id");
    }

    /**
     * One message by msg_id, marked read. A logged-in caller sees only its org's messages; an API-key
     * call (opened from a push notification) may read any.
     */
    static Object findPushMsgLog(BizServer s, Session ses, JSONObject d) throws Exception {
        String id = d.optString("msg_id");
        JSONObject m = s.db.one("SELECT * FROM push_msg_log WHERE id = ?", id);
        if (m == null || (ses.username != null && !m.optString("recv_org_id").equals(ses.orgId))) {
            throw new Fail("NOT_FOUND", "消息不存在!");
        }
        s.db.update("UPDATE push_msg_log SET read_flag = '1' WHERE id = ?", id);
        return m.put("read_flag", "1");
    }

    /**
     * Problem parcels of the session's tenant by the app's filter keys (o.handle_org_id, o.recv_org_id,
     * o.status_ne, o.parent_id "null" for the parcels or an id for its replies). Parcels newest first,
     * replies in the order written.
     */
    static Object queryExceptions(BizServer s, Session ses, JSONObject d) throws Exception {
        ses.user();
        JSONObject f = new JSONObject(d.toString()).put("client_id", ses.clientId);
        return s.db.query("exception_info", f, "null".equals(d.optString("o.parent_id")) ? "handle_date DESC, id" : "handle_date, id");
    }

    /** A reply to a problem parcel: a child record by the session's org, dated now. */
    static Object saveReply(BizServer s, Session ses, JSONObject d) throws Exception {
        String user = ses.user();
        JSONObject p = s.db.one("SELECT * FROM exception_info WHERE id = ? AND client_id = ?", d.optString("parent_id"), ses.clientId);
        if (p == null) throw new Fail("NOT_FOUND", "问题件不存在!");
        String description = d.optString("description");
        if (description.trim().isEmpty()) throw new Fail("NO_DESCRIPTION", "回复内容不能为空!");
        String id = s.db.nextId();
        s.db.update("INSERT INTO exception_info (id, client_id, parent_id, order_no, exp_type_name, handle_org_id, status,"
                + " description, handle_date, handle_user) VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?)",
                id, ses.clientId, p.getString("id"), p.optString("order_no"), p.optString("exp_type_name"), ses.orgId,
                p.optString("status"), description, user);
        return new JSONObject().put("id", id);
    }
}
