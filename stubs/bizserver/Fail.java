package bizserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the business-server replacement (see BizServer): thrown by a handler to answer
 * {status:"Error", errorCode, message} (plus any extra top-level keys).
 */
public class Fail extends Exception {
    private static final long serialVersionUID = 1L;
    public final String errorCode;
    final JSONObject extra = new JSONObject();

    public Fail(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** Adds a top-level key to the error reply, e.g. {@code msg} on login. */
    public Fail with(String key, Object value) {
        try {
            extra.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
