/*
 * Saves and loads one byte record per named MIDP record store. saveRecord deletes any existing
 * store, recreates it and adds the bytes, returning whether that succeeded. loadRecord reads
 * record 1 and returns null if opening or reading fails.
 */
import javax.microedition.rms.RecordStore;

public class RecordStorage {
	public static boolean saveRecord(String name, byte[] data, int offset, int length) {
		boolean saved = false;
		RecordStore store = null;

		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}

		try {
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, offset, length);
			store.closeRecordStore();
			saved = true;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}

		return saved;
	}

	public static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}

		return data;
	}
}
