/*
 * Keeps small string settings in one RMS record store, with each record holding a one-byte type
 * key followed by the text's bytes. readRecord and writeRecord each open the store, use a
 * RecordFilter to find a record whose first byte matches the key, and close the store before
 * returning, so no call order or prior setup is needed.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The persistent store class.
 */
public final class SettingStore {

    /**
     * Assigned by openStore and closed by closeStore within each public call.
     */
    RecordStore store;

    private void openStore() {
        try {
            store = RecordStore.openRecordStore("seting", true);
        } catch (RecordStoreException exception) {}
    }

    private void closeStore() {
        try {
            if(store != null) store.closeRecordStore();
        } catch (RecordStoreException exception) {}
    }

    public final String readRecord(final byte recordType) {
        openStore();
        // Returned when no record carries this key or any step throws; Graph clamps it to 0.
        String value = "-1";
        try {
            final RecordEnumeration enm = store.enumerateRecords(
                new RecordFilter() {
                public final boolean matches(final byte[] record) {
                    if(record[0] == recordType) return true;
                    return false;
                }}, null, false);
            if(enm.numRecords()>0) {
                byte[] record = enm.nextRecord();
                // Drops the key byte, so record {3, '1'} yields "1"; the bytes are decoded with
                // the platform default charset, as getBytes encodes them in writeRecord.
                value = new String(record, 1, record.length-1);
            }
            enm.destroy();
        } catch (Exception exception) {}
        closeStore();
        return value;
    }

    public final void writeRecord(final byte recordType, String text) {
        openStore();
        try {
            final RecordEnumeration enm = store.enumerateRecords(
                new RecordFilter() {
                public final boolean matches(final byte[] record) {
                    if(record[0] == recordType) 
                        return true;
                    return false;
                }}, null, false);
            byte[] bytes = text.getBytes();
            // The layout is one key byte followed by the text; an empty string gives a one-byte
            // record that reads back as "".
            byte[] record = new byte[bytes.length + 1];
            record[0] = recordType;
            System.arraycopy(bytes, 0, record, 1, bytes.length);
            // An existing record with this key is overwritten in place, so repeated writes for one
            // key add no records; only a missing key appends a new one.
            if(enm.numRecords() > 0) store.setRecord(enm.nextRecordId(), record, 0, record.length);
            else store.addRecord(record, 0, record.length);
            enm.destroy();
        } catch (Exception exception) {}
        closeStore();
    }
}
