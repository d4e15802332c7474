/*
 * Shows a live camera preview centred on a canvas and takes one snapshot from it. start() stops
 * any earlier preview, opens a capture player, attaches direct video and shows it. Fire, key 5 or
 * the capture command posts the snapshot request to the worker thread. takeSnapshot() tries image
 * encodings in a fixed order, passes the first result to the upload screen's onSnapshotReady and
 * always stops the preview afterwards. Player and control fields are shared with stopCapture()
 * under lock.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoCaptureScreen extends Canvas implements CommandListener
, PlayerListener
{
	public static Command backCommand = null;
	public static Command captureCommand = null;
	private Player player = null;
	private VideoControl videoControl = null;
	/**
	 * Static, so every instance shares the last upload screen passed in.
	 */
	private static MediaUploadScreen uploadScreen;
	public int width, height;
	public int displayWidth, displayHeight;
	public int offsetX, offsetY;
	private static QuickIMMidlet midlet;
	/**
	 * 2 is the capture mode: only then is the capture command shown and the fire key honoured.
	 */
	public static int mode = 2;
	public Object lock = new Object();


	public VideoCaptureScreen(QuickIMMidlet midlet, MediaUploadScreen uploadScreen) {
		if (captureCommand == null) {
			captureCommand= new Command(Strings.text[169], Command.OK, 1);
			backCommand= new Command(Strings.text[18], Command.CANCEL, 5);
		}
		this.midlet = midlet;
		this.uploadScreen = uploadScreen;
		this.addCommand(backCommand);
		setCommandListener(this);
		this.setTitle(Strings.text[176] );
	}

	public final void start(MediaUploadScreen uploadScreen) throws Exception {
		stopCapture();
		startCapture(uploadScreen, 2);
	}

	private void startCapture(MediaUploadScreen uploadScreen, int mode) throws Exception {
		this.mode = mode;
		// The capture command is removed first and added only for mode 2, so it is never added
		// twice.
		setMode(mode);
		// Built in advance and thrown when either the player or the video control is missing.
		Exception E = new Exception(Strings.text[198]);
		this.uploadScreen = uploadScreen;
		repaint();
		Display display = Display.getDisplay(midlet);
		display.setCurrent(this);
		repaint();
		String locator = "capture://video";
		String param = midlet.getAppProperty("VideoCaptureParam");
		if (param != null)
			locator = locator + "?" + param;
		player = Manager.createPlayer(locator);
		if (player == null)
			throw E;
		player.realize();
		videoControl = (VideoControl) player.getControl("VideoControl");
		if (videoControl == null)
			throw E;
		// Must come before centerVideo, because VideoControl size and location calls throw an
		// IllegalStateException until the display mode is set.
		videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
		centerVideo();
		player.start();
		player.getContentType();
		repaint();
		videoControl.setVisible(true);
	}

	private void centerVideo() {
		width = this.getWidth();
		height = this.getHeight();
		displayWidth = videoControl.getDisplayWidth();
		displayHeight = videoControl.getDisplayHeight();
		// A 240x320 canvas with a 176x144 video gives offsets (32, 88).
		offsetX = (width - displayWidth) / 2;
		offsetY = (height - displayHeight) / 2;
		try {
			// Some devices reject a resize; the native size is kept, and the location is still
			// set.
			videoControl.setDisplaySize(displayWidth, displayHeight);
		} catch (Exception ex) {
		}
		videoControl.setDisplayLocation(offsetX, offsetY);
		repaint();
	}

	public final void stopCapture() {
		// Shares lock with other callers; afterwards both fields are null, so takeSnapshot fails
		// until start() runs again.
		synchronized(lock) {
			try {
				if (videoControl != null)
					videoControl.setVisible(false);
				if (player != null) {
					player.stop();
					player.close();
				}
				videoControl = null;
				player = null;
			} catch (Exception E) {
			}
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		g.setColor(0x000000);
		// The frame sits 2 pixels outside the video area, and the label is drawn just inside its
		// top-left corner.
		g.drawRect(offsetX - 2, offsetY - 2, displayWidth + 4, displayHeight + 4);
		String text = Strings.text[189];
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(text, offsetX + 2, offsetY + 2, Graphics.TOP | Graphics.LEFT);
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
	}

	public final void keyPressed(int keyCode)
	{
		int gameAction;
		if (((gameAction = getGameAction(keyCode)) == FIRE) || (keyCode == KEY_NUM5))
		{
			if (mode == 2)
				requestCapture();
		}
	}

	private void setMode(int mode)
	{
		removeCaptureCommand();
		if (mode == 2)
			this.addCommand(captureCommand);
	}

	private void removeCaptureCommand()
	{
		this.removeCommand(captureCommand);
	}

	public final void takeSnapshot() {
		Exception E = new Exception(Strings.text[198]);
		this.setTitle(Strings.text[169]);
		try {
			// Also reached after stopCapture has run, which leaves both fields null.
			if ((player == null) || (videoControl == null))
				throw E;
			byte[] snapshot = null;
			Util.collectGarbageIfLow();
			// Encodings are tried in this order. The first one listed by the device is used; when
			// getSnapshot gives nothing for it, the error below is shown.
			String[] encodings = {"jpeg", "jpg", "png", "gif", "", "bmp"};
			for (int i = 0; i < encodings.length; ++i) {
				String enc = null;
				if ((enc = MediaUploadScreen.findEncoding(MediaUploadScreen.videoSnapshotEncodings, encodings[i])) != null) {
					// null requests the default encoding
					if (encodings[i].equals(""))
						enc = null;
					try {
						snapshot = videoControl.getSnapshot(enc);
					} catch (Throwable th) {
						Util.logError(20, th, enc);
						E = new Exception("" + th);
					}
					if (snapshot == null)
						break;
					// fix known encodings
					String ext = encodings[i];
					// The extension mapping gives "jpeg" as "jpg" and the default encoding as
					// "png"; other names are kept as they are.
					if (encodings[i].equals("jpeg"))
						ext = "jpg";
					if (encodings[i].equals(""))
						ext = "png";
					if ((uploadScreen != null) && (snapshot != null)) {
						uploadScreen.onSnapshotReady(snapshot, ext);
					}
					Util.collectGarbageIfLow();
					return;
				}
			}
		} catch (Throwable th) {
			Util.logError(18, th, "png");
			E = new Exception("" + th);
		} finally {
			this.setTitle(Strings.text[176]);
			stopCapture();
		}

		// The error appears when no encoding matched, the snapshot gave nothing or something was
		// thrown.
		if (uploadScreen != null) {
			uploadScreen.showError(E.getMessage());
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			goBack();
			return;
		}
		if (c == captureCommand) {
			requestCapture();
			return;
		}
	}

	private void goBack() {
		stopCapture();
		if (uploadScreen != null)
			uploadScreen.returnToPrevious();
	}

	private void requestCapture() {
		// Posts code 52 with this screen to the worker thread, so the key and command handlers do
		// not capture directly.
		WorkerThread.obtain().post(52, this, null);
	}

} // end of VideoCaptureScreen class
