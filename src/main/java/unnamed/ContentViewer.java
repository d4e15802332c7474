package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A screen that shows or plays the data of an attachment.
 */
public abstract class ContentViewer extends Canvas implements CommandListener {

	/** Shows the data; back is the screen to return to. */
	public abstract void show(Displayable back, byte[] data) throws Exception;
}
