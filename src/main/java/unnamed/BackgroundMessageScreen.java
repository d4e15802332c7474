/*
 * Chat screen for background messages whose static checks all report the feature as off;
 * markActivity still stamps lastActivityTime on the midlet.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class BackgroundMessageScreen extends ChatBase implements CommandListener {

	public static Command backgroundCommand;
	
	public static boolean enabled = false;
	
	/**
	 * Must run before addCommandTo, which adds backgroundCommand as it stands, null included.
	 */
	public static void createCommand() {
		backgroundCommand = new Command(Strings.text[34], Command.EXIT, 20);
	}

	public BackgroundMessageScreen() {
		super(null, null, new Buddy("Background Message"), new ChatModel());
	}

	public static void addCommandTo(Displayable d){
		if (d != null) {
			d.addCommand(backgroundCommand);
		}
	}

	public static boolean isSupported(){
		return false;
	}				
	
	public static boolean isPaused() {
		return false;
	}
	
	public static boolean markActivity(){
		QuickIMMidlet.lastActivityTime = System.currentTimeMillis();
		return false;				
	}
}
