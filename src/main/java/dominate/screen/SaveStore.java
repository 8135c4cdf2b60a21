/*
 * Keeps string records in one MIDP record store through a lazily created singleton. Creating the
 * instance opens the store. If the store holds no records, it deletes and reopens the store and
 * adds one empty record, so a fresh store gets record id 1. The store handle is static and shared:
 * after closeStore, openStore must run before readRecord or writeRecord. Strings are converted
 * with the platform default encoding.
 */
package dominate.screen;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {
	private final static byte[] EMPTY_RECORD = new byte[8];

	private static final String STORE_NAME = "dominate07";
	private static RecordStore store = null;
	private static SaveStore instance = null;

	public static SaveStore getInstance() throws RecordStoreException {
		if (instance == null)
			instance = new SaveStore();
		return instance;
	}

	private SaveStore() throws RecordStoreException {
		openStore();

		if (store.getNumRecords() == 0) {
			createEmptyStore();
		}
	}

	public static void openStore() throws RecordStoreException {
		if (store == null) {
			store = RecordStore.openRecordStore(STORE_NAME, true);
		}
	}

	public static void closeStore() throws RecordStoreException {
		if (store != null) {
			store.closeRecordStore();
			store = null;
		}
	}

	/**
	 * A store that does not exist yet is not an error here.
	 */
	private void recreateStore() throws RecordStoreException {
		closeStore();
		try {
			RecordStore.deleteRecordStore(STORE_NAME);
		} catch (RecordStoreNotFoundException ignored) {
		}
		openStore();
	}

	private void createEmptyStore() throws RecordStoreException {
		recreateStore();
		appendRecord("");
	}

	public String readRecord(int recordId) throws RecordStoreException {
		byte[] data = store.getRecord(recordId);

		// Empty and null records both read back as "".
		if (data == null || data.length == 0)
			return "";

		// Decode byte array to string
		return new String(data);
	}

	public void writeRecord(int recordId, String data) throws RecordStoreException {
		updateRecord(recordId, data);
	}

	private void appendRecord(String data) throws RecordStoreException {
		if (data == null || data.length() == 0) {
			store.addRecord(null, 0, 0);
		} else {
			byte[] bytes = data.getBytes();
			store.addRecord(bytes, 0, bytes.length);
		}
	}

	private void updateRecord(int recordId, String data) throws RecordStoreException {
		if (data == null || data.length() == 0) {
			// An empty or null string is written as a zero-length record.
			store.setRecord(recordId, EMPTY_RECORD, 0, 0);
		} else {
			byte[] bytes = data.getBytes();
			store.setRecord(recordId, bytes, 0, bytes.length);
		}
	}
}
