package bizserver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Part of the business-server replacement (see BizServer): login, tenant and org switching, and the
 * session check.
 */
final class UserServices {
    private UserServices() {
    }

    static void register(BizServer s) {
        s.action("User/Authenticate", (ses, d) -> authenticate(s, BizServer.obj(d)));
        s.action("User/Switch", (ses, d) -> switchTenant(s, loggedIn(ses), BizServer.obj(d).optString("client_id", "")));
        s.action("User/SwitchOrg", (ses, d) -> switchOrg(s, loggedIn(ses), BizServer.obj(d).optString("org_id", "")));
        s.register("currentUsername", (ses, d) -> ses.user());
    }

    private static Session loggedIn(Session ses) throws Fail {
        if (ses == null) throw new Fail("NOT_LOGIN", "还未登录服务器!");
        ses.user();
        return ses;
    }

    /** Form fields user_name (username or mobile) and password; logs in to the user's default tenant. */
    static Object authenticate(BizServer s, JSONObject d) throws Exception {
        String name = d.optString("user_name", "").trim(), password = d.optString("password", "");
        JSONObject u = s.db.one("SELECT * FROM users WHERE username = ? OR mobile = ?", name, name);
        if (u == null || !password.equals(u.optString("password"))) throw new Fail("INVALID_USER", "用户或密码错误!");
        JSONObject t = s.db.one("SELECT * FROM user_tenants WHERE user_id = ? ORDER BY is_default DESC, client_id", u.getString("id"));
        if (t == null) throw new Fail("NO_SERVICE", "该用户没有开通服务!").with("msg", "该用户没有开通服务!");
        checkService(s, t.getString("client_id"));
        Session ses = s.newSession(u.getString("username"));
        ses.clientId = t.getString("client_id");
        ses.orgId = t.getString("org_id");
        return envReply(s, ses).cookie(ses);
    }

    static Object switchTenant(BizServer s, Session ses, String clientId) throws Exception {
        JSONObject t = tenant(s, ses.username, clientId);
        if (t == null) throw new Fail("NOT_TENANT", "您不是该客户的用户!");
        checkService(s, clientId);
        ses.clientId = clientId;
        ses.orgId = t.getString("org_id");
        return envReply(s, ses);
    }

    static Object switchOrg(BizServer s, Session ses, String orgId) throws Exception {
        if (s.db.one("SELECT id FROM orgs WHERE id = ? AND client_id = ?", orgId, ses.clientId) == null) {
            throw new Fail("INVALID_ORG", "该网点不存在!");
        }
        ses.orgId = orgId;
        return envReply(s, ses);
    }

    private static JSONObject tenant(BizServer s, String username, String clientId) throws Exception {
        return s.db.one("SELECT t.*, u.mobile FROM user_tenants t JOIN users u ON u.id = t.user_id"
                + " WHERE u.username = ? AND t.client_id = ?", username, clientId);
    }

    /** Fail NO_SERVICE (with msg) when the tenant's service has expired. */
    static void checkService(BizServer s, String clientId) throws Exception {
        JSONObject c = s.db.one("SELECT name, service_expiry FROM clients WHERE id = ?", clientId);
        long expiry = c == null ? 0 : c.optLong("service_expiry", Long.MAX_VALUE);
        if (expiry < System.currentTimeMillis()) {
            String msg = c == null ? "客户不存在!" : "「" + c.getString("name") + "」的服务已于"
                    + new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiry)) + "到期，请联系客服续费!";
            throw new Fail("NO_SERVICE", msg).with("msg", msg);
        }
    }

    /** value = the session's env; tenants = all the user's tenants. */
    static Reply envReply(BizServer s, Session ses) throws Exception {
        return new Reply(env(s, ses)).with("tenants", s.db.list("SELECT c.id, c.name FROM user_tenants t"
                + " JOIN users u ON u.id = t.user_id JOIN clients c ON c.id = t.client_id WHERE u.username = ? ORDER BY c.id", ses.username));
    }

    /** The env object the app's MyContext.assignEnvInfo reads, for the session's user, tenant and org. */
    static JSONObject env(BizServer s, Session ses) throws Exception {
        Db db = s.db;
        JSONObject t = tenant(s, ses.username, ses.clientId);
        JSONObject c = db.one("SELECT * FROM clients WHERE id = ?", ses.clientId);
        JSONObject org = db.one("SELECT * FROM orgs WHERE id = ?", ses.orgId);
        // the user's own station when it belongs to the current org, else the org's first station
        JSONObject st = db.one("SELECT * FROM stations WHERE org_id = ? ORDER BY CASE WHEN id = ? THEN 0 ELSE 1 END, code",
                ses.orgId, t.optString("station_id"));
        JSONObject person = db.one("SELECT id, name FROM persons WHERE id = ?", t.optString("person_id"));
        JSONObject vehicle = db.one("SELECT id, name FROM vehicles WHERE id = ?", t.optString("vehicle_id"));
        JSONObject env = new JSONObject()
                .put("client", idName(c.getString("id"), c.getString("name")))
                .put("org", idName(org.getString("id"), org.getString("name")))
                .put("party", idName(org.getString("id"), org.getString("name")))
                .put("person", person)
                .put("vehicle", vehicle)
                .put("client_info", new JSONObject().put("phone", c.optString("phone")).put("mobile", c.optString("mobile"))
                        .put("phones", c.optString("phones")).put("http", c.optString("http")))
                .put("user_info", new JSONObject().put("mobile", t.optString("mobile")).put("sim_no", t.opt("sim_no"))
                        .put("gps_no", t.opt("gps_no")))
                .put("org_phone", org.optString("phone"))
                .put("org_mobile", org.optString("mobile"))
                .put("org_phones", org.optString("phones"))
                .put("agent_rate", c.opt("agent_rate"))
                .put("agent_min_amt", c.opt("agent_min_amt"));
        if (st != null) {
            env.put("station", idName(st.getString("id"), st.getString("name")))
                    .put("province", idName(st.getString("province_id"), st.getString("province_name")))
                    .put("city", idName(st.getString("city_id"), st.getString("city_name")))
                    .put("district", idName(st.getString("district_id"), st.getString("district_name")));
        }
        return env;
    }

    private static JSONObject idName(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }
}
