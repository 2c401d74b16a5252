package bizserver;

import org.json.JSONObject;

/**
 * Part of the business-server replacement (see BizServer): master data, value lists and print templates,
 * each for the request's tenant.
 */
final class MasterData {
    private MasterData() {
    }

    static void register(BizServer s) {
        tenantList(s, "base.Person/findPersons",
                "SELECT id, code, name, username, owner_org_id, org_id FROM persons WHERE client_id = ? ORDER BY code");
        tenantList(s, "base.Facility/findStations",
                "SELECT s.id, s.code, s.name, s.province_id, s.province_name, s.city_id, s.city_name, s.district_id,"
                + " s.district_name, s.org_id, o.tree_level + 1 AS tree_level, o.full_name || '/' || s.name AS full_name,"
                + " s.location_name FROM stations s JOIN orgs o ON o.id = s.org_id WHERE s.client_id = ? ORDER BY s.code");
        tenantList(s, "base.Organization/findOrgs",
                "SELECT id, code, name, tree_level, full_name, parent_id AS org_id FROM orgs WHERE client_id = ? ORDER BY code");
        tenantList(s, "base.Vehicle/findVehicles",
                "SELECT v.id, v.code, v.name, v.prim_driver_id, d.name AS prim_driver_name, v.org_id FROM vehicles v"
                + " LEFT JOIN drivers d ON d.id = v.prim_driver_id WHERE v.client_id = ? ORDER BY v.code");
        tenantList(s, "base.Driver/findDrivers",
                "SELECT id, code, name, id_no, license_no, file_no, org_id FROM drivers WHERE client_id = ? ORDER BY code");
        tenantList(s, "base.Carrier/findCarriers",
                "SELECT id, code, name, org_id FROM carriers WHERE client_id = ? ORDER BY code");
        s.register("base.Facility/findFacilities", (ses, d) -> {
            JSONObject f = BizServer.obj(d);
            String sql = "SELECT f.id, f.code, f.name, f.party_id, p.name AS party_name, f.contact_id, f.contact_name,"
                    + " f.phones, f.org_id FROM facilities f JOIN carriers p ON p.id = f.party_id WHERE f.client_id = ?";
            String party = f.optString("party_id", "");
            return party.isEmpty() ? s.db.list(sql + " ORDER BY f.code", s.clientOf(ses, f))
                    : s.db.list(sql + " AND f.party_id = ? ORDER BY f.code", s.clientOf(ses, f), party);
        });
        // shared value lists plus those of the session's tenant
        s.register("lovs", (ses, d) -> s.db.list("SELECT code, name FROM lovs WHERE lov_type = ?"
                + " AND (client_id IS NULL OR client_id = ?) ORDER BY seq, code", BizServer.obj(d).getString("type"), ses.clientId));

        s.register("base.TemplateService/findTemplates", (ses, d) -> {
            JSONObject f = BizServer.obj(d);
            String sql = "SELECT id, name, template_type FROM templates WHERE (client_id IS NULL OR client_id = ?)";
            String type = f.optString("template_type", "");
            return type.isEmpty() ? s.db.list(sql + " ORDER BY id", s.clientOf(ses, f))
                    : s.db.list(sql + " AND template_type = ? ORDER BY id", s.clientOf(ses, f), type);
        });
        s.register("base.TemplateService/loadTemplate", (ses, d) -> {
            JSONObject f = BizServer.obj(d);
            JSONObject t = s.db.one("SELECT body FROM templates WHERE id = ? AND (client_id IS NULL OR client_id = ?)",
                    f.optString("tpl_id"), s.clientOf(ses, f));
            if (t == null) throw new Fail("NOT_FOUND", "模板不存在!");
            return BizServer.parse(t.getString("body"));
        });
    }

    /** A handler answering the rows of sql, whose one parameter is the request's tenant (client_id). */
    private static void tenantList(BizServer s, String key, String sql) {
        s.register(key, (ses, d) -> s.db.list(sql, s.clientOf(ses, BizServer.obj(d))));
    }
}
