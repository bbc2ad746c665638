/*
 * Saves and loads one byte array per numeric id in a record store named from that id. saveRecord
 * deletes any store with that id first, so each save leaves a single record. loadRecord reads
 * record 1 and closes its store. closeStore closes the store that saveRecord leaves open.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

    private int recordId;
    public RecordStore store;

    private final void openStore(int id) {
        this.recordId = id;
        try {
            // Deletion fails when no store exists yet, and that failure is ignored.
            RecordStore.deleteRecordStore("HOPE_" + this.recordId);
        } catch (Exception exception) {
        }
        try {
            this.store = RecordStore.openRecordStore("HOPE_" + this.recordId, true);
        } catch (RecordStoreException exception) {
            return;
        }
    }

    public final int saveRecord(byte[] data, int id) {
        this.openStore(id);
        // Stays 0 when the add fails, which no record id can be.
        int result = 0;
        try {
            result = this.store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
        return result;
    }

    public final byte[] loadRecord(int id) {
        byte[] data = null;
        try {
            this.store = RecordStore.openRecordStore("HOPE_" + id, false);
            data = this.store.getRecord(1);
            this.store.closeRecordStore();
            this.store = null;
            System.gc();
        } catch (Exception e) {
        }
        return data;
    }

    public final void closeStore() {
        try {
            this.store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
        }
    }
}
