/*
 * Keeps a purchased flag in a one-byte record store and reports success to a dialog on a
 * background thread. isBought caches only a true result, so until a purchase is saved each call
 * reads the store again. writeRecord and readRecord share the static store handle and both treat
 * record 1 as the value.
 */
import javax.microedition.rms.RecordStore;

public class PurchaseStore  implements Runnable {
	DialogScreen host;

	public PurchaseStore(DialogScreen host) {
		this.host = host;

	}

	protected static boolean bought = false;

	public static boolean isBought() {		
		if(bought) return bought;
		loadBoughtState();
		return bought;
		
	}

	void startThread() {
		new Thread(this).start();
	}

	private static RecordStore store;
	

	public void run() {
		// Runs on the thread started by startThread and passes the host's own extraText back with
		// state 3.
		host.setState("成功", host.extraText, 3);

	}

	protected static void loadBoughtState() {
		bought = false;
		byte[] buf = readRecord("isbuy");
		if (buf != null) {
			if (buf[0] == 1) {
				bought = true;
			}
		}
		System.out.println("isbuy=="+bought);
	}

	protected static void saveBoughtState() {

		writeRecord("isbuy", new byte[] { 1 });
	}

	public static void writeRecord(String recordStoreName, byte[] record) {
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);

			// If the next ID is still 1, the store is empty and the record is added; otherwise
			// record 1 is overwritten.
			if (store.getNextRecordID() == 1) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception rse) {
			rse.printStackTrace();
		}
	}

	public static byte[] readRecord(String recordStoreName) {
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			if (store.getNextRecordID() == 1) {
				store.closeRecordStore();
				store = null;
				return null;
			}
			byte[] buf = null;

			buf = store.getRecord(1);
			store.closeRecordStore();
			store = null;
			return buf;
		} catch (Exception rse) {
			rse.printStackTrace();
		}
		return null;
	}

}
