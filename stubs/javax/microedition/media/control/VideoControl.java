// Stand-in for the phone's camera (a device, not rebuilt): the JSR-135 VideoControl interface,
// which MicroEmulator 2.0.4 lacks. Implemented by the capture://video player of Manager.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_GUI_PRIMITIVE = 0;
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);
	void setDisplayLocation(int x, int y);
	void setVisible(boolean visible);
	void setDisplaySize(int width, int height) throws MediaException;
	int getDisplayWidth();
	int getDisplayHeight();
	byte[] getSnapshot(String imageType) throws MediaException;
}
