/*
 * Persists up to nine save slots in one record store, with record 1 as a ten-byte table that the
 * lazily created singleton loads once. Byte 0 counts the last record ID handed out. Bytes 1 to 9
 * map each slot to its record ID: 0 means never used, and a value above 10 means released, holding
 * the ID plus 10 so the record can be reused. saveSlot and releaseSlot update this in-memory table
 * and write it back to record 1 after each change.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SlotStore {

	private static SlotStore instance;
	private byte[] slots;

	private static String storeName = "sdk";
	private static byte emptyValue = (byte) 0;

	protected SlotStore() {

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() >= 1) {
				slots = rs.getRecord(1);
			} else {
				slots = new byte[10];
				// Byte 0 starts at 1 because record 1 is this table itself.
				slots[0] = (byte) 1;
				rs.addRecord(slots, 0, slots.length);
			}
		} catch (RecordStoreException re) {
			re.printStackTrace();

		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static SlotStore getInstance() {
		if (instance == null) {
			instance = new SlotStore();
		}
		return instance;
	}

	public void saveSlot(int number, byte[] saveData) {

		RecordStore rs = null;
		try {
			// Slot numbers outside 1 to 9 raise an exception that is only printed, so nothing is
			// saved.
			if (number <= 0 || number >= 10)
				throw new RecordStoreException();

			rs = RecordStore.openRecordStore(storeName, false);

			if (slots[number] == emptyValue) {
				rs.addRecord(saveData, 0, saveData.length);
				// The new record's ID is taken to be the counter plus one, so on a fresh store the
				// first save goes to record 2.
				slots[number] = ++slots[0];
				rs.setRecord(1, slots, 0, slots.length);
			} else if (slots[number] > 10) {
				// A released slot holding 14 rewrites record 4 and becomes live again as 4.
				rs.setRecord(slots[number] - 10, saveData, 0, saveData.length);
				slots[number] -= 10;
				rs.setRecord(1, slots, 0, slots.length);
			} else {
				rs.setRecord(slots[number], saveData, 0, saveData.length);
			}

		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public byte[] loadSlot(int number) {
		
		RecordStore rs = null;
		byte[] toReturn = null;
		try {
			if (number <= 0 || number >= 10)
				throw new RecordStoreException();

			// Empty or released slots return null without opening the store.
			if (slots[number] == emptyValue || slots[number] > 10) {
				return null;
			}

			rs = RecordStore.openRecordStore(storeName, false);
			toReturn = rs.getRecord(slots[number]);
			
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		return toReturn;
	}

	public void releaseSlot(int number) {
		
		RecordStore rs = null;
		try {
			if (number <= 0 || number >= 10)
				throw new RecordStoreException();

			rs = RecordStore.openRecordStore(storeName, false);
			if (slots[number] == emptyValue || slots[number] > 10) {
				return;
			} else {
				// A slot at record 4 becomes 14, and the data record itself stays in place for
				// later reuse.
				slots[number] = (byte) (10 + (slots[number]));

				rs.setRecord(1, slots, 0, slots.length);
			}

		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isSlotFree(int number) {
		if (number > 0 && number < 10 && (slots[number] == emptyValue || slots[number] > 10))
			return true;

		return false;
	}

}
