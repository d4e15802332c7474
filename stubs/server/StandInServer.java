// Stand-in for the IM servers (login, licence, upload, notification, switchboard), not the real servers.
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

/** Shared state, start and stop. State is changed only while holding this object's lock. */
public class StandInServer {
    static final List<String> LISTS = Arrays.asList("BL", "AL", "FL", "RL");
    static final int FL = 4;

    static class User {
        final String id, pw, name;
        final Map<String, Integer> lists = new LinkedHashMap<>(); // contact id -> list bitmask
        User(String[] f) { id = f[0].trim(); pw = f[1]; name = f[2]; }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> challenges = new HashMap<>(), tickets = new HashMap<>(), sbCookies = new HashMap<>();
    final Map<String, String[]> ringCookies = new HashMap<>();     // cookie -> {called id, session id}
    final Map<String, Ns> online = new HashMap<>();                // logged-in notification connections
    final Map<Integer, List<Sb>> sessions = new HashMap<>();
    final Map<String, Object[]> files = new ConcurrentHashMap<>(); // name -> {bytes, content type}
    final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    int lastSession;
    private final SecureRandom rnd = new SecureRandom();
    private ServerSocket nsSock, sbSock;
    private HttpServer http;
    private ExecutorService pool;

    public static StandInServer start(String usersFile, int httpPort, int nsPort, int sbPort) throws IOException {
        StandInServer s = new StandInServer();
        for (String l : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
            String[] f = l.replace("\uFEFF", "").split("\t", -1);
            if (f[0].startsWith("#") || f.length < 3) continue;
            User u = new User(f);
            if (f.length > 3) for (String c : f[3].split(",")) if (!c.trim().isEmpty()) u.lists.put(c.trim(), 14);
            s.users.put(u.id, u);
        }
        // All three listeners bind only to the loopback address, so unlike the real servers they
        // can be reached only from the same machine.
        InetAddress lo = InetAddress.getLoopbackAddress();
        try {
            s.nsSock = new ServerSocket(nsPort, 50, lo);
            s.sbSock = new ServerSocket(sbPort, 50, lo);
            s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        Http.install(s, s.http);
        s.http.setExecutor(s.pool = Executors.newCachedThreadPool());
        s.http.start();
        s.accept(s.nsSock, true);
        s.accept(s.sbSock, false);
        return s;
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int nsPort() { return nsSock.getLocalPort(); }
    public int sbPort() { return sbSock.getLocalPort(); }

    public void stop() {
        for (Closeable c : new Closeable[] {nsSock, sbSock}) try { if (c != null) c.close(); } catch (IOException e) { }
        for (Conn c : conns) c.close();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    private void accept(ServerSocket ss, boolean ns) {
        new Thread(() -> {
            while (!ss.isClosed()) try {
                Conn c = ns ? new Ns(this, ss.accept()) : new Sb(this, ss.accept());
                conns.add(c);
                Thread t = new Thread(c);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { } // closed by stop(), or a failed accept
        }).start();
    }

    String fresh() { return Long.toHexString(rnd.nextLong() >>> 1) + Long.toHexString(rnd.nextLong() >>> 1); }

    /** Every UTF-8 byte that is neither an ASCII letter/digit nor in keep becomes %XX. */
    static String enc(String s, String keep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            sb.append(c < 128 && (Character.isLetterOrDigit(c) || keep.indexOf(c) >= 0) ? "" + (char) c : String.format("%%%02X", c));
        }
        return sb.toString();
    }

    String encName(String id) { User u = users.get(id); return enc(u == null ? id : u.name, ""); }

    public static void main(String[] a) throws IOException {
        String f = a.length > 0 ? a[0] : "stubs/users.txt";
        int[] p = {7001, 7002, 7003};
        for (int i = 1; i < a.length && i < 4; i++) p[i - 1] = Integer.parseInt(a[i]);
        StandInServer s = start(f, p[0], p[1], p[2]);
        System.out.println("Stand-in IM server listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ": http "
                + s.httpPort() + ", notification " + s.nsPort() + ", switchboard " + s.sbPort() + ", " + s.users.size() + " users");
    }
}
