/*
 * Holds one contact's name, status message, presence code and a set of Integer flag codes. Setters
 * report whether anything visible changed, and getIcon picks a presence icon, with blocked
 * variants. The codes "FLN" and "HDN" count as offline, and "NLN" counts as available.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Buddy {

	public String name;

	public String statusMessage = "";

	public Presence presence;

	/**
	 * Used as a set: each key maps to itself, and the membership checks test keys 0, 1 and 3.
	 */
	public Hashtable flags;

	public Buddy(String name) {
		super();
		this.flags = new Hashtable();

		// A new buddy starts with the code registered for "FL" in its flag set and with presence
		// "FLN".
		Integer list = StyleRegistry.getCode("FL");
		this.name = name;

		this.presence = new Presence("FLN");
		this.flags.put(list, list);
	}

	/**
	 * Returns false only when the current message is non-empty and equal to value; otherwise it
	 * stores value and returns true, even for an equal empty message.
	 */
	public final boolean setStatusMessage(String value) {
		if (statusMessage != null) {
			if (statusMessage.length() > 0) {
				if (statusMessage.equals(value) == true) {
					return false;
				}
			}
		}
		statusMessage = value;
		return true;
	}

	public final boolean setPresence(String value) {

		if (presence.code.equals(value) == true) {
			return false;
		}

		// A new code returns true only when its icon differs by reference from the old one's, so
		// changes within one icon group return false.
		boolean diffCats = Presence.getIcon(presence.code) !=
			Presence.getIcon(value);

		presence = new Presence(value);
		return diffCats;
	}

	public final String getPresenceText() {
		return Presence.getName(presence.code);
	}

	/**
	 * Blocked buddies get "BLK_ON" when their presence is "NLN" and "BLK_OFF" for any other code.
	 */
	public final Image getIcon() {
		if (isBlocked() == true) {
			if (presence.code.equals("NLN") == true) {
				return Presence.getIcon("BLK_ON");
			}
			return Presence.getIcon("BLK_OFF");
		}
		return Presence.getIcon(presence.code);
	}

	public final boolean isBlocked() {
		return flags.get(new Integer(0)) != null;
	}
	
	public final boolean isAllowed() {
		return flags.get(new Integer(1)) != null;
	}

	public final boolean isOnReverseList() {
		return flags.get(new Integer(3)) != null;
	}

	public final String describe() {
		StringBuffer sb = new StringBuffer();

		String dis = Strings.text[111];
		sb.append(dis + ": " + name + "\n");

		dis = Strings.text[55];
		sb.append(dis + ": " + statusMessage + "\n");

		dis = Strings.text[72];
		sb.append(dis + ": " + getPresenceText());

		return sb.toString();
	}

	public final boolean isOffline() {
		if (!presence.code.equals("FLN")
				&& !presence.code.equals("HDN")) {
			return false;
		}
		return true;
	}

	public final boolean isAvailable() {
		return "NLN".equals(presence.code);
	}

	/**
	 * A non-empty status message is shown in place of the name.
	 */
	public final String toString() {
		String s = name;
		if (statusMessage != null && statusMessage.length() > 0) {
			s = statusMessage;
		}
		return s;
	}
}
