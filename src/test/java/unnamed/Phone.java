package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Keys;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.StandInServer;

/**
 * Test helper: the program in the emulator without a display, and the stand-in servers.
 */
public final class Phone {

	public static QuickIMMidlet midlet;

	/** Starts the program the way the README does, with the JAD and phone properties. */
	public static QuickIMMidlet start() throws Exception {
		System.setProperty("phone.imei", "350000000000001");
		System.setProperty("video.snapshot.encodings", "encoding=png");
		System.setProperty("audio.encodings", "encoding=pcm");
		System.setProperty("supports.audio.capture", "true");
		System.setProperty("supports.recording", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "src/test/resources/test.jad", "QuickIM.QuickIMMidlet" });
		for (int i = 0; i < 100 && (midlet = (QuickIMMidlet) MIDletBridge.getCurrentMIDlet()) == null; i++) {
			Thread.sleep(100);
		}
		waitFor(AccountForm.class);
		return midlet;
	}

	/** Starts the stand-ins; ports just freed by stop() may take a moment to bind again. */
	public static StandInServer servers() throws Exception {
		for (int i = 0;; i++) {
			try {
				return StandInServer.start("stubs/users.txt", 17001, 17002, 17003);
			} catch (java.net.BindException e) {
				if (i == 30) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** From the status screen: Continue, then the login form with the user and password. */
	public static ContactList login(String user, String password) throws Exception {
		Keys.press(waitFor(AccountForm.class), Strings.text[21]);
		waitFor(Form.class);
		midlet.userField.setString(user);
		midlet.passwordField.setString(password);
		Keys.press(midlet.loginForm, Strings.text[32]);
		return (ContactList) waitFor(ContactList.class);
	}

	/** Waits until the screen is the current one, and gives it. */
	public static Displayable shown(Displayable d) throws Exception {
		for (int i = 0; i < 100 && current() != d; i++) {
			Thread.sleep(100);
		}
		assertSame(d, current());
		return d;
	}

	/** Waits up to 10 s for the condition, and asserts it. */
	public static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen is of the type, and gives it. */
	public static Displayable waitFor(Class type) throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable d = current();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName() + " but " + current());
	}
}
