/*
 * Plays WAV bytes through MMAPI on a plain white canvas that shows a label, the byte count and the
 * length in seconds. Only one player is kept, and it is closed when a new sound starts, when the
 * screen is hidden, or on any command, which then returns to the screen given to show.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays a sound and shows its size and length.
 */
public final class AudioPlayer extends ContentViewer {

	public MIDlet midlet;
	public Displayable returnScreen;
	public Player player;
	public int size;

	public AudioPlayer(MIDlet midlet) {
		this.midlet = midlet;
	}

	public final void show(Displayable back, byte[] data) throws Exception {
		// Closes any player still running, so two sounds never play at once.
		close();
		returnScreen = back;
		size = data.length;
		// The bytes are always treated as WAV. An exception from creating, realizing or starting
		// the player goes to the caller, and the screen is not shown.
		player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
		player.realize();
		player.start();
		Display.getDisplay(midlet).setCurrent(this);
		repaint();
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.drawString(Strings.text[170], 4, 4, Graphics.TOP | Graphics.LEFT);
		g.drawString(Strings.text[185] + ": " + size, 4, 4 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
		if (player != null) {
			// getDuration is in microseconds, so 3,500,000 shows "3 s"; an unknown duration (-1)
			// shows "0 s".
			long seconds = player.getDuration() / 1000000;
			g.drawString(seconds + " s", 4, 4 + 2 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Stops the sound when another screen comes up. */
	protected final void hideNotify() {
		close();
	}

	public final void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * Every command stops the sound and goes back.
	 */
	public final void commandAction(Command c, Displayable d) {
		close();
		Display.getDisplay(midlet).setCurrent(returnScreen);
	}
}
