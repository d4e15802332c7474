/*
 * Lets the user register an account name with the server, and keeps the registration state in
 * static fields for later re-checks. The main form shows status text; its Register command opens
 * inputForm, and that form's Register command hands this form to WorkerThread.post.
 * submitRegistration sends the typed name to the server's register path while a ProgressForm
 * animates, and the reply's three-character code decides whether the name is stored. checkAccount
 * repeats the registration once 31 or more whole days have passed since lastCheckTime, and a
 * rejected code deactivates the contact list.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form implements CommandListener, StatusListener{

	public QuickIMMidlet midlet;

	//////////////////////////////////////////////////////////////////////////////
	public static boolean pendingCheck = false;
	/**
	 * Set from System.currentTimeMillis by setPending; elapsedDays measures from it, and
	 * resetState puts it back to 0.
	 */
	public static long lastCheckTime = 0;
	public static String username;
	/**
	 * Day count that showStatus displays; setPendingCount clamps it to zero or more, and
	 * resetState sets it to 100.
	 */
	public static int pendingCount = 0;
	
	//////////////////////////////////////////////////////////////////////////////
	public Command cancelCommand;
	public Command registerCommand;
	public Command refreshCommand;
	public Command resetCommand;
	public Command homeCommand;
	public Command exitCommand;

	/**
	 * Guards submitRegistration against re-entry; each return path after it is set clears it
	 * again.
	 */
	public boolean busy = false;
	/**
	 * Set by onClosed when the progress form is cancelled, so submitRegistration drops its result
	 * without showing alerts.
	 */
	public boolean cancelled = false;

	public Form inputForm;
	public TextField nameField;
	
	/**
	 * Progress form of the current submission; a new one replaces and stops the old one, and
	 * onClosed stops it too.
	 */
	public ProgressForm pf;
	//////////////////////////////////////////////////////////////////////////////
	public static String response = "";
	/**
	 * Built by parseResponseCode as a message, a blank line and the reply detail; the alerts show
	 * it.
	 */
	public static String statusText = "";
	
	//////////////////////////////////////////////////////////////////////////////
	public static String m_registerUrl;

	/**
	 * registerCommand, homeCommand and exitCommand are added to both forms, so commandAction tells
	 * them apart by the Displayable. resetCommand is only added later, by showStatus.
	 */
	public AccountForm (QuickIMMidlet midlet){
		super(Strings.text[144]);
		
		this.midlet = midlet;
		
		updateState();
		
		registerCommand = new Command(Strings.text[22], Command.OK, 1);
		
		homeCommand = new Command(Strings.text[109], Command.OK, 3);
		exitCommand = new Command(Strings.text[131], Command.OK, 4);
		
		refreshCommand = new Command(Strings.text[21], Command.BACK, 2);		
		cancelCommand = new Command(Strings.text[35], Command.BACK, 10);
		resetCommand = new Command(Strings.text[34], Command.EXIT, 9);
		
		this.addCommand(registerCommand);
		this.addCommand(homeCommand);
		this.addCommand(exitCommand);
				
		this.addCommand(refreshCommand);
		this.setCommandListener(this);
		
		inputForm = new Form(Strings.text[144]);
		nameField = new TextField(Strings.text[145], "", 256, TextField.ANY);
		
		inputForm.addCommand(registerCommand);
		inputForm.addCommand(homeCommand);
		inputForm.addCommand(exitCommand);
		inputForm.addCommand(cancelCommand);
		
		inputForm.append(nameField);
		inputForm.setCommandListener(this);

	}
	
	/**
	 * Screen-specific commands are handled first; home and exit are then handled the same way
	 * whichever form raised them.
	 */
	public final void commandAction(Command c, Displayable d){
		if (d == this){
			if (c == registerCommand){
				showInputForm();
			} else if (c == refreshCommand){
				midlet.showMainScreen();
			} else if (c == resetCommand) {
				midlet.minimize();
			}
		
		} else if (d == inputForm){
			if (c == registerCommand){
				checkConnection();
			} else if (c == cancelCommand) {
				showMainForm();
			}
		}
		
		if (c == homeCommand) {
			midlet.showHome();
		} else if (c == exitCommand) {
			midlet.exit();
		}
	}
	
	/**
	 * Clears the registration; pendingCount becomes 100, not zero.
	 */
	public static void resetState() {
		pendingCheck = false;
		lastCheckTime = 0;
        AccountForm.username = "";
        AccountForm.pendingCount=100;
	}
	
	/**
	 * The input form is made current first, and restricted users are then sent home instead of
	 * staying on it.
	 */
	private void showInputForm(){
		Display.getDisplay(midlet).setCurrent(inputForm);
		if (QuickIMMidlet.isRestricted() == true) {
			midlet.showHome();
		}
	}
	
	/**
	 * Only showMessage appends to this form, so deleting index 0 keeps exactly one message on it.
	 */
	private void showMessage(String msg){
		if (this.size() > 0) this.delete(0);
		this.append(msg);
		showMainForm();
	}

	private void showMainForm(){
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	public static boolean isPending() {
		return pendingCheck;
	}
	
	private void refresh() {
		midlet.saveSettings();
		updateState();
	}

	private void updateState(){
		midlet.updateStatus();
	}
	
	/**
	 * Negative counts become zero, for example -5 is stored as 0; refresh then saves settings and
	 * updates the status.
	 */
	public final void setPendingCount(int count) {
		pendingCount = count;

		if (pendingCount < 0) pendingCount = 0;

		refresh();
		updateState();
	}

	public static int getPendingCount() {
		return pendingCount;
	}

	private static long currentTime() {
		return System.currentTimeMillis();
	}
	
	private static String getUsername() {
		return username;
	}
	
	/** Whole days since the last check. */
	private static long elapsedDays() {
		// Integer division drops partial days; 250,560,000 ms (2.9 days) gives 2.
		long elapsed = currentTime() - lastCheckTime;
		long days = elapsed / 86400000L;
		return days;
	}

	/**
	 * Builds a query such as the server URL plus "/register?l=bob&id=<device
	 * id>&vers=<version>&num=5". The first fetch that succeeds stores its body in response and
	 * returns true. After two failed fetches it throws an IOException whose message is a localized
	 * prefix plus the last error's message.
	 */
	private static boolean register(String user, String imei, String net)
	throws IOException {
		String param1 = "l=" + user;
		String param2 = "id=" + imei;
		String param3 = "vers=" + net;
		String param4 = "num=5";
		String params = param1 + '&' + param2 + '&' + param3 + "&" + param4;
		m_registerUrl = QuickIMMidlet.getServerUrl(false);
		m_registerUrl += "/register?";
		String url = m_registerUrl + params;

		// Two attempts before giving up
		int redirects = 2;
		Exception e = new Exception("");
		while (redirects-- > 0) {
			try {
				byte[] body = HttpClient.fetch(url, null);
				response = new String(body);
				return true;
			} catch (Exception ex) {
				e = ex;
				ex.printStackTrace();
			}
		}
		throw new IOException(Strings.text[154] + " " +
				e.getMessage());
	}
	
	/**
	 * Returns false only when the server answers with a code other than 1 or 3; network errors and
	 * exceptions return true. lastCheckTime is not updated here, so once 31 days have passed, each
	 * call registers again.
	 */
	public final boolean checkAccount() {
		if (isPending() == false) {
			return true;
		}

		long days = elapsedDays();
		if (days < 31) {
			return true;
		}

		String l = getUsername();
		String id = QuickIMMidlet.deviceId;
		String vers = QuickIMMidlet.getVersion();

		try {
			if (register(l, id, vers) == false) {
				return true;
			}

			int res = parseResponseCode();
			if (res != 1 && res != 3) {
				// A rejected code sets the contact list's value to 100, deactivates it and resets
				// it, then shows the error alert over it.
				QuickIMMidlet.contactList.setValue(100);
	            QuickIMMidlet.contactList.setActive(false);
	            QuickIMMidlet.contactList.update();
				String err = getStatusText();
				QuickIMMidlet.contactList.reset();
				QuickIMMidlet.alerts.showAlert(
						Strings.text[38], err,
						AlertType.ERROR, midlet,
						QuickIMMidlet.contactList);
				return false;
			}

	        QuickIMMidlet.contactList.setActive(true);

			// Code 3 counts as accepted, like 1, but also shows an informational alert with the
			// parsed status text.
			if (res == 3) {
				String msg = getStatusText();
				QuickIMMidlet.alerts.showAlert(
						Strings.text[39], msg,
						AlertType.INFO, midlet,
						midlet.mainScreen);
			}
			return true;

		} catch (Exception e) {
			return true;
		}
	}
	
	private void setUsername(String value) {
        AccountForm.username = value;
		setPending(true);
	}
	
	private void setPending(boolean value) {
		pendingCheck = value;
		lastCheckTime = currentTime();
		refresh();
	}
	
	/**
	 * Shows a progress form, reads the typed name, registers it, and then branches on the outcome.
	 * A transport failure alerts and returns to inputForm. A rejected code clears pendingCheck and
	 * alerts. Codes 1 and 3 store the name and confirm.
	 */
	public final void submitRegistration() {
		String msg = "";

		if (busy == true) {
			return;
		}
		busy = true;

		cancelled = false;

		if (pf != null) {
			pf.stop();
			pf = null;
		}
		// Passing inputForm gives the progress form a screen to return to, but with listener set
		// its cancel command calls onClosed instead.
		pf =  new ProgressForm(midlet, inputForm);
		pf.listener = this;
		String gaugeText = Strings.text[151];
		pf.setGaugeLabel(gaugeText);
		pf.start();
		Display.getDisplay(midlet).setCurrent(pf);

		String imei = QuickIMMidlet.deviceId;
		String un = nameField.getString();
		String net = QuickIMMidlet.getVersion();

		// A cancel that came in after the progress form was shown ends the call here, before any
		// network request.
		if (cancelled == true) {
			busy = false;
			return;
		}

		boolean rc = false;
		try {
			rc = register(un, imei, net);
			msg = Strings.text[155];
		} catch (Exception e) {
			msg = e.getMessage();
		}

		// rc stays false only when register threw; msg then holds that exception's message.
		if (rc == false) {
			if (cancelled == false) {
				QuickIMMidlet.alerts.showAlert(Strings.text[38],
						msg, AlertType.ERROR,
						midlet, inputForm);
			}
			busy = false;
			return;
		}

		int result = parseResponseCode();

		if (result != 1 && result != 3) {
			if (cancelled == false) {
				// setPending(false) also stamps lastCheckTime and saves the settings.
				setPending(false);
				String err = getStatusText();
				QuickIMMidlet.alerts.showAlert(Strings.text[38],
						err, AlertType.ERROR,
						midlet, inputForm);
			}
			busy = false;
			return;
		}

		// setUsername calls setPending(true), so isPending below is true and the confirmation
		// alert is shown.
		setUsername(un);
		updateState();

		if (isPending() == true) {
            String msg2 = getStatusText();
			QuickIMMidlet.alerts.showAlert(Strings.text[39],
					msg2, AlertType.CONFIRMATION,
					midlet, midlet.mainScreen);
		}
		busy = false;
	}
	
	/**
	 * While pending, goes straight to the main screen. Otherwise it builds a message from
	 * pendingCount and offers exactly one of the refresh and reset commands.
	 */
	public final void showStatus() {
		if (isPending() == true) {
			midlet.showMainScreen();
            return;
		}

		String msg = null;

		int days = getPendingCount();

		// Clear any old commands,
		// then decide which new command to add
		this.removeCommand(refreshCommand);
		this.removeCommand(resetCommand);
		// pendingCount 5 gives the count message ending in 5 with refresh, which returns to the
		// main screen. A count of 0 gives the other message with reset, which minimizes the
		// midlet.
		if (days >= 1) {
			msg = Strings.text[146] + "\n";
			msg += Strings.text[147] + days;
			msg += "\n\n";
			msg += Strings.text[149];
			msg += Strings.text[150];
			this.addCommand(refreshCommand);
        } else {
			msg = Strings.text[148] + "\n\n";
			msg += Strings.text[149];
			this.addCommand(resetCommand);
		}
		showMessage(msg);
	}

	private void checkConnection() {
		// Restricted users are sent home and nothing is posted to the worker.
		if (QuickIMMidlet.isRestricted() == true) {
			midlet.showHome();
            return;
		}
        WorkerThread.obtain().post(10, this, null);
	}

	public final void onText(String text) {
	}

	/**
	 * Called by the progress form's cancel command; it marks the running submission as cancelled
	 * and returns to the main form.
	 */
	public final void onClosed() {
		cancelled = true;
		if (pf != null) {
			pf.stop();
			pf = null;
		}
		showMainForm();
	}

	////////////////////////////////////////////////////////////////////////////
	// Parse the response code
	private static int parseResponseCode() {
		// Returns 1, 2 or 3 for the replies "001", "002" and "003", and 4 for anything else.
		// "003Welcome" gives 3 and statusText text[155] + "\n\n" + "Welcome". An unknown code
		// shows the whole reply as detail. A reply under three characters is logged, gets only the
		// failure text, and gives 4.
		String code = null;
		String line = null;
		String err = null;
		int result = 4;

		if (response == null) response = "";
		
		if (response.length() < 3) {
			Util.logError(15, null, response);
			statusText = Strings.text[154];
			return result;
		}

		code = response.substring(0, 3);
		line = response.substring(3);

		if (code.equals("001")) {
			err = Strings.text[155];
			result = 1;
		} else if (code.equals("002")) {
			err = Strings.text[152];
			result = 2;
		} else if (code.equals("003")) {
			err = Strings.text[155];
			result = 3;
		} else {
			err = Strings.text[153];
			line = response;
		}

		statusText = err;
		statusText += "\n\n" + line;
		return result;
	}

	private static String getStatusText() {
		return statusText;
	}
}
