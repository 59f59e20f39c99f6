/*
 * Persists byte records in per-slot MIDP record stores whose names join a fixed prefix with the
 * slot number. The reading and writing methods open the store by name, make their calls and close
 * it again through closeStore, so no handle is kept between calls. A missing store is treated as
 * empty rather than as an error, and other failures go to logError, whose body is empty, while
 * callers get false or null.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStoreHelper {
    private static int[] slotKeys = new int[5];

    private static String recordStoreName(int slot) {
        // Slot 2 gives the name "paperboy_2".
        return "" + "paperboy" + "_" + String.valueOf(slot);
    }

    public static void deleteStore(int slot) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(slot));
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "deleteRecordStore", slot, -1);
            }
        }
    }

    public static boolean hasSavedData(int slot) {
        RecordStore rs = null;
        int count = 0;
        try {
            // Opening without creation makes a missing store throw RecordStoreNotFoundException,
            // leaving count at 0; closeStore accepts the null handle.
            rs = RecordStore.openRecordStore(recordStoreName(slot), false);
            count = rs.getNumRecords();
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "hasSavedData", slot, -1);
            }
        }
        closeStore(rs);
        return count != 0;
    }

    public static byte[] loadData(int slot, int keyId) {
        RecordStore rs = null;
        byte[] b = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName(slot), false);
            // Returns null when the store or record is missing or the read fails.
            b = rs.getRecord(keyId);
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "getData", slot, keyId);
            }
        }
        closeStore(rs);
        return b;
    }

    // Creates the store if needed; adds the record when the id does not exist yet.
    public static boolean saveData(int slot, int keyId, byte[] data) {
        boolean fg = false;
        RecordStore rs = null;
        String rsname = recordStoreName(slot);
        try {
            try {
                rs = RecordStore.openRecordStore(rsname, false);
            } catch (Exception e) {
                // rs is still null after the failed open, so this close does nothing and the next
                // open creates the store.
                closeStore(rs);
                rs = RecordStore.openRecordStore(rsname, true);
            }
            try {
                // setRecord overwrites an existing id; when the id is absent addRecord stores the
                // data under the next id the store assigns, which in a new store is 1, so saving
                // keyId 1 there lands as record 1.
                rs.setRecord(keyId, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
            }
            fg = true;
        } catch (Exception e) {
            logError(e, "putData", slot, keyId);
        }
        closeStore(rs);
        return fg;
    }

    public static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                logError(e, "closeRMS", 0, 0);
            }
        }
    }

    private static void logError(Exception e, String s, int i, int i1) {
    }
}
