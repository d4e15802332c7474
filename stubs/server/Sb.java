// Stand-in for the IM servers (login, licence, upload, notification, switchboard), not the real servers.
package server;

import java.io.IOException;
import java.net.Socket;
import java.util.*;

/** Switchboard connection: one user in one chat session; relays MSG payloads to the others. */
class Sb extends Conn {
    private int sid;
    private List<Sb> session; // members of this user's session, guarded by srv

    Sb(StandInServer srv, Socket s) throws IOException { super(srv, s); }

    boolean handle(String[] a, String line) throws IOException {
        String c = a[0], t = a.length > 1 ? a[1] : "";
        if (c.equals("OUT")) return false;
        // The payload is relayed without ever sending ACK or NAK back to the sender, whatever type
        // a[2] asks for, unlike a real switchboard, which acknowledges messages sent with type A
        // or D.
        if (c.equals("MSG") && a.length >= 4) {
            int n = Integer.parseInt(a[3]);
            if (n < 0 || n > (16 << 20)) return false; // cannot stay in step with the stream
            byte[] p = new byte[n];
            in.readFully(p);
            synchronized (srv) {
                if (session != null) for (Sb o : session)
                    if (o != this) o.send("MSG " + id + " " + srv.encName(id) + " " + n, p);
            }
            return true;
        }
        synchronized (srv) {
            if (c.equals("USR") && a.length >= 4 && session == null) {
                if (!a[2].equals(srv.sbCookies.remove(a[3]))) { send("911 " + t); return true; }
                id = a[2];
                srv.sessions.put(sid = ++srv.lastSession, session = new ArrayList<>(Collections.singleton(this)));
                send("USR " + t + " OK " + id + " " + srv.encName(id));
            } else if (c.equals("ANS") && a.length >= 5 && session == null) {
                String[] r = srv.ringCookies.get(a[3]);
                List<Sb> s = r != null && r[0].equals(a[2]) && r[1].equals(a[4]) ? srv.sessions.get(Integer.valueOf(a[4])) : null;
                if (s == null) { send("911 " + t); return true; }
                srv.ringCookies.remove(a[3]);
                id = a[2];
                sid = Integer.parseInt(a[4]);
                int i = 0;
                for (Sb o : s) send("IRO " + t + " " + (++i) + " " + s.size() + " " + o.id + " " + srv.encName(o.id));
                send("ANS " + t + " OK");
                for (Sb o : s) o.send("JOI " + id + " " + srv.encName(id));
                (session = s).add(this);
            } else if (c.equals("CAL") && a.length >= 3 && session != null) {
                Ns n = srv.online.get(a[2]);
                if (n == null || n.status == null) { send("217 " + t); return true; }
                String ck = srv.fresh();
                srv.ringCookies.put(ck, new String[] {a[2], "" + sid});
                send("CAL " + t + " RINGING " + sid);
                n.send("RNG " + sid + " localhost:" + srv.sbPort() + " CKI " + ck + " " + id + " " + srv.encName(id));
            } else if (t.matches("\\d+")) send((session == null ? "911 " : "200 ") + t);
        }
        return true;
    }

    void gone() {
        if (session == null) return;
        session.remove(this);
        for (Sb o : session) o.send("BYE " + id);
        if (session.isEmpty()) srv.sessions.remove(sid);
        session = null;
    }
}
