// Stand-in for the symbol store (proguard/sourcemap uploads) and for the
// error-report (Sentry) service's event store endpoint. JDK only, single file.
// Usage: java SymbolStore.java <keystore.p12> <password> <token> <storage-dir> [port, default 443]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class SymbolStore {
    static String token;
    static Path dir;

    public static void main(String[] a) throws Exception {
        char[] pw = a[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(a[0]))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        token = a[2];
        dir = Path.of(a[3]);
        int port = a.length > 4 ? Integer.parseInt(a[4]) : 443;
        HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", SymbolStore::handle);
        s.start();
        System.out.println("SymbolStore listening on port " + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), info = "";
        byte[] body = ex.getRequestBody().readAllBytes(), out = null;
        boolean post = ex.getRequestMethod().equals("POST");
        int status = 404;
        if (post && path.matches("/v2/store/(proguard|sourcemap)")) {
            Map<String, byte[]> parts = new HashMap<>();
            try {
                String file = parse(ex.getRequestHeaders().getFirst("Content-Type"), body, parts);
                String app = text(parts.get("app")), id = text(parts.get("id"));
                if (app == null) app = ex.getRequestHeaders().getFirst("X-EM-AID");
                info = " app=" + app + " id=" + id;
                if (!token.equals(text(parts.get("token")))) status = 403;
                else if (!ok(app) || !ok(id) || !ok(file)) status = 400;
                else {
                    Path d = Files.createDirectories(dir.resolve(app).resolve(id).resolve(path.substring(10)));
                    Files.write(d.resolve(file), parts.get("file"));
                    status = 200;
                }
            } catch (RuntimeException e) {
                status = 400;
            }
        } else if (post && path.matches("/api/[^/]+/store/?")) {
            // This stub writes any body it receives and never checks the X-Sentry-Auth header or
            // its key, unlike Sentry's store endpoint, which rejects events without a valid key.
            // The id in its reply is a running file number rather than the event's own id.
            Path d = Files.createDirectories(dir.resolve("events"));
            int n = 1;
            while (Files.exists(d.resolve("" + n))) n++;
            Files.write(d.resolve("" + n), body);
            info = " event=" + n;
            status = 200;
            out = ("{\"id\":\"" + n + "\"}").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        System.out.println(ex.getRequestMethod() + " " + path + info + " status=" + status);
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    // Splits a multipart/form-data body into named parts; returns the filename of the "file" part.
    static String parse(String type, byte[] b, Map<String, byte[]> parts) {
        Matcher m = Pattern.compile("(?i)^multipart/form-data;.*boundary=(\"?)([^\";]+)\\1").matcher(type);
        if (!m.find()) throw new IllegalArgumentException("no boundary");
        byte[] delim = ("\r\n--" + m.group(2)).getBytes(ISO_8859_1);
        int i = find(b, Arrays.copyOfRange(delim, 2, delim.length), 0) + delim.length - 2;
        String file = null;
        while (b[i] != '-' || b[i + 1] != '-') {
            int h = find(b, "\r\n\r\n".getBytes(ISO_8859_1), i), e = find(b, delim, h);
            String head = new String(b, i, h - i, UTF_8), name = attr(head, "name");
            parts.put(name, Arrays.copyOfRange(b, h + 4, e));
            if ("file".equals(name)) file = attr(head, "filename");
            i = e + delim.length;
        }
        return file;
    }

    static int find(byte[] b, byte[] n, int from) {
        outer:
        for (int i = from; i <= b.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (b[i + j] != n[j]) continue outer;
            return i;
        }
        throw new IllegalArgumentException("truncated multipart body");
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i);\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static String text(byte[] v) {
        return v == null ? null : new String(v, UTF_8);
    }

    // A usable single path segment: not empty, not dots only, no separators.
    static boolean ok(String s) {
        return s != null && !s.matches("\\.*|.*[/\\\\:].*");
    }
}
