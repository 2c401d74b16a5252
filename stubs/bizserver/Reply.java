package bizserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the business-server replacement (see BizServer): a handler result with extra top-level reply keys
 * (e.g. {@code tenants}) or a new session cookie.
 */
public class Reply {
    final Object value;
    final JSONObject extra = new JSONObject();
    Session newSession;

    public Reply(Object value) {
        this.value = value;
    }

    public Reply with(String key, Object v) {
        try {
            extra.put(key, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** Sends this session's id as the JSESSIONID cookie. */
    public Reply cookie(Session s) {
        newSession = s;
        return this;
    }
}
