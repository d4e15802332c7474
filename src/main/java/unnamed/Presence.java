package unnamed;

import java.util.Hashtable;

import QuickIM.QuickIMMidlet;

import javax.microedition.lcdui.Image;

/**
 * A contact's presence code (NLN, AWY, FLN, ...) and the icon and name of its group.
 */
public final class Presence {

	public String code;

	private static Hashtable icons = new Hashtable();

	public Presence(String code) {
		this.code = code;
	}

	/** The group of a code: online, away, offline, or the code itself (BLK_ON, BLK_OFF). */
	private static String getGroup(String code) {
		if ("NLN".equals(code)) {
			return "online";
		}
		if ("AWY BRB IDL LUN PHN BSY".indexOf(code) >= 0) {
			return "away";
		}
		if ("BLK_ON".equals(code) || "BLK_OFF".equals(code)) {
			return code.toLowerCase();
		}
		return "offline";
	}

	/** One icon for each group, so two codes of one group give the same image. */
	public static Image getIcon(String code) {
		String group = getGroup(code);
		Image icon = (Image) icons.get(group);
		if (icon == null) {
			icon = QuickIMMidlet.loadImage(group);
			if (icon != null) {
				icons.put(group, icon);
			}
		}
		return icon;
	}

	public static String getName(String code) {
		String group = getGroup(code);
		if (group.equals("online")) {
			return Strings.text[68];
		}
		if (group.equals("away")) {
			return Strings.text[69];
		}
		return Strings.text[70];
	}
}
