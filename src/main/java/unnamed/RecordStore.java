/*
 * A named store of byte-array records, kept in a HashMap keyed by record id and saved as one file
 * per store under the "rms_" prefix. Each save rewrites the whole file and raises a version
 * number. Most reads first call reloadIfChanged, which rereads the file when its stored version is
 * higher than the one in memory. Stores come from openStore and are unusable after close, because
 * each public instance method first checks the open flag.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RecordStore {
    public static final int AUTHMODE_ANY = 1;
    public static final int AUTHMODE_PRIVATE = 0;
    public static final String LOG_TAG = "RMS";
    private static final String PREFIX = "rms_";
    private int dataSize;
    private HashSet listeners;
    private int lastRecordId;
    private long lastModified;
    private String name;
    private boolean open;
    private HashMap records;
    private int version;

    private RecordStore(final String name) {
        this.listeners = new HashSet();
        this.records = new HashMap();
        this.name = name;
    }

    /**
     * An existing file is read into the new store; otherwise an empty file is written at once. Any
     * failure on either path is logged and rethrown as RecordStoreException.
     */
    public static RecordStore openStore(final String name, final boolean createIfNecessary) throws RecordStoreException {
        final RecordStore recordStore = new RecordStore(name);
        if (DataManager.exists(PREFIX + name)) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(DataManager.openInput(PREFIX + name));
                try {
                    recordStore.readRecords(dataInputStream);
                }
                finally {
                    dataInputStream.close();
                }
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
                throw new RecordStoreException();
            }
        }
        else {
            try {
                recordStore.save();
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
                throw new RecordStoreException();
            }
        }
        recordStore.open = true;
        return recordStore;
    }

    /**
     * File layout, read in order: int version, long timestamp, int last id, int record count, then
     * for each record an int id, an int length and that many bytes. Example: a single 3-byte
     * record with id 1 takes 20 header bytes plus 4 + 4 + 3, 31 bytes in all.
     */
    private synchronized void readRecords(final DataInputStream dataInputStream) throws IOException {
        this.version = dataInputStream.readInt();
        this.lastModified = dataInputStream.readLong();
        this.lastRecordId = dataInputStream.readInt();
        for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
            final int recordId = dataInputStream.readInt();
            final byte[] data = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(data);
            // Records are merged into the current map, so an id found in the file replaces the
            // in-memory entry with that id.
            this.records.put(recordId, data);
        }
        this.recomputeSize();
    }

    private synchronized void writeRecords(final DataOutputStream dataOutputStream) throws IOException {
        // The version is raised before writing, so a store object holding an older number sees a
        // higher one and reloads. Example: version 3 in memory writes 4.
        ++this.version;
        dataOutputStream.writeInt(this.version);
        dataOutputStream.writeLong(System.currentTimeMillis());
        dataOutputStream.writeInt(this.lastRecordId);
        dataOutputStream.writeInt(this.records.size());
        for (final Map.Entry entry : (Set<Map.Entry>) this.records.entrySet()) {
            dataOutputStream.writeInt((Integer) entry.getKey());
            final byte[] data = (byte[]) entry.getValue();
            dataOutputStream.writeInt(data.length);
            dataOutputStream.write(data);
        }
    }

    /**
     * dataSize is the sum of record lengths, without ids or headers: records of 3 and 5 bytes give
     * 8.
     */
    private void recomputeSize() {
        this.dataSize = 0;
        for (final byte[] data : (Collection<byte[]>) this.records.values()) {
            this.dataSize += data.length;
        }
    }

    /**
     * Only the leading version int is read at first; the whole file is reread only when that
     * number is higher than the in-memory version. Errors are logged and swallowed, so callers
     * continue with the records already in memory.
     */
    private synchronized void reloadIfChanged() {
        if (DataManager.exists(PREFIX + this.name)) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(DataManager.openInput(PREFIX + this.name));
                final int storedVersion = dataInputStream.readInt();
                dataInputStream.close();
                if (storedVersion > this.version) {
                    final DataInputStream reloadStream = new DataInputStream(DataManager.openInput(PREFIX + this.name));
                    try {
                        this.readRecords(reloadStream);
                    }
                    finally {
                        reloadStream.close();
                    }
                }
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
            }
        }
    }

    /**
     * Throws IOException on failure; openStore, addRecord and setRecord turn it into
     * RecordStoreException.
     */
    private synchronized void save() throws IOException {
        // The file is private to the app, under the sanitized name.
        final FileOutputStream fileOutputStream = App.getActivity().openFileOutput(DataManager.sanitizeFileName(PREFIX + this.name) + ".dat", Context.MODE_PRIVATE);
        final DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
        try {
            this.writeRecords(dataOutputStream);
            dataOutputStream.flush();
        }
        finally {
            dataOutputStream.close();
        }
        this.recomputeSize();
    }

    private boolean isOpen() throws RecordStoreNotOpenException {
        if (!this.open) {
            Log.e(LOG_TAG, "RecordStoreNotOpenException");
            throw new RecordStoreNotOpenException();
        }
        return this.open;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its bytes changes the in-memory
     * record.
     */
    public final byte[] getRecord(final int recordId) throws RecordNotFoundException, RecordStoreNotOpenException {
        this.isOpen();
        this.reloadIfChanged();
        if (this.records.containsKey(recordId)) {
            return (byte[]) this.records.get(recordId);
        }
        throw new RecordNotFoundException();
    }

    public final int addRecord(final byte[] data, final int offset, final int numBytes) throws RecordStoreException {
        this.isOpen();
        ++this.lastRecordId;
        // The bytes are copied, so later changes to data do not touch the record; with numBytes 0
        // the source array is not read.
        byte[] copy = new byte[numBytes];
        if (numBytes != 0) {
            System.arraycopy(data, offset, copy, 0, numBytes);
        }
        this.records.put(this.lastRecordId, copy);
        try {
            this.save();
        }
        catch (Exception ex) {
            throw new RecordStoreException();
        }
        for (final Object listener : this.listeners) {
            final int recordId = this.lastRecordId;
        }
        return this.lastRecordId;
    }

    public final void setRecord(final int recordId, final byte[] data, final int offset, final int numBytes) throws RecordStoreException {
        this.isOpen();
        // An unknown id fails before anything changes; a known id has its entry replaced by a
        // fresh copy of the given bytes.
        if (!this.records.containsKey(recordId)) {
            throw new RecordNotFoundException();
        }
        this.records.remove(recordId);
        final byte[] copy = new byte[numBytes];
        // Like addRecord, a failed save becomes RecordStoreException.
        System.arraycopy(data, offset, copy, 0, numBytes);
        this.records.put(recordId, copy);
        try {
            this.save();
        }
        catch (Exception ex) {
            throw new RecordStoreException();
        }
        for (final Object listener : this.listeners) {}
    }

    /**
     * Picks up any newer file first, then drops listeners, records and name. Any later call on
     * this object, including a second close, fails the open check with
     * RecordStoreNotOpenException.
     */
    public final void close() throws RecordStoreNotOpenException {
        this.isOpen();
        this.reloadIfChanged();
        this.listeners.clear();
        this.listeners = null;
        this.records.clear();
        this.open = false;
        this.records = null;
        this.name = null;
        System.gc();
    }

    public final int getNumRecords() throws RecordStoreNotOpenException {
        this.isOpen();
        this.reloadIfChanged();
        return this.records.size();
    }

    /**
     * One more than the last id given out, which is the id the next addRecord returns: after ids 1
     * to 3 have been added, it returns 4.
     */
    public final int getNextRecordId() throws RecordStoreNotOpenException {
        this.isOpen();
        this.reloadIfChanged();
        return this.lastRecordId + 1;
    }

    public final int getRecordSize(final int recordId) throws RecordNotFoundException, RecordStoreNotOpenException {
        this.isOpen();
        this.reloadIfChanged();
        if (this.records.containsKey(recordId)) {
            return ((byte[]) this.records.get(recordId)).length;
        }
        throw new RecordNotFoundException();
    }
}
