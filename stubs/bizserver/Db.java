package bizserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's own database: a fresh in-memory H2 database per server, seeded from
 * classpath scripts, plus helpers that run parameterised SQL and turn rows into JSON.
 * All methods lock this object; BizServer also runs each request under this lock.
 */
public class Db {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final long DAY = 24L * 3600 * 1000;
    private static final Pattern DATE = Pattern.compile("\\$Date\\{(-?\\d+)\\}");
    private static final String[] OPS = {"_ge", "_le", "_like", "_in", "_ne"};

    public final Connection conn;
    private final Map<String, Map<String, Integer>> columns = new HashMap<>();

    Db(String[] seeds) throws Exception {
        // the driver of this class loader (DriverManager refuses one that another test sandbox registered)
        java.util.Properties user = new java.util.Properties();
        user.setProperty("user", "sa");
        user.setProperty("password", "");
        conn = new org.h2.Driver().connect("jdbc:h2:mem:bizserver" + COUNT.incrementAndGet() + "_" + System.nanoTime(), user);
        for (String name : seeds) {
            String res = "/bizserver/" + name + ".sql";
            if (Db.class.getResource(res) == null) throw new IllegalStateException("seed script not on classpath: " + res);
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:" + res + "' CHARSET 'UTF-8'");
            }
        }
    }

    synchronized void close() throws SQLException {
        conn.close();
    }

    /** A new id (text) from the sequence seq_id. */
    public synchronized String nextId() throws SQLException {
        return String.valueOf(scalar("SELECT NEXT VALUE FOR seq_id"));
    }

    public synchronized int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** All rows, each as {@link #row}. */
    public synchronized JSONArray list(String sql, Object... params) throws Exception {
        JSONArray out = new JSONArray();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.put(row(rs));
        }
        return out;
    }

    /** The first row, or null. */
    public synchronized JSONObject one(String sql, Object... params) throws Exception {
        JSONArray a = list(sql, params);
        return a.length() == 0 ? null : a.getJSONObject(0);
    }

    /** First column of the first row, or null. */
    public synchronized Object scalar(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /**
     * One row as JSON: lower-case keys, nulls left out, dates as epoch millis, CLOBs as text,
     * decimals as long/double, and id / *_id / *code columns always as strings.
     */
    public static JSONObject row(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        JSONObject o = new JSONObject();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String name = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
            int type = md.getColumnType(i);
            Object v;
            if (isDate(type)) {
                Timestamp t = rs.getTimestamp(i);
                v = t == null ? null : t.getTime();
            } else if (type == Types.CLOB || type == Types.NCLOB) {
                v = rs.getString(i);
            } else {
                v = rs.getObject(i);
            }
            if (v == null) continue;
            if (v instanceof BigDecimal) {
                BigDecimal b = (BigDecimal) v;
                v = b.signum() == 0 || b.stripTrailingZeros().scale() <= 0 ? (Object) b.longValue() : (Object) b.doubleValue();
            }
            if (v instanceof Number && (name.equals("id") || name.endsWith("_id") || name.endsWith("code"))) v = v.toString();
            o.put(name, v);
        }
        return o;
    }

    private static boolean isDate(int type) {
        return type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    /** Column name (lower case) to java.sql.Types of a table or view. */
    public synchronized Map<String, Integer> columns(String table) throws SQLException {
        Map<String, Integer> m = columns.get(table);
        if (m == null) {
            m = new LinkedHashMap<>();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1=0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) m.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), md.getColumnType(i));
            }
            columns.put(table, m);
        }
        return m;
    }

    public JSONObject query(String table, JSONObject filter) throws Exception {
        return query(table, filter, null);
    }

    /**
     * Filtered, paged select of a table: answers {list: [rows], totalRecords: n}.
     * Filter keys (see {@link #where}); {@code offset}/{@code rows} page the list; orderBy is trusted SQL
     * (default: id when the table has one).
     */
    public synchronized JSONObject query(String table, JSONObject filter, String orderBy) throws Exception {
        if (filter == null) filter = new JSONObject();
        List<Object> params = new ArrayList<>();
        String where = where(table, filter, params);
        String order = orderBy != null ? orderBy : columns(table).containsKey("id") ? "id" : null;
        String sql = "SELECT * FROM " + table + where + (order == null ? "" : " ORDER BY " + order);
        int rows = filter.optInt("rows", 0), offset = Math.max(0, filter.optInt("offset", 0));
        Number total = (Number) scalar("SELECT COUNT(*) FROM " + table + where, params.toArray());
        if (rows > 0) {
            sql += " LIMIT ? OFFSET ?";
            params.add(rows);
            params.add(offset);
        }
        JSONArray list = list(sql, params.toArray());
        return new JSONObject().put("list", list).put("totalRecords", total.intValue());
    }

    /**
     * Builds " WHERE ..." (or "") from request keys, appending the values to params. A key may carry a
     * table alias ("o.status"); it must name a column, optionally with a suffix _ge, _le, _like (contains),
     * _in (SQL list text such as "('030','035')", or a JSON array) or _ne; other keys are ignored.
     * The value "null" means IS NULL (IS NOT NULL with _ne). "$Date{millis}", or a number on a date
     * column, is a timestamp; _ge and _le with the same time on a date column select that whole day.
     */
    public synchronized String where(String table, JSONObject filter, List<Object> params) throws Exception {
        Map<String, Integer> cols = columns(table);
        List<Object[]> conds = new ArrayList<>(); // {column, op, value}
        for (Iterator<String> it = filter.keys(); it.hasNext(); ) {
            String key = it.next();
            String k = key.substring(key.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), col = k, op = "";
            if (!cols.containsKey(k)) {
                for (String s : OPS) {
                    if (k.endsWith(s) && cols.containsKey(k.substring(0, k.length() - s.length()))) {
                        col = k.substring(0, k.length() - s.length());
                        op = s;
                    }
                }
                if (op.isEmpty()) continue;
            }
            boolean date = isDate(cols.get(col));
            Object raw = filter.get(key);
            Object v = "_in".equals(op) ? inList(raw, date) : value(raw, date);
            conds.add(new Object[] {col, op, v});
        }
        for (Object[] le : conds) { // same day given as _ge and _le: up to the next midnight
            if (!"_le".equals(le[1]) || !(le[2] instanceof Timestamp)) continue;
            for (Object[] ge : conds) {
                if ("_ge".equals(ge[1]) && ge[0].equals(le[0]) && le[2].equals(ge[2])) {
                    le[1] = "_lt";
                    le[2] = new Timestamp(((Timestamp) le[2]).getTime() + DAY);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Object[] c : conds) {
            String col = (String) c[0], op = (String) c[1];
            Object v = c[2];
            sb.append(sb.length() == 0 ? " WHERE " : " AND ");
            if (v == null) {
                sb.append(col).append("_ne".equals(op) ? " IS NOT NULL" : " IS NULL");
                continue;
            }
            switch (op) {
                case "": sb.append(col).append(" = ?"); break;
                case "_ne": sb.append(col).append(" <> ?"); break;
                case "_ge": sb.append(col).append(" >= ?"); break;
                case "_le": sb.append(col).append(" <= ?"); break;
                case "_lt": sb.append(col).append(" < ?"); break;
                case "_like":
                    sb.append("CAST(").append(col).append(" AS VARCHAR) LIKE ? ESCAPE '\\'");
                    v = "%" + v.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
                    break;
                default: { // _in
                    List<?> items = (List<?>) v;
                    if (items.isEmpty()) {
                        sb.append("1 = 0");
                        continue;
                    }
                    sb.append(col).append(" IN (");
                    for (int i = 0; i < items.size(); i++) sb.append(i == 0 ? "?" : ", ?");
                    sb.append(")");
                    params.addAll(items);
                    continue;
                }
            }
            params.add(v);
        }
        return sb.toString();
    }

    /** A request value as an SQL parameter; null for null/"null". */
    static Object value(Object v, boolean dateColumn) {
        if (v == null || v == JSONObject.NULL || "null".equals(v)) return null;
        if (v instanceof String) {
            Matcher m = DATE.matcher(((String) v).trim());
            if (m.matches()) return new Timestamp(Long.parseLong(m.group(1)));
            if (dateColumn && ((String) v).matches("-?\\d+")) return new Timestamp(Long.parseLong((String) v));
        }
        if (dateColumn && v instanceof Number) return new Timestamp(((Number) v).longValue());
        return v;
    }

    /** Parses SQL list text like "('030', '035')" or "(1,2)" (or a JSON array) into parameter values. */
    static List<Object> inList(Object raw, boolean date) throws Exception {
        List<Object> out = new ArrayList<>();
        if (raw instanceof JSONArray) {
            JSONArray a = (JSONArray) raw;
            for (int i = 0; i < a.length(); i++) if (value(a.get(i), date) != null) out.add(value(a.get(i), date));
            return out;
        }
        String s = raw.toString().trim();
        if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1);
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, had = false;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            if (quoted) {
                if (c != '\'') cur.append(c);
                else if (i + 1 < s.length() && s.charAt(i + 1) == '\'') cur.append(s.charAt(++i));
                else quoted = false;
            } else if (c == '\'') {
                quoted = had = true;
            } else if (c == ',') {
                if (had || cur.length() > 0) out.add(value(cur.toString(), date));
                cur.setLength(0);
                had = false;
            } else if (!Character.isWhitespace(c)) {
                cur.append(c);
            }
        }
        out.removeIf(x -> x == null);
        return out;
    }
}
