package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * An RMS record store whose records are found by a text key. Each record holds the key, a
 * newline, and the data.
 */
public final class RecordStorage {

	public String name;
	public RecordStore store;

	/** The keys, and the record ids at the same positions. */
	public Vector keys = new Vector();
	public Vector ids = new Vector();

	public RecordStorage(String name) {
		this.name = name;
	}

	public final void open() throws Exception {
		store = RecordStore.openRecordStore(name, true);
		keys.removeAllElements();
		ids.removeAllElements();
		for (int id = 1; id < store.getNextRecordID(); id++) {
			try {
				byte[] record = store.getRecord(id);
				keys.addElement(new String(record, 0, keyLength(record), "UTF-8"));
				ids.addElement(new Integer(id));
			} catch (RecordStoreException e) {
				// a deleted record
			}
		}
	}

	/** Closes the store once; later calls do nothing. */
	public final void close() {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
	}

	private static int keyLength(byte[] record) {
		int length = 0;
		while (length < record.length && record[length] != '\n') {
			length++;
		}
		return length;
	}

	public final boolean contains(String key) {
		return keys.contains(key);
	}

	/** The data under the key, null when there is none. */
	public final byte[] read(String key) throws Exception {
		int index = keys.indexOf(key);
		if (index < 0) {
			return null;
		}
		byte[] record = store.getRecord(((Integer) ids.elementAt(index)).intValue());
		int start = keyLength(record) + 1;
		byte[] data = new byte[record.length - start];
		System.arraycopy(record, start, data, 0, data.length);
		return data;
	}

	/** Stores the data under the key, replacing what was there. */
	public final void write(String key, byte[] data) throws Exception {
		byte[] keyBytes = (key + "\n").getBytes("UTF-8");
		byte[] record = new byte[keyBytes.length + data.length];
		System.arraycopy(keyBytes, 0, record, 0, keyBytes.length);
		System.arraycopy(data, 0, record, keyBytes.length, data.length);
		int index = keys.indexOf(key);
		if (index >= 0) {
			store.setRecord(((Integer) ids.elementAt(index)).intValue(), record, 0, record.length);
		} else {
			ids.addElement(new Integer(store.addRecord(record, 0, record.length)));
			keys.addElement(key);
		}
	}
}
