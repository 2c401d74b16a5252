package bizserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

/**
 * The app's version file (STAND-IN for the download host of MyContext.VERSION_XMLFILE_URL): GET
 * /downloads/android56-ems_version.xml answers the data file /bizserver/version.xml, read on each request.
 */
final class VersionServices {
    static final String PATH = "/downloads/android56-ems_version.xml";

    private VersionServices() {
    }

    static void register(BizServer s) {
        s.context(PATH, VersionServices::serve);
    }

    private static void serve(HttpExchange ex) throws IOException {
        byte[] out;
        try (InputStream in = VersionServices.class.getResourceAsStream("/bizserver/version.xml")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            String host = ex.getRequestHeaders().getFirst("Host");
            out = new String(b.toByteArray(), StandardCharsets.UTF_8).replace("${host}", host == null ? "" : host)
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(ex.getRequestURI().getPath().equals(PATH) ? 200 : 404, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
