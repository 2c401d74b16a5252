package bizserver;

/** One service method of the stand-in server. */
public interface Handler {
    /**
     * @param s    the caller's session: a logged-in session, or for an API-key call without one a
     *             session whose username is null; null only for index.jsp actions without a session
     * @param data the form field {@code data} parsed as JSON (a JSONObject or JSONArray; empty object if absent),
     *             or for index.jsp actions the query and form parameters as a JSONObject
     * @return becomes {@code value} of the reply (JSONObject, JSONArray, String, Number, Map, List, or a {@link Reply})
     * @throws Fail to answer status Error with its errorCode and message
     */
    Object handle(Session s, Object data) throws Exception;
}
