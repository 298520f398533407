/*
 * Persists three on/off flags and three numbers in an RMS record store named "Settings". Each read
 * or write opens the store, works on one fixed record ID and closes it again, so `store` is null
 * between operations. `initDefaults` must run first on a new store, because record IDs 1 to 6 come
 * from the order in which it adds records. The package-visible wrappers swallow storage errors and
 * return false or 0.
 */
package dranodor;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RMS-backed settings store.
 * Records 1, 2 and 4 hold flags ('T' or 'F'); records 3, 5 and 6 hold numbers as decimal text.
 */
class Settings {
    /**
     * Single bytes used only to create one-byte placeholder number records. These are overwritten
     * with decimal text straight after.
     */
    private static final byte[] indexBytes = new byte[]{0,1,2,3,4,5,6,7,8,9,10,11,12};
    /**
     * A slice starting at offset 0 stores true, and one starting at offset 1 stores false.
     */
    private static final byte[] flagBytes  = new byte[]{'T','F'};

    public Settings() {}

    private static RecordStore store = null;

    /**
     * Adds the six records only when the store has none. RMS gives a new store ascending IDs from
     * 1, which makes these records 1 to 6.
     */
    public static void initDefaults() throws RecordStoreException {
        // Fill an empty record store with default values
        if (store == null) {
            store = RecordStore.openRecordStore("Settings", true);
        }
        if (store.getNumRecords() == 0) {
            store.addRecord(flagBytes, 0, 1); // record 1: flag on
            store.addRecord(flagBytes, 0, 1); // record 2: flag on
            store.addRecord(indexBytes, 1, 1); // record 3: placeholder
            store.addRecord(flagBytes, 0, 1); // record 4: flag on
            store.addRecord(indexBytes, 9, 1); // record 5: placeholder
            store.addRecord(indexBytes, 0, 1); // record 6: placeholder
            // `setFlag` closes the store. Each `writeRecord` reopens it, and the final
            // `closeStore` does nothing when `store` is already null.
            setFlag(4, true);
            // Store the initial numbers as text
            writeRecord(3, toBytes(0));
            writeRecord(5, toBytes(9));
            writeRecord(6, toBytes(0));
        }
        closeStore();
    }

    private static void openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("Settings", true);
        }
    }

    private static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    /**
     * Returns false on any error, including an invalid id.
     */
    static boolean getFlag(int id) {
        try {
            return readFlag(id);
        } catch (Exception e) {
            return false;
        }
    }

    static void setFlag(int id, boolean v) {
        try {
            writeFlag(id, v);
        } catch (Exception e) {
            // ignore persistence errors
        }
    }

    /**
     * Reads records 3, 5 and 6 in order. If one read or parse fails, that entry and every later
     * one stay 0.
     */
    static int[] loadNumbers() {
        int[] nums = new int[3];
        try {
            nums[0] = parseInt(readRecord(3));
            nums[1] = parseInt(readRecord(5));
            nums[2] = parseInt(readRecord(6));
        } catch (Exception e) {
            // entries not read stay 0
        }
        return nums;
    }

    // --- Internal helpers ---

    private static void writeFlag(int index, boolean value) throws RecordStoreException {
        openStore();
        // Only records 1, 2 and 4 hold flags.
        if (index != 1 && index != 2 && index != 4)
            throw new IllegalArgumentException("Settings.set - invalid id: " + index);
        if (value) store.setRecord(index, flagBytes, 0, 1);
        else store.setRecord(index, flagBytes, 1, 1);
        closeStore();
    }

    private static void writeRecord(int index, byte[] b) throws RecordStoreException {
        openStore();
        if (index != 3 && index != 5 && index != 6)
            throw new IllegalArgumentException("Settings.set - invalid id: " + index);
        store.setRecord(index, b, 0, b.length);
        closeStore();
    }

    /**
     * True only for a one-byte record equal to 'T'. Any other length or byte reads as false.
     */
    public static boolean readFlag(int index) throws RecordStoreException {
        openStore();
        boolean ret = false;
        if (index != 1 && index != 2 && index != 4) {
            closeStore();
            throw new IllegalArgumentException("Settings.get - invalid id: " + index);
        }
        byte[] b_aux = store.getRecord(index);
        if (b_aux != null && b_aux.length == 1) {
            ret = (b_aux[0] == flagBytes[0]);
        }
        closeStore();
        return ret;
    }

    public static byte[] readRecord(int index) throws RecordStoreException {
        // Returned when the record is empty, since RMS gives null for a zero-length record.
        byte[] ret = new byte[]{'1','2','3'};
        openStore();
        if (index != 3 && index != 5 && index != 6) {
            closeStore();
            throw new IllegalArgumentException("Settings.get - invalid id: " + index);
        }
        byte[] b_aux = store.getRecord(index);
        if (b_aux != null && b_aux.length >= 1) ret = b_aux;
        closeStore();
        return ret;
    }

    // Conversion helpers
    private static byte[] toBytes(int v) {
        return Integer.toString(v).getBytes();
    }

    /**
     * A non-numeric record throws `NumberFormatException`, which the catch in `loadNumbers`
     * absorbs.
     */
    private static int parseInt(byte[] b) {
        return Integer.parseInt(new String(b));
    }
}
