/*
 * Records from the microphone into memory while a form is shown, with OK and Cancel. OK stops and
 * commits the recording, releases the player and gives the bytes to the upload screen. Cancel
 * discards the recording and returns to the earlier screen. Every path releases the player, and
 * show releases any left from before.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Records a sound from the microphone and hands it to the upload screen.
 */
public final class AudioRecorder implements CommandListener {

	public QuickIMMidlet midlet;
	public MediaUploadScreen uploadScreen;
	public Displayable returnScreen;
	public Form form;
	public Command okCommand;
	public Command cancelCommand;
	public Player player;
	public RecordControl recordControl;
	public ByteArrayOutputStream output;

	public AudioRecorder(QuickIMMidlet midlet, MediaUploadScreen uploadScreen) {
		this.midlet = midlet;
		this.uploadScreen = uploadScreen;
		form = new Form(Strings.text[170]);
		okCommand = new Command(Strings.text[32], Command.OK, 1);
		cancelCommand = new Command(Strings.text[18], Command.CANCEL, 2);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
	}

	/** Starts recording and shows the recording screen. */
	public final void show(Displayable back) throws Exception {
		// Releases a player from an earlier recording before capture starts again.
		releasePlayer();
		returnScreen = back;
		Util.clearForm(form);
		form.append(Strings.text[186]);
		output = new ByteArrayOutputStream();
		// Any exception while creating or starting the capture goes to the caller before the form
		// is shown.
		player = Manager.createPlayer("capture://audio");
		player.realize();
		recordControl = (RecordControl) player.getControl("RecordControl");
		// The recording goes into the in-memory buffer that OK later reads.
		recordControl.setRecordStream(output);
		recordControl.startRecord();
		player.start();
		Display.getDisplay(midlet).setCurrent(form);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			try {
				// The buffer is complete only after stopRecord and commit, so both come before
				// toByteArray.
				recordControl.stopRecord();
				recordControl.commit();
				releasePlayer();
				uploadScreen.onAudioRecorded(output.toByteArray());
			} catch (Exception e) {
				// On failure the player is still released, and the alert then leads back to the
				// screen that was shown before recording.
				releasePlayer();
				QuickIMMidlet.alerts.showAlert(Strings.text[38], Strings.text[198] + " " + e.getMessage(),
						AlertType.ERROR, midlet, returnScreen);
			}
		} else if (c == cancelCommand) {
			releasePlayer();
			Display.getDisplay(midlet).setCurrent(returnScreen);
		}
	}

	public final void releasePlayer() {
		if (player != null) {
			player.close();
			player = null;
			// Also dropped, so a later OK cannot reach the control of a closed player.
			recordControl = null;
		}
	}
}
