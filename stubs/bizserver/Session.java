package bizserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the business-server replacement (see BizServer): a session, who is logged in and the tenant
 * (client) and org currently chosen.
 */
public class Session {
    public final String id;
    /** Null for an API-key call made without a login. */
    public final String username;
    public volatile String clientId;
    public volatile String orgId;
    /** Free space for other areas. */
    public final Map<String, Object> attrs = new ConcurrentHashMap<>();

    Session(String id, String username) {
        this.id = id;
        this.username = username;
    }

    /** The logged-in username, or Fail NOT_LOGIN. */
    public String user() throws Fail {
        if (username == null) throw new Fail("NOT_LOGIN", "还未登录服务器!");
        return username;
    }
}
