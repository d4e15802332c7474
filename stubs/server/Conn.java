// Stand-in for the IM servers (login, licence, upload, notification, switchboard), not the real servers.
package server;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** One TCP connection with its own thread: byte-wise line reading, synchronized UTF-8 writes. */
abstract class Conn implements Runnable {
    final StandInServer srv;
    final Socket sock;
    final DataInputStream in;
    final OutputStream out;
    String id; // user id once authenticated

    Conn(StandInServer srv, Socket sock) throws IOException {
        this.srv = srv;
        this.sock = sock;
        in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        out = new BufferedOutputStream(sock.getOutputStream());
    }

    /** Reads up to LF, dropping a CR before it; null at end of stream. */
    String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (b.size() < 65536) b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.UTF_8).replaceAll("\r$", "");
    }

    synchronized void send(String line, byte[] payload) {
        try {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (payload != null) out.write(payload);
            out.flush();
        } catch (IOException e) { } // the reader thread notices the dead socket
    }

    void send(String line) { send(line, null); }

    void close() { try { sock.close(); } catch (IOException e) { } }

    public void run() {
        try {
            for (String l; (l = readLine()) != null; ) {
                String[] a = l.trim().split(" +");
                try {
                    if (!a[0].isEmpty() && !handle(a, l.trim())) break;
                } catch (RuntimeException e) { // bad input never ends the connection
                    if (a.length > 1 && a[1].matches("\\d+")) send("200 " + a[1]);
                }
            }
        } catch (IOException e) { // dropped
        } finally {
            close();
            srv.conns.remove(this);
            synchronized (srv) { gone(); }
        }
    }

    /** Handles one command line; false ends the connection. */
    abstract boolean handle(String[] a, String line) throws IOException;

    /** Called once, with the server lock held, when the connection ends. */
    abstract void gone();
}
