/*
 * Stores string settings in a record store. Each record holds the key followed by the value, both
 * written with writeUTF. Lookups scan every record and compare the first string. open must run
 * first, because the static read and readInt use the store opened last.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// key/value strings in a record store, one record per key
public final class SettingsStore {
	// the store opened last; read and readInt look in it
	private static RecordStore current;
	private RecordStore store;

	public final void open(String name) throws Exception {
		store = RecordStore.openRecordStore(name, true);
		current = store;
	}

	public static String read(String key) throws Exception {
		int id = findRecord(current, key);
		if (id < 0) {
			return null;
		}
		// The key is read and discarded, leaving the stream at the value.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(current.getRecord(id)));
		in.readUTF();
		return in.readUTF();
	}

	public static int readInt(String key, int def) throws Exception {
		String value = read(key);
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
		return value == null ? def : Integer.parseInt(value);
	}

	public final void write(String key, String value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(key);
		out.writeUTF(value);
		byte[] data = bytes.toByteArray();
		// An existing record for the key is overwritten, so each key keeps a single record.
		int id = findRecord(store, key);
		if (id < 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(id, data, 0, data.length);
		}
	}

	public final void close() throws Exception {
		store.closeRecordStore();
	}

	// the record id of the key, or -1
	private static int findRecord(RecordStore rs, String key) throws Exception {
		RecordEnumeration records = rs.enumerateRecords(null, null, false);
		try {
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				if (new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF().equals(key)) {
					return id;
				}
			}
		} finally {
			// The enumeration is released even when the loop returns early with a match.
			records.destroy();
		}
		return -1;
	}
}
