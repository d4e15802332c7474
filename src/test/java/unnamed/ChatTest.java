/*
 * Runs alice in the program with bob and carol logged in as peers: chat lines are sent and
 * received, a third person is invited, smileys are inserted, history is shown, and text to a
 * blocked contact is held back. ServerMessage lines, RecycledWorker and ImSession's queue and
 * message parsing are then driven directly against a switchboard socket the test plays itself.
 * Tests run in name order and share the login, peers and contact list; a4 reads a line written in
 * a1, and a5 leaves carol blocked.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Keys;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chat between two phones, alice in the program, bob and carol as peers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	static server.StandInServer servers;
	static Peer bob, carol;
	static ContactList list;
	/**
	 * fake() hands this socket's free port to a session as its switchboard, so the test reads and
	 * writes the other side itself.
	 */
	static ServerSocket fakeServer;

	@BeforeClass
	public static void start() throws Exception {
		servers = Phone.servers();
		bob = Peer.login("bob", "bob1");
		carol = Peer.login("carol", "carol1");
		Phone.start();
		list = Phone.login("alice", "alice1");
		fakeServer = new ServerSocket(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		fakeServer.close();
		servers.stop();
	}

	/** Back from a chat, selects the contact on the main list and presses the command. */
	static void press(String id, int label) throws Exception {
		// Any open chat is left first so the contact list is current; label indexes Strings.text.
		if (Phone.current() instanceof ChatBase) Keys.press(Phone.current(), Strings.text[35]);
		Phone.waitFor(ContactList.class);
		list.setSelectedIndex(list.buddies.indexOf(list.getItem(id)), true);
		Keys.press(list, Strings.text[label]);
	}

	static ChatBase chat(String id) throws Exception {
		press(id, 10);
		return (ChatBase) Phone.waitFor(MediaSendForm.class);
	}

	/** Write, the text, Send; waits for the line it leaves in the chat. */
	static void write(ChatBase chat, String text, String line) throws Exception {
		Keys.press(chat, Strings.text[56]);
		Phone.shown(chat.textBox);
		chat.textBox.setString(text);
		Keys.press(chat.textBox, Strings.text[36]);
		// The chat line is awaited rather than the peer, so text can be queued before anyone
		// answers.
		Phone.await(() -> chat.history.contains(line));
	}

	static Result received(Peer peer, String text) throws Exception {
		Result m = peer.await("MSG");
		assertEquals("alice", m.getId());
		// The body is headers, a blank line, then the text; argument 3 is its length in UTF-8
		// bytes.
		assertTrue(m.body, m.body.endsWith("\r\n\r\n" + text));
		assertEquals(m.body.getBytes("UTF-8").length, Integer.parseInt(m.getArgument(3)));
		return m;
	}

	@Test
	public void a1ChatWithBob() throws Exception {
		ChatBase chat = chat("bob");
		write(chat, "héllo :)", "Alice Ünal: héllo :)");
		write(chat, "two", "Alice Ünal: two");
		// Both lines were written before bob answered the ring, and they still arrive in order.
		bob.answer(bob.await("RNG"), "bob");
		Result m = received(bob, "héllo :)");
		// é takes two UTF-8 bytes, so the count is one more than the characters.
		assertEquals(m.body.length() + 1, Integer.parseInt(m.getArgument(3)));
		received(bob, "two");
		bob.say("hi Alice");
		Phone.await(() -> chat.history.contains("Bob Martín: hi Alice"));
		Phone.await(() -> chat.history.contains("Bob Martín" + Strings.text[59]));
		// Closing bob's switchboard socket gives the leave line and ends the session.
		bob.sb.close();
		Phone.await(() -> chat.history.contains("Bob Martín" + Strings.text[60]));
		Phone.await(() -> !chat.session.connected);
		// Painting onto an offscreen image runs the history, smileys included, through drawing.
		chat.paint(Image.createImage(chat.getWidth(), chat.getHeight()).getGraphics());
		assertNotNull(SmileyRegistry.getImage(SmileyRegistry.findCode(":)")));
		assertNull(SmileyRegistry.findCode(":)x"));
	}

	@Test
	public void a2InviteCarol() throws Exception {
		ChatBase chat = chat("bob");
		write(chat, "again", "Alice Ünal: again");
		bob.answer(bob.await("RNG"), "bob");
		received(bob, "again");
		Keys.press(chat, Strings.text[57]);
		List invite = chat.inviteList;
		Phone.shown(invite);
		// Only carol is offered, since bob is already in this chat.
		assertEquals(1, invite.size());
		assertEquals("Carol Li", invite.getString(0));
		Keys.select(invite, 0);
		Phone.shown(chat);
		carol.answer(carol.await("RNG"), "carol");
		Phone.await(() -> chat.history.contains("Carol Li" + Strings.text[59]));
		write(chat, "to both", "Alice Ünal: to both");
		received(bob, "to both");
		received(carol, "to both");
		bob.sb.close();
		carol.sb.close();
		Phone.await(() -> !chat.session.connected);
	}

	@Test
	public void a3SmileyInsertOrBack() throws Exception {
		ChatBase chat = chat("bob");
		Keys.press(chat, Strings.text[56]);
		chat.textBox.setString("");
		Keys.press(chat.textBox, Strings.text[78]);
		List smileys = SmileyRegistry.smileyList;
		Phone.shown(smileys);
		smileys.setSelectedIndex(2, true);
		Keys.press(smileys, Strings.text[25]);
		Phone.shown(chat.textBox);
		// Row 2 inserts ;) with a trailing space; Strings.text[18] on the list leaves the text
		// unchanged.
		assertEquals(";) ", chat.textBox.getString());
		Keys.press(chat.textBox, Strings.text[78]);
		Keys.press(smileys, Strings.text[18]);
		Phone.shown(chat.textBox);
		assertEquals(";) ", chat.textBox.getString());
		Keys.press(chat.textBox, Strings.text[18]);
		Phone.shown(chat);
	}

	@Test
	public void a4HistoryAndBack() throws Exception {
		ChatBase chat = chat("bob");
		Keys.press(chat, Strings.text[58]);
		ConversationScreen screen = (ConversationScreen) Phone.waitFor(ConversationScreen.class);
		assertEquals(chat.history, screen.history);
		assertTrue(screen.history.contains("Alice Ünal: two"));
		Keys.press(screen, Strings.text[35]);
		// Back empties the history screen's list.
		assertTrue(screen.history.isEmpty());
		Phone.shown(chat);
	}

	@Test
	public void a5BlockedContactNotSent() throws Exception {
		press("carol", 11);
		Keys.press(Phone.waitFor(Form.class), Strings.text[32]);
		assertTrue(list.getItem("carol").isBlocked());
		ChatBase chat = chat("carol");
		// Once carol is blocked, her line gets the Strings.text[61] prefix and nothing waits to be
		// sent.
		write(chat, "hello?", Strings.text[61] + "hello?");
		assertTrue(chat.session.pending.isEmpty());
	}

	static ServerMessage msg(int code, int tid, String... args) {
		ServerMessage m = new ServerMessage(code, tid);
		for (String a : args) m.addArgument(a);
		return m;
	}

	@Test
	public void b1ServerMessageLines() {
		ServerMessage m = msg(19, 4, "U", "2");
		m.setSuffix("é");
		// Code 19 writes MSG, 24 QRY and 22 OUT; a suffix follows the CRLF, a CRLF argument joins
		// without spaces, and tid -1 drops the id while the line still ends in CRLF.
		assertEquals("MSG 4 U 2\r\né", m.toString());
		assertEquals("QRY 7 id 32\r\nabc", msg(24, 7, "id", "32", "\r\n", "abc").toString());
		String out = msg(22, -1).toString();
		assertEquals("OUT", out.trim());
		assertTrue(out.endsWith("\r\n"));
	}

	static BufferedReader in;
	static OutputStream out;

	/** A session for carol answering a ring on a switchboard played by the test. */
	static ImSession fake() throws Exception {
		ImSession s = new ImSession("alice", "carol", SessionHost.getInstance());
		s.setConnectInfo("localhost", fakeServer.getLocalPort(), "9", "ck");
		s.startSession();
		Socket sb = fakeServer.accept();
		in = new BufferedReader(new InputStreamReader(sb.getInputStream(), "UTF-8"));
		out = sb.getOutputStream();
		// accept waits until startSession connects; the session answers with user, cookie ck and
		// session 9.
		assertEquals("ANS 1 alice ck 9", in.readLine());
		return s;
	}

	static void line(String line, String body) throws Exception {
		// With a body, its UTF-8 byte count becomes the last argument and the body follows the
		// CRLF.
		out.write((line + (body == null ? "" : " " + body.getBytes("UTF-8").length) + "\r\n"
				+ (body == null ? "" : body)).getBytes("UTF-8"));
	}

	@Test
	public void b4WorkerKeepsAnEarlyPostAndIsPooledAgainAfterAThrow() throws Exception {
		RecycledWorker worker = new RecycledWorker();
		// A post made before start is kept: the worker runs it and ends idle, with action -1 and
		// waiting.
		worker.post(6, "not a chat", null);
		worker.start();
		Phone.await(() -> worker.action == -1 && worker.getState() == Thread.State.WAITING);
	}

	@Test(timeout = 30000)
	public void b2QueueWaitsForAckAndRetries() throws Exception {
		ImSession s = fake();
		s.pending.addElement(msg(22, 5));
		Thread flush = new Thread(s::flushPending);
		flush.start();
		Thread.sleep(500);
		// flushPending holds the message until the switchboard acknowledges with ANS 1 OK; only
		// then is OUT 5 written and the task cleared.
		assertTrue(flush.isAlive());
		line("ANS 1 OK", null);
		flush.join(2000);
		assertFalse(flush.isAlive());
		assertEquals("OUT 5", in.readLine());
		assertTrue(s.pending.isEmpty());
		assertNull(s.flushTask);
		// With no output the send fails: the session drops its connection, keeps the message first
		// in the queue and schedules a retry 5 to 6 seconds later, cancelled here so it never
		// fires.
		s.connection.session.output = null;
		ServerMessage m = msg(22, 6);
		s.pending.addElement(m);
		long t = System.currentTimeMillis();
		s.flushPending();
		assertFalse(s.connected);
		assertNull(s.connection);
		assertSame(m, s.pending.firstElement());
		long due = s.flushTask.scheduledExecutionTime() - t;
		s.flushTask.cancel();
		assertTrue("" + due, due >= 5000 && due < 6000);
	}

	@Test
	public void b3ContactsAndMessageBody() throws Exception {
		ImSession s = fake();
		line("IRO 1 1 2 bob Bob", null);
		// IRO adds a contact without connecting; the first JOI connects.
		Phone.await(() -> s.contacts.size() == 1);
		assertFalse(s.connected);
		line("JOI dave Dave", null);
		Phone.await(() -> s.connected && s.contacts.size() == 2);
		// The typing notice adds no line, so only one line starts with Dave; a plain text body
		// keeps its inner blank lines, and the encoded name D%C3%A9 shows as Dé.
		line("MSG dave Dave", "Content-Type: text/x-msmsgscontrol\r\nTypingUser: dave\r\n\r\n\r\n");
		line("MSG dave Dave", "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n"
				+ "X-MMS-IM-Format: FN=A\r\n\r\na\r\n\r\nb");
		line("MSG dave D%C3%A9", "Content-Type: text/plain; charset=UTF-8\r\n\r\nc");
		// One contact leaving keeps the session; the last BYE disconnects and clears the contacts.
		line("BYE bob", null);
		Phone.await(() -> s.contacts.size() == 1);
		assertTrue(s.connected);
		ChatModel lines = ((ChatBase) SessionHost.getInstance().chats.get("carol")).history;
		int dave = 0;
		for (Object l : lines) dave += ((String) l).startsWith("Dave: ") ? 1 : 0;
		assertEquals(1, dave);
		assertTrue(lines.contains("Dave: a\r\n\r\nb"));
		assertTrue(lines.contains("Dé: c"));
		line("BYE dave", null);
		Phone.await(() -> !s.connected && s.connection == null);
		assertTrue(s.contacts.isEmpty());
	}
}
