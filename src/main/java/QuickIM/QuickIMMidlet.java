/*
 * Starts the program and routes its commands. The first startApp loads the icons, builds the
 * shared confirmation alert, reads the stored account settings, builds the contact list and the
 * account, attachment, session and info objects, adds the commands, and shows the account status.
 * Any later startApp only shows the main screen. Static fields point back to this one instance, so
 * other classes reach it without a reference. Logging in and checking the registration are posted
 * to WorkerThread with codes 9 and 11, and the matching run methods do that work.
 */
package QuickIM;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountForm;
import unnamed.AttachmentMenu;
import unnamed.BackgroundMessageScreen;
import unnamed.Buddy;
import unnamed.ContactList;
import unnamed.InfoForm;
import unnamed.RecordStorage;
import unnamed.SessionHost;
import unnamed.SmileyRegistry;
import unnamed.Strings;
import unnamed.TextFields;
import unnamed.WorkerThread;

/**
 * The start of the program: settings, the trial, the login form and the main screen.
 */
public class QuickIMMidlet extends MIDlet implements CommandListener {

	/** The phone's device id, null when the phone gives none. */
	public static String deviceId = System.getProperty("phone.imei");

	/**
	 * loadImage puts this prefix before the name and ".png" after it, so "menu" becomes
	 * "/res/menu.png".
	 */
	public static String resourceRoot = "/res/";

	public static ContactList contactList;
	/**
	 * startApp sets this and images to the same instance; AudioRecorder, for example, shows its
	 * errors through alerts.
	 */
	public static QuickIMMidlet alerts;
	public static QuickIMMidlet images;
	public static AttachmentMenu attachmentMenu;
	public static long lastActivityTime;

	/**
	 * Set in startApp; the static getters dereference it, so they fail if called before then.
	 */
	private static QuickIMMidlet instance;

	public Displayable mainScreen;
	public Image menuIcon;
	public Image listIcon;
	public Image choiceIcon;

	public Alert confirmScreen;
	public Command confirmCommand;
	public Command cancelCommand;

	public AccountForm accountForm;
	public SessionHost sessionHost;
	public InfoForm infoForm;
	/**
	 * The time in milliseconds of the first run, saved as the fifth settings field; the remaining
	 * trial days are counted from it.
	 */
	public long firstStart;

	public Form loginForm;
	public TextField userField;
	public TextField passwordField;
	public Command loginCommand;

	public Command chatCommand;
	public Command infoCommand;
	public Command attachCommand;
	public Command accountCommand;
	public Command allowedCommand;
	public Command backCommand;
	public Command exitCommand;

	public static String getVersion() {
		return instance.getAppProperty("MIDlet-Version");
	}

	/** The phone can't be registered without a device id. */
	public static boolean isRestricted() {
		return deviceId == null;
	}

	public static String getServerUrl(boolean login) {
		return instance.getAppProperty(login ? "QuickIM-Login" : "QuickIM-Server");
	}

	public static String getStatusText() {
		return instance.getAppProperty("QuickIM-Status");
	}

	/** A PNG from the resources, null when there is none. */
	public static Image loadImage(String name) {
		// createImage throws when the resource is missing, and every exception becomes null here,
		// so callers must allow for a null icon.
		try {
			return Image.createImage(resourceRoot + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	protected void startApp() {
		// A non-null accountForm means startApp has already run and this is a resume, so settings
		// are not reloaded and screens are not rebuilt.
		if (accountForm != null) {
			showMainScreen();
			return;
		}
		instance = this;
		alerts = this;
		images = this;
		menuIcon = loadImage("menu");
		listIcon = loadImage("list");
		choiceIcon = loadImage("choice");

		confirmCommand = new Command(Strings.text[32], Command.OK, 1);
		cancelCommand = new Command(Strings.text[33], Command.CANCEL, 2);
		// Built once and reused: showConfirm sets its title, text and listener on each call.
		confirmScreen = new Alert("", "", null, AlertType.CONFIRMATION);
		confirmScreen.setTimeout(Alert.FOREVER);
		confirmScreen.addCommand(confirmCommand);
		confirmScreen.addCommand(cancelCommand);

		// A missing or unreadable settings record counts as a first run: the account state is
		// reset and the first start is stamped now.
		boolean firstRun = !loadSettings();
		if (firstRun) {
			AccountForm.resetState();
			firstStart = System.currentTimeMillis();
		}

		contactList = new ContactList(Strings.text[50]);
		mainScreen = contactList;
		accountForm = new AccountForm(this);
		if (AccountForm.isPending()) {
			WorkerThread.obtain().post(11, this, null);
		} else {
			// Integer division cuts off part days. For example, 10.5 days after the first start
			// gives 10, and the count becomes 90. From day 100 on, the count is 0 or less, and
			// showMainScreen then shows the account status.
			long days = (System.currentTimeMillis() - firstStart) / 86400000L;
			accountForm.setPendingCount((int) (100 - days));
		}
		attachmentMenu = new AttachmentMenu(this);
		new SmileyRegistry();
		sessionHost = new SessionHost(this);
		infoForm = new InfoForm(sessionHost);
		// Runs after loadSettings, because the login form's user field is filled from the stored
		// AccountForm.username.
		createScreens();
		BackgroundMessageScreen.createCommand();
		BackgroundMessageScreen.addCommandTo(contactList);
		// Needs contactList and sessionHost, which are both set above.
		updateStatus();
		accountForm.showStatus();
	}

	private void createScreens() {
		chatCommand = new Command(Strings.text[10], Command.ITEM, 1);
		infoCommand = new Command(Strings.text[11], Command.ITEM, 2);
		attachCommand = new Command(Strings.text[171], Command.SCREEN, 3);
		accountCommand = new Command(Strings.text[12], Command.SCREEN, 4);
		allowedCommand = new Command(Strings.text[62], Command.SCREEN, 5);
		backCommand = new Command(Strings.text[35], Command.BACK, 1);
		// Priorities order the menu, and exit's 30 puts it last. The same exitCommand object goes
		// on both the contact list and the login form.
		exitCommand = new Command(Strings.text[131], Command.EXIT, 30);
		contactList.addCommand(chatCommand);
		contactList.addCommand(infoCommand);
		contactList.addCommand(attachCommand);
		contactList.addCommand(accountCommand);
		contactList.addCommand(allowedCommand);
		contactList.addCommand(exitCommand);
		contactList.setCommandListener(this);
		// The list screen reuses infoCommand and backCommand, so commandAction handles them the
		// same way wherever they come from.
		SessionHost.listScreen.addCommand(infoCommand);
		SessionHost.listScreen.addCommand(backCommand);
		SessionHost.listScreen.setCommandListener(this);

		loginForm = new Form(Strings.text[13]);
		userField = new TextField(Strings.text[145], AccountForm.username, 64, TextField.ANY);
		passwordField = new TextField(Strings.text[14], "", 64, TextField.PASSWORD);
		// A separate object with the same label as confirmCommand; commandAction compares commands
		// by identity, so the two never get mixed up.
		loginCommand = new Command(Strings.text[32], Command.OK, 1);
		loginForm.append(userField);
		loginForm.append(passwordField);
		loginForm.addCommand(loginCommand);
		loginForm.addCommand(exitCommand);
		loginForm.setCommandListener(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		// The commands are matched by identity first; only a command none of them takes falls
		// through to the selection of a contact.
		if (c == exitCommand) {
			exit();
		} else if (c == loginCommand) {
			WorkerThread.obtain().post(9, this, null);
		} else if (c == BackgroundMessageScreen.backgroundCommand) {
			minimize();
		} else if (c == accountCommand) {
			accountForm.showStatus();
		} else if (c == attachCommand) {
			attachmentMenu.setReturnScreen(contactList);
		} else if (c == allowedCommand) {
			Display.getDisplay(this).setCurrent(SessionHost.listScreen);
		} else if (c == backCommand) {
			showMainScreen();
		} else if (d instanceof ContactList) {
			Buddy buddy = ((ContactList) d).getSelected();
			// getSelected gives null when there is no row or the list is inactive, so the command
			// does nothing.
			if (buddy == null) {
				return;
			}
			if (c == infoCommand) {
				infoForm.show(buddy);
			} else if (d == contactList && (c == chatCommand || c == List.SELECT_COMMAND)) {
				sessionHost.openChat(buddy);
			}
		}
	}

	/** Loads the account settings; false when there are none yet. */
	private boolean loadSettings() {
		RecordStorage store = new RecordStorage("settings");
		try {
			store.open();
			byte[] data = store.read("account");
			if (data == null) {
				return false;
			}
			// Field order must match saveSettings: pending flag, last check time, user name,
			// pending count, first start. A missing field or bad number throws and ends in false,
			// and close still runs in finally, even after the early return.
			String[] fields = TextFields.split(new String(data, "UTF-8"), TextFields.separator);
			AccountForm.pendingCheck = fields[0].equals("true");
			AccountForm.lastCheckTime = Long.parseLong(fields[1]);
			AccountForm.username = fields[2];
			AccountForm.pendingCount = Integer.parseInt(fields[3]);
			firstStart = Long.parseLong(fields[4]);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			store.close();
		}
	}

	public void saveSettings() {
		// Fields are appended in the order loadSettings reads by index 0 to 4. A failed write is
		// only printed, and the old stored settings stay.
		String entry = "";
		entry = TextFields.appendField(entry, "" + AccountForm.pendingCheck);
		entry = TextFields.appendField(entry, "" + AccountForm.lastCheckTime);
		entry = TextFields.appendField(entry, AccountForm.username);
		entry = TextFields.appendField(entry, "" + AccountForm.pendingCount);
		entry = TextFields.appendField(entry, "" + firstStart);
		RecordStorage store = new RecordStorage("settings");
		try {
			store.open();
			store.write("account", entry.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			store.close();
		}
	}

	/** The main list's title shows the account state. */
	public void updateStatus() {
		// Can be called before startApp has created the list; it then does nothing.
		if (contactList == null) {
			return;
		}
		// Either the pending text or the remaining-days text with the count, such as text[147]
		// followed by 90. The user name comes first while the session is not busy.
		String state = AccountForm.isPending() ? Strings.text[155]
				: Strings.text[147] + AccountForm.getPendingCount();
		if (!SessionHost.isBusy()) {
			state = sessionHost.userName + " - " + state;
		}
		contactList.baseTitle = state;
		// 100 shows the base title with no percentage.
		contactList.setValue(100);
	}

	/**
	 * The trial gate: with no days left, an unregistered program shows the account status; else
	 * the login form until logged in, then the contacts.
	 */
	public void showMainScreen() {
		if (!AccountForm.isPending() && AccountForm.getPendingCount() < 1) {
			accountForm.showStatus();
		} else if (SessionHost.isBusy()) {
			Display.getDisplay(this).setCurrent(loginForm);
		} else {
			Display.getDisplay(this).setCurrent(mainScreen);
		}
	}

	/** The alert comes after the screens already asked for, so none of them covers it. */
	public void showAlert(String title, String text, AlertType type, MIDlet midlet, final Displayable next) {
		// The alert waits until the user dismisses it. With next null, MIDP goes back to the
		// screen that was current before the alert.
		final Alert alert = new Alert(title, text, null, type);
		alert.setTimeout(Alert.FOREVER);
		final Display display = Display.getDisplay(midlet);
		display.callSerially(new Runnable() {
			public void run() {
				if (next == null) {
					display.setCurrent(alert);
				} else {
					display.setCurrent(alert, next);
				}
			}
		});
	}

	public void showConfirm(String title, String text, CommandListener listener) {
		confirmScreen.setTitle(title);
		confirmScreen.setString(text);
		// The listener receives confirmCommand or cancelCommand. A second call before the user
		// answers replaces the first call's text and listener.
		confirmScreen.setCommandListener(listener);
		Display.getDisplay(this).setCurrent(confirmScreen);
	}

	public void notifyUser() {
		Display display = Display.getDisplay(this);
		// Vibrates for 500 ms, then plays the device's info sound.
		display.vibrate(500);
		AlertType.INFO.playSound(display);
	}

	/** Opens the home page; the contacts stay where they are. */
	public void showHome() {
		try {
			platformRequest(getAppProperty("QuickIM-Home"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Puts the program in the background. */
	public void minimize() {
		Display.getDisplay(this).setCurrent(null);
	}

	public void exit() {
		// Logs out before the platform is told the program is gone; destroyApp itself does nothing
		// here.
		sessionHost.logout();
		destroyApp(true);
		notifyDestroyed();
	}

	/** Code 9: log in with the login form's user and password. */
	public void runBackgroundTask() {
		// The fields are read when the worker runs, not when the command was chosen.
		sessionHost.login(userField.getString(), passwordField.getString());
	}

	/** Code 11: check the registration. */
	public void runBackgroundUpdate() {
		accountForm.checkAccount();
	}
}
