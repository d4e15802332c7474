/*
 * Drives login for the program: refused logins alert and return to the form, and a good login
 * fills the contact list with names and presence icons that follow a peer's state. Contact info
 * blocks and unblocks, with the server's list bits read through a second login of the same
 * account. A dropped or replaced connection returns to the login form, and another account then
 * chats under its own id. Result parsing, Codec escaping and Presence grouping are checked without
 * the screens. The screen tests share one program and run in name order, each starting where the
 * last one left off.
 */
package unnamed;

import static org.junit.Assert.*;

import QuickIM.QuickIMMidlet;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Keys;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Log in, contacts with presence, contact info with block and unblock, a dropped connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	private static server.StandInServer servers;

	@BeforeClass
	public static void start() throws Exception {
		servers = Phone.servers();
		Phone.start();
	}

	@AfterClass
	public static void stop() {
		servers.stop();
	}

	@Test
	public void a_refusedLoginsAlertAndReturnToTheForm() throws Exception {
		// Strings.text[21] on the account form leads to the login form.
		Keys.press(Phone.waitFor(AccountForm.class), Strings.text[21]);
		assertEquals("ERR wrong user name or password", refused("alice", "bob1"));
		assertEquals("ERR wrong user name or password", refused("alice", ""));
		// An unknown user gets server error 911, shown as Strings.text[142] with the code in
		// parentheses.
		assertEquals(Strings.text[142] + " (911)", refused("dave", "dave1"));
		assertTrue(SessionHost.isBusy());
	}

	@Test
	public void b_loginFillsContactsWithPresence() throws Exception {
		// bob logs in first so his presence is already online when alice's list arrives.
		Peer peer = Peer.login("bob", "bob1");
		ContactList list = (ContactList) login("alice", "alice1");
		Buddy bob = list.getItem("bob");
		assertEquals("Bob Martín", bob.toString());
		assertEquals("Carol Li", list.getString(list.buddies.indexOf(list.getItem("carol"))));
		Phone.await(bob::isAvailable);
		assertTrue(list.getItem("carol").isOffline());
		Image icon = bob.getIcon();
		// The icon is the one shared for NLN; once the peer leaves, presence turns to FLN and the
		// icon changes.
		assertSame(Presence.getIcon("NLN"), icon);
		peer.close();
		Phone.await(() -> "FLN".equals(bob.presence.code));
		assertNotSame(icon, bob.getIcon());
	}

	@Test
	public void c_allowedListOpensInfo() throws Exception {
		ContactList allowed = SessionHost.listScreen;
		Keys.press(QuickIMMidlet.contactList, Strings.text[62]);
		Phone.shown(allowed);
		assertEquals(2, allowed.size());
		assertTrue(info(allowed, "carol").contains("Carol Li"));
		Keys.press(Phone.midlet.infoForm.form, Strings.text[33]);
		Phone.shown(QuickIMMidlet.contactList);
	}

	@Test
	public void d_infoBlocksAndUnblocks() throws Exception {
		ContactList main = QuickIMMidlet.contactList;
		Form form = Phone.midlet.infoForm.form;
		String text = info(main, "bob");
		// The info text holds the id, the name, a presence name and Strings.text[52] followed by
		// Strings.text[62].
		for (String part : new String[] { "bob", "Bob Martín", Strings.text[70], Strings.text[52] + Strings.text[62] }) {
			assertTrue(text, text.contains(part));
		}
		Keys.press(form, Strings.text[33]);
		Phone.shown(main);
		Buddy bob = main.getItem("bob");
		assertFalse(bob.isBlocked());
		info(main, "bob");
		// Strings.text[32] on the form blocks bob: he leaves the allowed list and gets the blocked
		// offline icon.
		Keys.press(form, Strings.text[32]);
		Phone.shown(main);
		assertTrue(bob.isBlocked() && !bob.isAllowed());
		assertSame(Presence.getIcon("BLK_OFF"), bob.getIcon());
		assertFalse(SessionHost.listScreen.buddies.contains(bob));
		// The bits read as 1 BL, 2 AL, 4 FL, 8 RL: blocked gives 13, and unblocked later gives 14.
		assertEquals(1 + 4 + 8, listsOfBob()); // BL FL RL

		// A fresh login must bring the block back from the server.
		login("alice", "alice1");
		bob = main.getItem("bob");
		assertTrue(bob.isBlocked());
		assertTrue(info(main, "bob").contains(Strings.text[52] + Strings.text[65]));
		Keys.press(form, Strings.text[32]);
		Phone.shown(main);
		assertTrue(bob.isAllowed() && !bob.isBlocked());
		assertTrue(SessionHost.listScreen.buddies.contains(bob));
		assertEquals(2 + 4 + 8, listsOfBob()); // AL FL RL
	}

	@Test
	public void e_droppedServerTakesLoginFormThenBlockReachesIt() throws Exception {
		ContactList main = (ContactList) login("alice", "alice1");
		// Stopping the servers drops the program to the login form with Strings.text[142]; after a
		// new login, the block reaches the new servers.
		servers.stop();
		assertEquals(Strings.text[142], alertThenLoginForm());
		assertTrue(SessionHost.isBusy());
		servers = Phone.servers();
		login("alice", "alice1");
		info(main, "bob");
		Keys.press(Phone.midlet.infoForm.form, Strings.text[32]);
		Phone.shown(main);
		assertEquals(1 + 4 + 8, listsOfBob()); // BL FL RL
	}

	@Test
	public void f_anotherAccountChatsUnderItsOwnId() throws Exception {
		Peer carol = Peer.login("carol", "carol1");
		ContactList main = (ContactList) login("alice", "alice1");
		Keys.press(chat(main, "carol"), Strings.text[35]);
		// Logging alice in on a peer drops this phone to the login form.
		Peer.login("alice", "alice1").close();
		assertEquals(Strings.text[142], alertThenLoginForm());
		login("bob", "bob1");
		ChatBase chat = chat(main, "carol");
		// The chat uses the contact from bob's new list, and carol gets the line with bob as
		// sender.
		assertSame(main.getItem("carol"), chat.buddy);
		ChatTest.write(chat, "back again", "Bob Martín: back again");
		carol.answer(carol.await("RNG"), "carol");
		Result m = carol.await("MSG");
		assertEquals("bob", m.getId());
		assertTrue(m.body, m.body.endsWith("\r\n\r\nback again"));
		carol.close();
	}

	@Test
	public void g_reservedCharactersInPasswordAndACallerOffTheList() throws Exception {
		Peer.login("bob", "bob1").close();
		assertEquals(Strings.text[142], alertThenLoginForm());
		// The password holds &, a space and =; login succeeds only if they arrive unchanged.
		ContactList main = (ContactList) login("erin", "e&r n=1");
		assertEquals(1, main.size());
		Peer bob = Peer.login("bob", "bob1");
		bob.call("bob", "erin");
		// A caller who isn't on erin's list is shown by id.
		assertEquals("bob", main.getString(main.buddies.indexOf(main.getItem("bob"))));
		bob.close();
	}

	@Test
	public void resultFieldsOfEachLine() {
		String[][] lines = { { "IRO 1 1 2 bob B%20M", "B%20M" }, { "JOI bob B" }, { "MSG bob B 12" },
				{ "BYE bob", null }, { "ILN 1 NLN bob B" }, { "NLN AWY bob B" }, { "FLN bob", null },
				{ "LST bob B 14" }, { "RNG 77 h:1 CKI ck bob B" }, { "USR 3 OK bob B" } };
		for (String[] l : lines) {
			Result r = new Result(l[0]);
			// The type names the first three letters; the id is bob on each line, and the name is
			// B unless a second entry gives it.
			assertEquals(l[0].substring(0, 3), ProtocolMessage.getCommandName(r.type));
			assertEquals(l[0], "bob", r.getId());
			assertEquals(l[0], l.length > 1 ? l[1] : "B", r.getName());
		}
		// A numeric error line has type -1; only a CAL line with RINGING yields a session id, and
		// the others throw IllegalArgumentException.
		assertEquals(-1, new Result("911 3").type);
		assertEquals("77", new Result("CAL 2 RINGING 77").getSessionId());
		for (String l : new String[] { "CAL 2", "CAL 2 FAILED 77", "USR 2 RINGING 77" }) {
			try {
				new Result(l).getSessionId();
				fail(l);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void codecKeepsLettersAndDigitsOnly() {
		String name = "Zoë Ünal 😀";
		// Only ASCII letters and digits stay; each other UTF-8 byte becomes %XX in upper-case hex,
		// so the emoji takes four escapes and even - _ . % ~ are escaped.
		assertEquals("Zo%C3%AB%20%C3%9Cnal%20%F0%9F%98%80", Codec.encode(name, Codec.LETTERS | Codec.DIGITS));
		assertEquals(name, Codec.decode(Codec.encode(name, Codec.LETTERS | Codec.DIGITS)));
		assertEquals("azAZ09%2D%5F%2E%25%7E", Codec.encode("azAZ09-_.%~", Codec.LETTERS | Codec.DIGITS));
		assertEquals("azAZ09-_.%~", Codec.decode("azAZ09%2D%5F%2E%25%7E"));
	}

	@Test
	public void presenceGroupsShareIconsAndNames() {
		Image online = Presence.getIcon("NLN"), away = Presence.getIcon("AWY"), off = Presence.getIcon("FLN");
		assertNotNull(online);
		assertNotNull(away);
		assertNotNull(off);
		// AWY and BSY share one icon, FLN and HDN another, and NLN has its own.
		assertSame(away, Presence.getIcon("BSY"));
		assertSame(off, Presence.getIcon("HDN"));
		assertNotSame(online, away);
		assertNotSame(online, off);
		assertNotSame(away, off);
		assertEquals(Strings.text[68], Presence.getName("NLN"));
		assertEquals(Strings.text[69], Presence.getName("BSY"));
		assertEquals(Strings.text[70], Presence.getName("HDN"));
	}

	/** Fills the login form, presses OK and gives the screen that follows it. */
	private static Displayable login(String user, String password) throws Exception {
		Form form = Phone.midlet.loginForm;
		Phone.shown(form);
		Phone.midlet.userField.setString(user);
		Phone.midlet.passwordField.setString(password);
		Keys.press(form, Strings.text[32]);
		// Returns whatever replaces the form, a contact list or an alert.
		Phone.await(() -> Phone.current() != form);
		return Phone.current();
	}

	/** A refused login: the alert's text, and the login form after it. */
	private static String refused(String user, String password) throws Exception {
		login(user, password);
		return alertThenLoginForm();
	}

	/** Dismisses the alert that a failed or dropped login shows; gives its text. */
	private static String alertThenLoginForm() throws Exception {
		Alert alert = (Alert) Phone.waitFor(Alert.class);
		Keys.press(alert, "OK");
		Phone.shown(Phone.midlet.loginForm);
		// The text is read after dismissing; trimming drops trailing whitespace before it is
		// compared.
		return alert.getString().trim();
	}

	/** Selects the contact on the list, presses Info and gives the form's text. */
	private static String info(ContactList list, String id) throws Exception {
		list.setSelectedIndex(list.buddies.indexOf(list.getItem(id)), true);
		Keys.press(list, Strings.text[11]);
		Form form = Phone.midlet.infoForm.form;
		Phone.shown(form);
		return ((StringItem) form.get(0)).getText();
	}

	/** Selects the contact on the list, presses Chat and gives the chat. */
	private static ChatBase chat(ContactList list, String id) throws Exception {
		list.setSelectedIndex(list.buddies.indexOf(list.getItem(id)), true);
		Keys.press(list, Strings.text[10]);
		return (ChatBase) Phone.waitFor(MediaSendForm.class);
	}

	/** Logs alice in on another phone (this one drops out to the login form) and gives bob's list bits. */
	private static int listsOfBob() throws Exception {
		// The peer login drops this phone to the login form, which is checked next.
		Peer alice = Peer.login("alice", "alice1");
		alice.close();
		assertEquals(Strings.text[142], alertThenLoginForm());
		Result r;
		// LST lines for other contacts are skipped; argument 3 of bob's line is the sum of his
		// list bits.
		while (!"bob".equals((r = alice.await("LST")).getId())) {
		}
		return Integer.parseInt(r.getArgument(3));
	}
}
