package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Test helper: presses a screen's commands by their labels, as the phone's soft keys do.
 */
public final class Keys {

	public static boolean has(Displayable d, String label) {
		return find(d, label) != null;
	}

	public static void press(Displayable d, String label) {
		Command c = find(d, label);
		if (c == null) {
			throw new AssertionError("no command " + label + " on " + d);
		}
		d.getCommandListener().commandAction(c, d);
	}

	/** Chooses a row of an implicit list. */
	public static void select(List list, int index) {
		list.setSelectedIndex(index, true);
		list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
	}

	private static Command find(Displayable d, String label) {
		Vector commands = d.getCommands();
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (label.equals(c.getLabel())) {
				return c;
			}
		}
		return null;
	}
}
