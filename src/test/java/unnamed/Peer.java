package unnamed;

import java.util.Vector;

/**
 * Test helper: another account's phone, talking to the stand-in through the program's own
 * Connection, ServerMessage, Result and HttpClient.
 */
public final class Peer implements Callback {

	public Connection ns;
	public Connection sb;
	public Vector lines = new Vector();
	public int tid = 0;

	/** Logs in and goes online. */
	public static Peer login(String id, String password) throws Exception {
		Peer peer = new Peer();
		peer.ns = new Connection("localhost", new Integer(17002), peer);
		peer.send(peer.ns, 31, "TWN I " + id, "");
		String challenge = peer.await("USR").getArgument(4);
		String ticket = HttpClient.login("http://localhost:17001/login?", id, password, challenge);
		peer.send(peer.ns, 31, "TWN S " + ticket, "");
		peer.await("USR");
		peer.send(peer.ns, 30, "0", "");
		peer.await("SYN");
		peer.send(peer.ns, 9, "NLN", "");
		peer.await("CHG");
		return peer;
	}

	public void send(Connection c, int command, String arguments, String suffix) {
		ServerMessage message = new ServerMessage(command, ++tid);
		Tokenizer words = new Tokenizer(arguments, " ");
		while (words.hasMoreTokens()) {
			message.addArgument(words.nextToken());
		}
		message.setSuffix(suffix);
		c.send(message);
	}

	/** Answers a RNG line: joins the caller's switchboard session. */
	public void answer(Result ring, String id) throws Exception {
		switchboard(ring.getArgument(2));
		send(sb, 4, id + " " + ring.getArgument(4) + " " + ring.getArgument(1), "");
		await("ANS");
	}

	/** Opens a switchboard session of its own and calls the contact there. */
	public void call(String id, String contact) throws Exception {
		send(ns, 33, "SB", "");
		Result transfer = await("XFR");
		switchboard(transfer.getArgument(3));
		send(sb, 31, id + " " + transfer.getArgument(5), "");
		await("USR");
		send(sb, 8, contact, "");
		await("JOI");
	}

	private void switchboard(String address) throws Exception {
		int colon = address.indexOf(':');
		sb = new Connection(address.substring(0, colon), Integer.valueOf(address.substring(colon + 1)), this);
	}

	/** Sends a chat message on the switchboard. */
	public void say(String text) throws Exception {
		String payload = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text;
		send(sb, 19, "U " + payload.getBytes("UTF-8").length, payload);
	}

	/** Waits up to 10 s for a line of the command and takes it. */
	public Result await(String command) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (lines) {
			while (System.currentTimeMillis() < end) {
				for (int i = 0; i < lines.size(); i++) {
					Result r = (Result) lines.elementAt(i);
					if (command.equals(r.getArgument(0))) {
						lines.removeElementAt(i);
						return r;
					}
				}
				lines.wait(200);
			}
		}
		throw new AssertionError("no " + command + " line; had " + lines.size());
	}

	public void onResult(Result result) {
		synchronized (lines) {
			lines.addElement(result);
			lines.notifyAll();
		}
	}

	public void onCancel() {
	}

	public void close() {
		ns.close();
		if (sb != null) {
			sb.close();
		}
	}
}
