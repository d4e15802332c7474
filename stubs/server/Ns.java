// Stand-in for the IM servers (login, licence, upload, notification, switchboard), not the real servers.
package server;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

/** Notification server connection: login, contact lists, presence, switchboard referrals. */
class Ns extends Conn {
    private String pending; // id from USR TWN I
    String status;          // null while logged in but not online

    Ns(StandInServer srv, Socket s) throws IOException { super(srv, s); }

    boolean handle(String[] a, String line) {
        String c = a[0], t = a.length > 1 ? a[1] : "";
        if (c.equals("OUT")) return false;
        synchronized (srv) {
            if (c.equals("USR") && a.length >= 5 && a[3].equals("I") && id == null) {
                if (!srv.users.containsKey(a[4])) { send("911 " + t); return true; }
                String ch = srv.fresh();
                srv.challenges.put(ch, pending = a[4]);
                send("USR " + t + " TWN S " + ch);
            } else if (c.equals("USR") && a.length >= 5 && a[3].equals("S") && id == null) {
                String tk = a[4].replaceFirst("^t=", ""), who = srv.tickets.get(tk);
                if (who == null || !who.equals(pending)) { send("911 " + t); return true; }
                srv.tickets.remove(tk);
                Ns old = srv.online.put(id = who, this);
                if (old != null) old.close();
                send("USR " + t + " OK " + id + " " + srv.encName(id));
            } else if (id == null) {
                if (t.matches("\\d+")) send("911 " + t);
            } else if (c.equals("SYN")) {
                send("SYN " + t + " 1");
                for (Map.Entry<String, Integer> e : me().lists.entrySet())
                    send("LST " + e.getKey() + " " + srv.encName(e.getKey()) + " " + e.getValue());
            } else if (c.equals("CHG") && a.length >= 3) {
                send("CHG " + t + " " + (status = a[2]));
                for (Map.Entry<String, Integer> e : me().lists.entrySet()) {
                    Ns o = srv.online.get(e.getKey());
                    if ((e.getValue() & StandInServer.FL) != 0 && o != null && o.status != null)
                        send("ILN " + t + " " + o.status + " " + o.id + " " + srv.encName(o.id));
                }
                tellWatchers("NLN " + status + " " + id + " " + srv.encName(id));
            } else if ((c.equals("ADD") || c.equals("REM")) && a.length >= 4) {
                int l = StandInServer.LISTS.indexOf(a[2]), bit = 1 << l;
                if (l < 0 || !srv.users.containsKey(a[3])) { send("201 " + t); return true; }
                Integer m = me().lists.get(a[3]);
                int v = c.equals("ADD") ? (m == null ? 0 : m) | bit : (m == null ? 0 : m) & ~bit;
                if (v == 0) me().lists.remove(a[3]); else me().lists.put(a[3], v);
                send(c.equals("ADD") ? line : "REM " + t + " " + a[2] + " " + a[3]);
            } else if (c.equals("XFR") && a.length >= 3 && a[2].equals("SB")) {
                String ck = srv.fresh();
                srv.sbCookies.put(ck, id);
                send("XFR " + t + " SB localhost:" + srv.sbPort() + " CKI " + ck);
            } else if (t.matches("\\d+")) send("200 " + t);
        }
        return true;
    }

    private StandInServer.User me() { return srv.users.get(id); }

    /** Sends a line to every online user that has this user on its forward list. */
    private void tellWatchers(String msg) {
        for (Ns o : srv.online.values()) {
            Integer m = srv.users.get(o.id).lists.get(id);
            if (o != this && o.status != null && m != null && (m & StandInServer.FL) != 0) o.send(msg);
        }
    }

    void gone() {
        if (id == null || srv.online.get(id) != this) return;
        srv.online.remove(id);
        if (status != null) tellWatchers("FLN " + id);
    }
}
