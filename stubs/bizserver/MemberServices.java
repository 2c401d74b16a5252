package bizserver;

import java.security.SecureRandom;
import java.sql.Timestamp;

import org.json.JSONObject;

/**
 * Part of the business-server replacement (see BizServer): registration and password recovery
 * (api.MemberService, called with the API key).
 * The SMS gateway is a stand-in: the code is printed on the server's console.
 */
final class MemberServices {
    private static final long CODE_TTL = 10 * 60 * 1000L;
    private static final long TRIAL = 365L * 24 * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private MemberServices() {
    }

    static void register(BizServer s) {
        s.register("api.MemberService/checkAndSendVerifyCode", (ses, d) -> sendCode(s, BizServer.obj(d)));
        s.register("api.MemberService/checkVerifyCode", (ses, d) -> {
            JSONObject f = BizServer.obj(d);
            findCode(s, f.optString("mobile", f.optString("mobile_code", "")), f.optString("verify_code"));
            return new JSONObject().put("status", "Success");
        });
        s.register("api.MemberService/regMember", (ses, d) -> regMember(s, BizServer.obj(d)));
        s.register("api.MemberService/resetPassword", (ses, d) -> resetPassword(s, BizServer.obj(d)));
    }

    private static String mobile(JSONObject f) throws Fail {
        String m = f.optString("mobile", f.optString("mobile_code", f.optString("username", ""))).trim();
        if (!m.matches("1\\d{10}")) throw new Fail("INVALID_MOBILE", "请输入正确的手机号码。");
        return m;
    }

    private static JSONObject user(BizServer s, String mobile) throws Exception {
        return s.db.one("SELECT * FROM users WHERE mobile = ? OR username = ?", mobile, mobile);
    }

    /** {mobile, op_type?}: registration needs an unused mobile, GET_PASSWD a registered one. */
    static Object sendCode(BizServer s, JSONObject f) throws Exception {
        String mobile = mobile(f), op = f.optString("op_type", "REG");
        boolean known = user(s, mobile) != null;
        if ("GET_PASSWD".equals(op) && !known) throw new Fail("MOBILE_NOT_REG", "MOBILE_NOT_REG");
        if (!"GET_PASSWD".equals(op) && known) throw new Fail("MOBILE_USED", "该手机号已经注册过！");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        s.db.update("DELETE FROM verify_codes WHERE mobile = ?", mobile);
        s.db.update("INSERT INTO verify_codes VALUES (?, ?, ?, ?, 0)", mobile, code, op, new Timestamp(System.currentTimeMillis()));
        System.out.println("[SMS stand-in] " + mobile + ": 您的验证码是" + code + "，10分钟内有效。");
        return new JSONObject().put("mobile", mobile);
    }

    /** The unused, unexpired code (of the mobile, when one is given), or Fail. */
    private static JSONObject findCode(BizServer s, String mobile, String code) throws Exception {
        Timestamp since = new Timestamp(System.currentTimeMillis() - CODE_TTL);
        JSONObject c = mobile.isEmpty()
                ? s.db.one("SELECT * FROM verify_codes WHERE code = ? AND used = 0 AND created >= ?", code, since)
                : s.db.one("SELECT * FROM verify_codes WHERE mobile = ? AND code = ? AND used = 0 AND created >= ?", mobile, code, since);
        if (c == null) throw new Fail("INVALID_VERIFY_CODE", "验证码错误或已过期！");
        return c;
    }

    private static String password(JSONObject f) throws Fail {
        String p = f.optString("password", "");
        if (p.length() < 6) throw new Fail("INVALID_PASSWORD", "请输入6位以上密码！");
        if (f.has("password1") && !p.equals(f.optString("password1"))) throw new Fail("INVALID_PASSWORD", "两次输入的密码不一致。");
        return p;
    }

    /** Creates the user (username = mobile); with is_reg_client also the company, its head org, station and person. */
    static Object regMember(BizServer s, JSONObject f) throws Exception {
        String mobile = mobile(f), password = password(f);
        findCode(s, mobile, f.optString("sms_code", f.optString("verify_code", "")));
        if (user(s, mobile) != null) throw new Fail("MOBILE_USED", "该手机号已经注册过！");
        String contact = f.optString("contact_name", "").trim();
        String userId = s.db.nextId();
        s.db.update("INSERT INTO users VALUES (?, ?, ?, ?, ?)", userId, mobile, mobile, password, contact.isEmpty() ? mobile : contact);
        JSONObject out = new JSONObject().put("user_id", userId).put("username", mobile);
        if (f.optBoolean("is_reg_client")) {
            String name = f.optString("name", "").trim();
            if (name.isEmpty() || contact.isEmpty()) throw new Fail("INVALID_DATA", "请输入公司名称和联系人！");
            if (f.optString("district_id", "").isEmpty()) throw new Fail("INVALID_DATA", "必须选择所在地区！");
            String clientId = s.db.nextId(), orgId = s.db.nextId(), stationId = s.db.nextId(), personId = s.db.nextId();
            s.db.update("INSERT INTO clients (id, code, name, mobile, phones, service_expiry) VALUES (?, ?, ?, ?, ?, ?)",
                    clientId, "C" + clientId, name, mobile, mobile, new Timestamp(System.currentTimeMillis() + TRIAL));
            s.db.update("INSERT INTO orgs (id, client_id, code, name, tree_level, full_name, mobile, phones) VALUES (?, ?, ?, ?, 1, ?, ?, ?)",
                    orgId, clientId, "O" + orgId, name, name, mobile, mobile);
            s.db.update("INSERT INTO stations (id, client_id, org_id, code, name, province_id, province_name, city_id, city_name,"
                    + " district_id, district_name, phones) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    stationId, clientId, orgId, "S" + stationId, name, f.optString("province_id", null), f.optString("province_name", null),
                    f.optString("city_id", null), f.optString("city_name", null), f.optString("district_id", null),
                    f.optString("district_name", null), mobile);
            s.db.update("INSERT INTO persons (id, client_id, code, name, username, owner_org_id, org_id, mobile) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    personId, clientId, "P" + personId, contact, mobile, orgId, orgId, mobile);
            s.db.update("INSERT INTO user_tenants (user_id, client_id, is_default, org_id, person_id, station_id) VALUES (?, ?, 1, ?, ?, ?)",
                    userId, clientId, orgId, personId, stationId);
            out.put("client_id", clientId);
        }
        s.db.update("UPDATE verify_codes SET used = 1 WHERE mobile = ?", mobile);
        return out;
    }

    /** {username (= mobile), verify_code, password}: sets the password of the mobile's user. */
    static Object resetPassword(BizServer s, JSONObject f) throws Exception {
        String mobile = mobile(f), password = password(f);
        findCode(s, mobile, f.optString("verify_code", ""));
        JSONObject u = user(s, mobile);
        if (u == null) throw new Fail("MOBILE_NOT_REG", "MOBILE_NOT_REG");
        s.db.update("UPDATE users SET password = ? WHERE id = ?", password, u.getString("id"));
        s.db.update("UPDATE verify_codes SET used = 1 WHERE mobile = ?", mobile);
        return new JSONObject().put("username", u.getString("username"));
    }
}
