package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * A list screen of contacts; the main one is also the registry of every Buddy.
 */
public final class ContactList extends List {

	public Vector buddies = new Vector();
	public boolean active = true;
	public String baseTitle;

	public ContactList(String title) {
		super(title, List.IMPLICIT);
		baseTitle = title;
	}

	public final Buddy getItem(String id) {
		for (int i = 0; i < buddies.size(); i++) {
			Buddy buddy = (Buddy) buddies.elementAt(i);
			if (buddy.name.equals(id)) {
				return buddy;
			}
		}
		return null;
	}

	/** Puts the buddy in a row; a label is shown as the notice. */
	public final void add(Buddy buddy, String label) {
		if (!buddies.contains(buddy)) {
			buddies.addElement(buddy);
		}
		showNotice(buddy, label);
	}

	public final void remove(Buddy buddy, String label) {
		buddies.removeElement(buddy);
		showNotice(buddy, label);
	}

	private void showNotice(Buddy buddy, String label) {
		if (label != null) {
			setTicker(new Ticker(label + ": " + buddy));
		}
		update();
	}

	/** Sets the rows from the buddies in place, so the list never stands empty in between. */
	public final synchronized void update() {
		if (!active) {
			deleteAll();
			return;
		}
		for (int i = 0; i < buddies.size(); i++) {
			Buddy buddy = (Buddy) buddies.elementAt(i);
			if (i < size()) {
				set(i, buddy.toString(), buddy.getIcon());
			} else {
				append(buddy.toString(), buddy.getIcon());
			}
		}
		while (size() > buddies.size()) {
			delete(size() - 1);
		}
	}

	public final void reset() {
		buddies.removeAllElements();
		setTicker(null);
		deleteAll();
	}

	/** Shows progress (0..100) in the title; 100 shows the title alone. */
	public final void setValue(int value) {
		setTitle(value < 100 ? baseTitle + " " + value + "%" : baseTitle);
	}

	public final void setActive(boolean active) {
		this.active = active;
		update();
	}

	/** The buddy of the selected row, null when there is none or the list is inactive. */
	public final Buddy getSelected() {
		int index = getSelectedIndex();
		if (!active || index < 0 || index >= buddies.size()) {
			return null;
		}
		return (Buddy) buddies.elementAt(index);
	}
}
