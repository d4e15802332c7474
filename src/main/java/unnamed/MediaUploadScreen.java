/*
 * Runs one media capture and send round. The constructor rebuilds the shared video and audio
 * capture screens and probes whether capture works. open() records where to return and which mode
 * to use, then posts work to the worker thread. A finished snapshot or recording lands in the
 * static mediaData and mediaType fields. The form then asks what to do with it, and sendMedia()
 * uploads it, saves it to a sent list, or both, before close() hands control back and drops the
 * buffers.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MediaUploadScreen class implements a screen for receiving and
 * uploading captured media.
 */
public final class MediaUploadScreen extends ImageViewer
implements CommandListener, StatusListener, ItemStateListener
{

	public Form form;
	/**
	 * Path appended to the server address from QuickIMMidlet.getServerUrl(false) to form the
	 * upload URL.
	 */
	public static String uploadUrl = "/upload/uploadpost.php?";
	public static String audioFormat = "wav";
	public int selectedAction = 0;
	public static String audioExtension = ".wav";
	public static String imageExtension = ".png";
	/**
	 * Created once by the first constructor and shared by every later instance.
	 */
	public static Command sendCommand;
	public static Command uploadCommand;
	public static VideoCaptureScreen videoScreen;
	public static AudioRecorder audioScreen;
	/**
	 * Static, so the latest capture replaces any earlier one for all instances; close() sets it
	 * back to null.
	 */
	public static byte[] mediaData;
	public static String mediaType;
	public static String responseText;
	public ProgressForm progressScreen = null;
	public static boolean videoSupported = false;
	public static boolean audioSupported = false;
	/**
	 * Read once when the class loads; when the property is absent it is null and findEncoding then
	 * finds nothing.
	 */
	public static final String videoSnapshotEncodings = System.getProperty("video.snapshot.encodings");
	public static final String audioEncodings = System.getProperty("audio.encodings");
	public ChoiceGroup choiceGroup;
	public static int captureMode;

	public static MediaSendForm responseHandler;
	/**
	 * Checked after the progress screen is set up and in the error path of sendMedia, so a send
	 * closed through onClosed stops quietly without an error alert.
	 */
	public static boolean cancelled = false;


	/**
	 * Guards the save in saveToSentList.
	 */
	public Object lock = new Object();


	// ========= Public Methods =========

	/**
	 * Constructor.
	 */
	public MediaUploadScreen(QuickIMMidlet midlet) {
		super(midlet);
		// The null check keeps both commands built only once, because the fields are static.
		if (sendCommand == null) {
			sendCommand = new Command(Strings.text[36], Command.OK, 1);
			uploadCommand = new Command(Strings.text[31], Command.SCREEN, 1);
		}
		removeCommand(ImageViewer.backCommand);

		// init video and audio
		if (videoScreen != null) {
			videoScreen.stopCapture();
		}
		videoScreen = new VideoCaptureScreen((QuickIMMidlet)this.midlet, this);

		if (audioScreen != null) {
			audioScreen.releasePlayer();
		}
		audioScreen= new AudioRecorder((QuickIMMidlet)this.midlet, this);

		// test support
		MediaUploadScreen.checkVideoSupport();
		MediaUploadScreen.checkAudioSupport();
		addCommand(sendCommand);

		this.setCommandListener(this);
		// Starts cancelled; only sendMedia clears the flag for a running send.
		cancelled = true;
		form = new Form(Strings.text[40]);
		choiceGroup = new ChoiceGroup(Strings.text[46], ChoiceGroup.EXCLUSIVE);
		choiceGroup.append(Strings.text[15], null);
		choiceGroup.setSelectedIndex(0, true);
		form.addCommand(uploadCommand);
		form.append(choiceGroup);
		form.setCommandListener(this);
		form.setItemStateListener(this);
	}

	private static boolean checkVideoSupport() {
		videoSupported = test("capture://video", "VideoControl");
		return videoSupported;
	}

	private static boolean checkAudioSupport() {
		audioSupported = test("capture://audio", "RecordControl");
		return audioSupported;
	}

	/**
	 * Returns true when creating and realizing a player for the locator and asking it for the
	 * control throw nothing; otherwise it logs the error. Either way the probe player is stopped
	 * and closed so the capture device is not left held.
	 */
	private static boolean test(String test, String control) {
		Player player = null;
		boolean retval = false;
		try {
			player = Manager.createPlayer(test);
			player.realize();
			player.getControl(control);
			retval = true;
		} catch (Exception E) {
			Util.logError(17, E, test);
		}
		try {
			if (player != null) {
				player.stop();
				player.close();
			}
		} catch (Exception E) {}
		return retval;
	}

	/**
	 * Returns the first entry of the encodings list that contains the given format,
	 * cut off at the first '&', or null if none does.
	 */
	public static String findEncoding(String encodings, String format) {
		// A null list yields null. The match ignores case, and an empty format matches the first
		// entry, because indexOf("") is 0.
		if (encodings != null) {
			Tokenizer tokenizer = new Tokenizer(encodings);
			while (tokenizer.hasMoreTokens()) {
				String token;
				if ((token = tokenizer.nextToken().toLowerCase()).indexOf(format.toLowerCase()) >= 0) {
					int ampersand;
					// For example, with format "png", the entry "encoding=png&width=160" gives
					// "encoding=png".
					if ((ampersand = token.indexOf("&")) >= 0)
						return token.substring(0, ampersand);
					return token;
				}
			}
		}
		return null;
	}


	public final void commandAction(Command c, Displayable d) {
		// A command is handled only for the displayable it came from: send on the viewer, upload
		// on the form.
		if (d == this) {
			if (c == sendCommand) {
				onFireKey();
				return;
			}
		} else if (d == form) {
			if (c == uploadCommand)
				applySelection();
			return;
		}
	}

	/**
	 * Saves the snapshot as "image/" plus extension, for example "image/jpg", and keeps ".jpg" for
	 * the upload file name, then gives the bytes to the viewer base. A failure there clears image,
	 * so the check below shows the error alert and returns to returnScreen.
	 */
	public final void onSnapshotReady(final byte[] snapshot, final String extension) {
		try {
			storeMedia(snapshot, "image/" + extension);
			imageExtension = "." + extension;
			super.show(returnScreen, mediaData);
		} catch (Exception e) {
			image = null;
		}
		if (image == null) {
			QuickIMMidlet.alerts.showAlert(Strings.text[38], Strings.text[38],
			AlertType.ERROR,
			midlet, returnScreen);
			return;
		}
		this.repaint();
		AlertType.CONFIRMATION.playSound(Display.getDisplay(midlet));
	}

	public final void onAudioRecorded(byte[] audioData) {
		// Audio always goes straight to the send form, with no preview.
		storeMedia(audioData, "audio/" + audioFormat);
		showSendForm();
	}

	private static void storeMedia(byte[] data, String type) {
		mediaData = data;
		mediaType = type;
		responseText = "";
		return;
	}

	private void showSendForm() {
		Display d = Display.getDisplay(midlet);
		Displayable current = d.getCurrent();
		// Empty or missing data leaves the current screen and shows an alert over it.
		boolean show = (mediaData != null && mediaData.length > 0);
		if (show) {
			buildSendForm();
			Display.getDisplay(midlet).setCurrent(form);
			return;
		} else {
			QuickIMMidlet.alerts.showAlert(Strings.text[38], Strings.text[198],
			AlertType.ERROR, midlet,
			current);
		}
	}

	public final void returnToPrevious() {
		Display.getDisplay(midlet).setCurrent(returnScreen);
	}

	public final void showError(final String ex) {
		QuickIMMidlet.alerts.showAlert(Strings.text[39], Strings.text[198] + " : " + ex,
		AlertType.INFO,
		midlet, returnScreen);
	}

	/**
	 * Stores the return screen and capture mode and schedules the capture.
	 * @param sendScreen The MediaSendForm screen or null for simple upload
	 */
	public final void open(Displayable returnScreen, MediaSendForm sendScreen, int mode) {
		// captureMode 2 starts video and 3 starts audio in startSelectedMedia; other values start
		// nothing.
		this.returnScreen = returnScreen;
		responseHandler = sendScreen;
		captureMode = mode;
		WorkerThread.obtain().post(55, this, null);
	}

	/**
	 * Launches capture. Open() must have been called earlier.
	 */
	public final void startSelectedMedia() {
		try {
			if (captureMode == 2) {
				videoScreen.start(this);
			} else if (captureMode == 3) {
				audioScreen.show(returnScreen);
			}
		} catch (Exception E) {
			QuickIMMidlet.alerts.showAlert(Strings.text[39],
			Strings.text[198] + E.getMessage(),
			AlertType.INFO,
			midlet, returnScreen);
		}
	}

	/****************** EVENT HANDLING ******************/

	/**
	 * Button keys in ImageViewer mode.
	 */
	public final void keyPressed(int keyCode) {
		 int gameAction;
		 // FIRE or key 5 opens the send form; every other key goes to the viewer base.
		 if (((gameAction = getGameAction(keyCode)) == FIRE) || (keyCode == KEY_NUM5)) {
			 onFireKey();
			 return;
		 }
		 super.keyPressed(keyCode);
	}

	public final void close() {
			// The handler is used once and then cleared, so a later close without a new open()
			// goes to returnScreen.
			if (responseHandler != null) {
				responseHandler.activate();
				responseHandler = null;
			} else {
				Display.getDisplay(midlet).setCurrent(returnScreen);
			}
			// Drops the image and media buffers so memory can be reclaimed. Because mediaType is
			// reset to "", a later saveToSentList finds no list and saves nothing.
			tileMap = null;
			layers = null;
			image = null;
			mediaData = null;
			mediaType = "";
			responseText = "";
	}


	private void saveToSentList() throws Exception
	{
		SelectionList screen = null;
		// The media type picks the target list. A type that is neither image nor audio saves
		// nothing.
		if (mediaType.startsWith("image"))
			screen = AttachmentMenu.getImageList();
		else if (mediaType.startsWith("audio"))
			screen = AttachmentMenu.getAudioList();
		if (screen != null) {
			// The entry is saved with the current contact as both of its contact arguments, and
			// with any upload response text as its text.
			synchronized (lock) {
				if (responseText == null)
					responseText = "";
				String contact = SessionHost.getInstance().getCurrentContact();
				screen.saveMessage(
					Util.newId(), 1,
					responseText,
					mediaData,
					contact, contact);
			}

		}
	}


	private void buildSendForm() {
		// The form is cleared and rebuilt for each capture, so the choice group made in the
		// constructor is replaced.
		Util.clearForm(form);
		// main choice group
		choiceGroup = new ChoiceGroup(Strings.text[46], ChoiceGroup.EXCLUSIVE);
		Image icon = QuickIMMidlet.images.choiceIcon;
		choiceGroup.append(Strings.text[15], icon);
		choiceGroup.setSelectedIndex(0, true);
		// With a response handler the choices are 0, 1, 2 and Back at 3, and choice 1 is
		// preselected; without one they are 0 and Back at 1.
		if (responseHandler != null) {
			choiceGroup.append(Strings.text[16], icon);
			choiceGroup.append(Strings.text[15] + " + " + Strings.text[16] , icon);
			choiceGroup.setSelectedIndex(1, true);
		}
		choiceGroup.append(Strings.text[18], icon);
		form.append(Strings.text[184] + ": " + mediaType + "\n");
		// Integer division rounds down, so 1500 bytes shows "1Kb" and 900 bytes shows "0Kb".
		int size = (mediaData.length / 1024);
		String msize = "" + size + "Kb";
		form.append(Strings.text[185] + ": " + msize + "\n");
		form.append(choiceGroup);
	}

	private void onFireKey() {
		showSendForm();
		return;
	}

	public final void itemStateChanged(Item item) {
	}

	private void applySelection() {
		// In sendMedia, 0 saves to the sent list only, 1 uploads only, 2 does both, and 3 closes.
		this.selectedAction = choiceGroup.getSelectedIndex();
		// Back is the last choice, also without a response handler, where it stands at 1.
		if (this.selectedAction == choiceGroup.size() - 1)
			this.selectedAction = 3;
		WorkerThread.obtain().post(56, this, null);
	}

	public final void sendMedia() {
		if (selectedAction == 3) {
			close();
			return;
		}
		byte[] response = null;
		cancelled = false;
		QuickIMMidlet.alerts.showAlert(Strings.text[39], Strings.text[45],
			AlertType.INFO, midlet, this);
		Util.collectGarbageIfLow();

		try {
			// A progress screen left from an earlier send is stopped before a new one replaces it.
			if (progressScreen != null)
				progressScreen.stop();
			progressScreen = new ProgressForm(midlet, returnScreen);
			progressScreen.setGaugeLabel(Strings.text[45]);
			Display.getDisplay(midlet).setCurrent(progressScreen);
			progressScreen.start();
			// Set after start so that closing the progress screen reaches onClosed and cancels the
			// send.
			progressScreen.listener = this;
			// Audio takes audioExtension; any other type takes the extension recorded by the last
			// snapshot.
			String ext = mediaType.startsWith("audio") ? this.audioExtension : this.imageExtension;
			String fileName = Util.newId() + ext;
			String urlString = QuickIMMidlet.getServerUrl(false) + uploadUrl;
			if (cancelled)
				return;
			if ((selectedAction == 1) || (selectedAction == 2))
			 {
				if (progressScreen != null)
					progressScreen.setGaugeLabel(Strings.text[16] + "...");
				response = HttpUploader.upload(urlString, mediaData, mediaType, fileName);
			}
			// The response bytes are decoded with the platform default charset; no upload gives
			// "".
			responseText = (response == null) ? "" : new String(response);

			if (responseHandler != null)
				if ((selectedAction == 1)  || (selectedAction == 2))
					responseHandler.showText(responseText);
			response = null;
			urlString = null;
			Util.collectGarbageIfLow();
			// The save must come before close(), because close() nulls mediaData and resets
			// mediaType.
			if ((selectedAction == 0) || (selectedAction == 2)) {
				saveToSentList();
			}
			close();
			urlString = null;
		} catch (Exception E1){
			// Progress is cleared here before the alert and again in finally; clearProgress is
			// harmless when it runs twice.
			clearProgress();
			if (cancelled) {
				return;
			}
			QuickIMMidlet.alerts.showAlert(Strings.text[175],
				Strings.text[182] + "\nDetails: " + E1.getMessage(),
				AlertType.ERROR,
				midlet, this);
				return;
		} finally {
			clearProgress();
		}
		return;
	}

	private void clearProgress() {
		if (progressScreen != null)
			progressScreen.stop();
		progressScreen = null;
	}

	public final void onClosed() {
		// Marks the send as cancelled so that sendMedia skips its remaining steps and the error
		// alert.
		this.cancelled = true;
		clearProgress();
		close();
	}

	public final void onText(final String text) {
	}

}
