package unnamed;

import QuickIM.QuickIMMidlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of stored records: one row for each record of the metadata store ("idx_*"), whose data
 * is kept under the same key in the data store ("c_*").
 */
public abstract class RecordList extends List implements CommandListener {

	public QuickIMMidlet midlet;
	public boolean busy = false;
	public RecordStorage metaStore;
	public RecordStorage dataStore;
	public String metaStoreName;
	public String dataStoreName;

	/** The screen to go back to. */
	public Displayable returnScreen;

	/** The keys of the rows. */
	public Vector keys = new Vector();
	public int selected = -1;
	public Command selectCommand;
	public Command backCommand;

	public RecordList(QuickIMMidlet midlet, String title, String metaStoreName, String dataStoreName) {
		super(title, List.IMPLICIT);
		this.midlet = midlet;
		this.metaStoreName = metaStoreName;
		this.dataStoreName = dataStoreName;
		selectCommand = new Command(Strings.text[24], Command.OK, 1);
		backCommand = new Command(Strings.text[35], Command.BACK, 2);
		addCommand(selectCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public abstract void onFileSelected(String key);

	/** Shows the list; back returns to the given screen. */
	public void showData(Displayable back) {
		returnScreen = back;
		reloadEntries();
		Display.getDisplay(midlet).setCurrent(this);
	}

	/** One row for each metadata record. */
	public final void reloadEntries() {
		selected = getSelectedIndex();
		deleteAll();
		keys.removeAllElements();
		RecordStorage store = new RecordStorage(metaStoreName);
		try {
			store.open();
			for (int i = 0; i < store.keys.size(); i++) {
				String key = (String) store.keys.elementAt(i);
				addEntry(store.read(key));
				keys.addElement(key);
			}
		} catch (Exception e) {
			Util.logError(21, e, metaStoreName);
		} finally {
			store.close();
		}
	}

	public abstract void addEntry(byte[] metadata) throws Exception;

	/** Selects the row that was selected before the last reload. */
	public final void restoreSelection() {
		if (selected >= 0 && selected < size()) {
			setSelectedIndex(selected, true);
		}
	}

	public final String getSelectedKey() {
		int index = getSelectedIndex();
		return index < 0 || index >= keys.size() ? null : (String) keys.elementAt(index);
	}

	public final void openStores() throws Exception {
		closeStores();
		metaStore = new RecordStorage(metaStoreName);
		metaStore.open();
		dataStore = new RecordStorage(dataStoreName);
		dataStore.open();
	}

	public final void closeStores() {
		if (metaStore != null) {
			metaStore.close();
			metaStore = null;
		}
		if (dataStore != null) {
			dataStore.close();
			dataStore = null;
		}
	}

	public final void showBusy() {
		QuickIMMidlet.alerts.showAlert(Strings.text[9], Strings.text[45], AlertType.INFO, midlet, this);
	}

	public final void dismiss() {
		Display.getDisplay(midlet).setCurrent(returnScreen);
	}

	public void commandAction(Command command, Displayable d) {
		if (d != this) {
			return;
		}
		if (command == selectCommand || command == List.SELECT_COMMAND) {
			onFileSelected(getSelectedKey());
		} else if (command == backCommand) {
			dismiss();
		}
	}
}
