// Stand-in for the IM servers (login, licence, upload, notification, switchboard), not the real servers.
package server;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

/** HTTP side: /login (tickets), /register (licence: always refuses), /upload and /files. */
class Http {
    static void install(StandInServer srv, HttpServer h) {
        h.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                Object[] f = path.startsWith("/files/") ? srv.files.get(path.substring(7)) : null;
                if (path.equals("/login")) reply(ex, 200, login(srv, ex.getRequestURI().getRawQuery()), null);
                else if (path.equals("/register")) reply(ex, 200, "002 registration is not available", null);
                else if (path.startsWith("/upload/") && ex.getRequestMethod().equals("POST")) upload(srv, ex);
                else if (f != null) reply(ex, 200, f[0], (String) f[1]);
                else reply(ex, 404, "not found", null);
            } catch (RuntimeException e) {
                reply(ex, 400, "bad request", null);
            } finally {
                ex.close();
            }
        });
    }

    /** body is a String (sent as UTF-8 text) or a byte[]; sendResponseHeaders sets Content-Length. */
    static void reply(HttpExchange ex, int code, Object body, String type) throws IOException {
        byte[] b = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    static String login(StandInServer srv, String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        String u = q.get("username"), p = q.get("password"), c = q.get("challenge");
        synchronized (srv) {
            if (u == null || c == null || !u.equals(srv.challenges.get(c))) return "ERR unknown challenge";
            StandInServer.User user = srv.users.get(u);
            if (p == null || p.isEmpty() || !p.equals(user.pw)) return "ERR wrong user name or password";
            srv.challenges.remove(c);
            String t = srv.fresh();
            srv.tickets.put(t, u);
            return "t=" + t;
        }
    }

    static void upload(StandInServer srv, HttpExchange ex) throws IOException {
        String bd = find("" + ex.getRequestHeaders().getFirst("Content-Type"), "boundary=\"?([^\";]+)");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192], body, data = null;
        for (int n; (n = ex.getRequestBody().read(chunk)) > 0; ) buf.write(chunk, 0, n);
        body = buf.toByteArray();
        String name = null, fileName = null, type = null;
        byte[] next = ("\r\n--" + bd).getBytes(StandardCharsets.UTF_8); // CRLF + delimiter
        int pos = bd == null ? -1 : indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0);
        while (pos >= 0) {
            pos += next.length - 2;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
            int he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), pos), end = he < 0 ? -1 : indexOf(body, next, he + 4);
            if (end < 0) { data = null; break; }
            String hdr = new String(body, pos, he - pos, StandardCharsets.UTF_8), fn = find(hdr, "filename=\"([^\"]*)\"");
            byte[] content = Arrays.copyOfRange(body, he + 4, end);
            if (fn != null) {
                data = content;
                fileName = fn;
                type = find(hdr, "(?m)^content-type:\\s*(\\S+)");
            } else if ("name".equals(find(hdr, "(?:^|;)\\s*name=\"([^\"]*)\""))) name = new String(content, StandardCharsets.UTF_8).trim();
            pos = end + 2;
        }
        if (name == null || name.isEmpty()) name = fileName;
        if (data == null || name == null || name.isEmpty() || name.contains("/")) { reply(ex, 400, "malformed multipart body", null); return; }
        srv.files.put(name, new Object[] {data, type != null ? type : "application/octet-stream"});
        String host = ex.getRequestHeaders().getFirst("Host");
        reply(ex, 200, "http://" + (host != null ? host : "localhost:" + srv.httpPort()) + "/files/" + StandInServer.enc(name, "-._~"), null);
    }

    static String find(String s, String re) {
        Matcher m = Pattern.compile(re, Pattern.CASE_INSENSITIVE).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] h, byte[] n, int from) {
        for (int i = from; i <= h.length - n.length; i++) {
            int j = 0;
            while (j < n.length && h[i + j] == n[j]) j++;
            if (j == n.length) return i;
        }
        return -1;
    }
}
