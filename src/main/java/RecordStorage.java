import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * RMS (Record Management System) save data wrapper.
 *
 * Provides multi-slot save persistence using MIDP RecordStore APIs.
 * Each save slot is a separate RecordStore named "paperboy_{slot}".
 *
 * Callers are responsible for serialization - this class only does
 * raw bytes <-> RecordStore I/O.
 */
public final class RecordStorage {

    /**
     * Builds the RecordStore name for a given save slot.
     * Format: "paperboy_{slot}"
     *
     * @param slot Save slot index
     * @return RecordStore name string
     */
    private static String slotName(int slot) {

        // Example: slot 2 gives "paperboy_2".
        return new StringBuffer().append(String.valueOf("paperboy")).append("_").append(String.valueOf(slot)).toString();
    }

    /**
     * Deletes a save slot from RMS. No-op if the slot doesn't exist.
     *
     * @param slot Save slot index to delete
     */
    public static void deleteSlot(int slot) {

        try {
            // RMS refuses to delete a store that is still open. Every failure is silently ignored.
            RecordStore.deleteRecordStore(slotName(slot));
        } catch (Exception e) {
            // Ignore - slot may not exist
        }
    }

    /**
     * Checks whether a save slot exists and has data.
     * Opens the store, checks record count, then closes it.
     *
     * @param slot Save slot index to check
     * @return true if the slot exists and has at least one record
     */
    public static boolean hasSlot(int slot) {

        RecordStore store = null;
        int numRecords = 0;

        try {
            // false means a missing store throws instead of being created, so the count stays 0.
            store = RecordStore.openRecordStore(slotName(slot), false);
            numRecords = store.getNumRecords();
        } catch (Exception e) {
            // Slot doesn't exist - that's fine
        }

        closeStore(store);
        // A store that exists but has no records counts as absent.
        return numRecords != 0;
    }

    /**
     * Reads the raw save data from a slot.
     * Record ID 1 contains the full serialized save payload.
     *
     * @param slot Save slot index to read
     * @return Raw byte array of the save data, or null if read failed
     */
    public static byte[] readSlot(int slot) {

        RecordStore store = null;
        byte[] data = null;

        try {
            // Only record 1 is read, because writeSlot keeps the payload there. Any failure
            // returns null.
            store = RecordStore.openRecordStore(slotName(slot), false);
            // Record ID 1 is always the save data payload
            data = store.getRecord(1);
        } catch (Exception e) {
            // Slot missing or corrupted
        }

        // The store is closed whether or not the read succeeded.
        closeStore(store);
        return data;
    }

    /**
     * Writes raw save data to a slot.
     * Creates the store if it can't be opened, and adds the record
     * if record ID 1 doesn't exist yet (InvalidRecordIDException).
     * Always stores the payload at record ID 1.
     *
     * @param slot Save slot index to write
     * @param data Raw byte array of save data to store
     * @return true if the write succeeded, false otherwise
     */
    public static boolean writeSlot(int slot, byte[] data) {

        boolean success = false;
        RecordStore store = null;
        String name = slotName(slot);

        try {
            try {
                // Try to open existing store first
                store = RecordStore.openRecordStore(name, false);
            } catch (Exception e) {
                // Store doesn't exist - close null store first, then create
                closeStore(null);
                // closeStore(null) does nothing. true creates the store when it is missing.
                store = RecordStore.openRecordStore(name, true);
            }

            // setRecord throws InvalidRecordIDException when record 1 does not exist. On a new
            // store, RMS gives the first added record ID 1.
            try {
                // Try to overwrite existing record ID 1
                store.setRecord(1, data, 0, data.length);
                // success is set only after a write call returns. A null data throws
                // NullPointerException, and the outer catch leaves the result false.
                success = true;
            } catch (InvalidRecordIDException e) {
                // Record doesn't exist yet - add it as the first record
                store.addRecord(data, 0, data.length);
                success = true;
            }
        } catch (Exception e) {
            // Write failed completely
        }

        closeStore(store);
        return success;
    }

    /**
     * Null-safe RecordStore closer.
     * Called after each read/write operation.
     *
     * @param store RecordStore to close, or null
     */
    private static void closeStore(RecordStore store) {

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // Ignore close failures
            }
        }
    }
}
