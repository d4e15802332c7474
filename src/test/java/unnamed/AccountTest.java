/*
 * Drives the program through the phone emulator to test the account form: reply-code parsing, a
 * refused registration and a server outage, the trial text with Continue, hide and exit with a
 * logout seen by a second peer, an expired trial, and whole-day counting. All tests share one
 * running program and run in name order, since each starts from the screen and settings the
 * earlier ones leave; restart relaunches the program with a backdated first start.
 */
package unnamed;

import static org.junit.Assert.*;

import QuickIM.QuickIMMidlet;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Keys;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Start, trial and registration; hide and exit. One program, the tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
	/**
	 * 24 × 60 × 60 × 1000 milliseconds, used to backdate the first start.
	 */
	static final long DAY = 86400000L;
	static server.StandInServer servers;

	@BeforeClass
	public static void startPhone() throws Exception {
		servers = Phone.servers();
		Phone.start();
	}

	@Test
	public void a_replyCodes() throws Exception {
		// parseResponseCode is private and static, so it is invoked by reflection with no
		// receiver; it reads AccountForm.response and sets statusText.
		Method parse = AccountForm.class.getDeclaredMethod("parseResponseCode");
		parse.setAccessible(true);
		String[] t = Strings.text;
		// Each case is reply, expected code, expected status text: "002 x" gives 2 and the refusal
		// text, a blank line, then " x"; "009" gives 4 with the unknown-reply text; "00" gives 4
		// with the server-error text alone.
		Object[][] cases = { { "001ok", 1, t[155] + "\n\nok" }, { "002 x", 2, t[152] + "\n\n x" },
				{ "003 y", 3, t[155] + "\n\n y" }, { "009", 4, t[153] + "\n\n009" }, { "00", 4, t[154] } };
		for (int i = 0; i < cases.length; i++) {
			AccountForm.response = (String) cases[i][0];
			assertEquals(cases[i][1], parse.invoke(null));
			assertEquals(cases[i][2], AccountForm.statusText);
		}
	}

	@Test
	public void b_registrationIsRefused() throws Exception {
		AccountForm status = Phone.midlet.accountForm;
		Keys.press(Phone.shown(status), Strings.text[22]);
		Phone.shown(status.inputForm);
		status.nameField.setString("Alice Ünal");
		assertTrue(register(status).startsWith(Strings.text[152]));
		assertFalse(AccountForm.isPending());
		// With the servers stopped the same request must end in the server-error text; a fresh set
		// is started for the later tests.
		servers.stop();
		assertTrue(register(status).startsWith(Strings.text[154]));
		servers = Phone.servers();
		Keys.press(status.inputForm, Strings.text[35]);
		Phone.shown(status);
	}

	@Test
	public void c_startShowsTrialThenContinue() throws Exception {
		AccountForm status = Phone.midlet.accountForm;
		assertTrue(text(status).startsWith(Strings.text[146] + "\n" + Strings.text[147] + "100\n"));
		Keys.press(status, Strings.text[21]);
		Phone.shown(Phone.midlet.loginForm);
	}

	@Test
	public void d_hideStaysExitLogsOut() throws Exception {
		Peer bob = Peer.login("bob", "bob1");
		QuickIMMidlet m = Phone.midlet;
		m.userField.setString("alice");
		m.passwordField.setString("alice1");
		Keys.press(m.loginForm, Strings.text[32]);
		Displayable list = Phone.waitFor(ContactList.class);
		Keys.press(list, Strings.text[34]);
		// Hide must leave this program running, checked after a short wait.
		Thread.sleep(300);
		assertSame(m, MIDletBridge.getCurrentMIDlet());
		Keys.press(list, Strings.text[131]);
		// Bob logged in first, so alice's exit must reach him as an FLN line naming alice before
		// the program ends.
		assertEquals("alice", bob.await("FLN").getId());
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != m);
		bob.close();
	}

	@Test
	public void e_expiredTrialKeepsContactsClosed() throws Exception {
		// 101 days is past the 100 days a first start counts down from, so Continue must be gone.
		restart(101 * DAY);
		QuickIMMidlet m = Phone.midlet;
		AccountForm status = m.accountForm;
		assertTrue(text(Phone.shown(status)).startsWith(Strings.text[148]));
		assertFalse(Keys.has(status, Strings.text[21]));
		int[] offered = { 22, 109, 34, 131 };
		for (int i = 0; i < offered.length; i++) {
			assertTrue(Keys.has(status, Strings.text[offered[i]]));
		}
		Keys.press(status, Strings.text[22]);
		Phone.shown(status.inputForm);
		m.userField.setString("alice");
		m.passwordField.setString("alice1");
		Keys.press(m.loginForm, Strings.text[32]);
		// Login still succeeds, but the account form comes back in place of the contact list.
		Phone.await(() -> !SessionHost.isBusy());
		Phone.shown(status);
		Keys.press(status, Strings.text[22]);
		Phone.shown(status.inputForm);
		// Even a direct call to show the main screen must land on the account form.
		m.showMainScreen();
		Phone.shown(status);
	}

	@Test
	public void f_daysLeftCountWholeDays() throws Exception {
		// Only whole days count: three and a half days ago leaves 100 − 3 = 97.
		restart(DAY * 7 / 2);
		AccountForm status = Phone.midlet.accountForm;
		assertTrue(text(Phone.shown(status)).startsWith(Strings.text[146] + "\n" + Strings.text[147] + "97\n"));
		assertEquals(SmileyRegistry.codes.size(), SmileyRegistry.smileyList.size());
	}

	/** Presses Register on the name form; gives the alert's text after dismissing it. */
	private static String register(AccountForm status) throws Exception {
		Keys.press(status.inputForm, Strings.text[22]);
		Alert alert = (Alert) Phone.waitFor(Alert.class);
		Keys.press(alert, Alert.DISMISS_COMMAND.getLabel());
		Phone.shown(status.inputForm);
		return alert.getString();
	}

	/** Exits with a first start the time ago saved, and starts the program again. */
	private static void restart(long ago) throws Exception {
		QuickIMMidlet old = Phone.midlet;
		// Saved so the relaunched program reads this first start from its settings.
		old.firstStart = System.currentTimeMillis() - ago;
		old.saveSettings();
		// The program may already have exited, as d_ leaves it, so only a running one is exited.
		if (MIDletBridge.getCurrentMIDlet() == old) {
			old.exit();
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != old
				&& MIDletBridge.getCurrentMIDlet() instanceof QuickIMMidlet);
		Phone.midlet = (QuickIMMidlet) MIDletBridge.getCurrentMIDlet();
	}

	private static String text(Displayable form) {
		return ((StringItem) ((AccountForm) form).get(0)).getText();
	}
}
