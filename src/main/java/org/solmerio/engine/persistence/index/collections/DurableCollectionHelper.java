package org.solmerio.engine.persistence.index.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * This class contains helper code for durable collections.
 */
/* package */ abstract class DurableCollectionHelper {

    /**
     * Stored entries are the generation id (8 bytes), one operation byte, then the parameter; keys
     * are the prefix plus a 4-byte operation counter, with counter 0 holding the snapshot.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Represents an empty value. */
    private static final byte[] EMPTY = new byte[0];

    /**
     * The minimal number of deltas we never create a snapshot for. (The number of deltas we create a snapshot for may
     * be higher, compared to the collection size.)
     */
    private static final int MIN_DELTAS = 16;

    /**
     * The store used for storing the values.
     */
    private final IStore store;

    /**
     * The prefix for storing the values in {@link #store}. (We add an operation counter as the key suffix.)
     */
    private final byte[] keyPrefix;

    /**
     * The number of operations on the log. If set to {@code 0}, we have just written a full snapshot.
     */
    private int operationCount = 0;

    /**
     * The generation counter.
     */
    private long generationId = 0;

    protected DurableCollectionHelper(IStore store, byte[] keyPrefix) throws StorageException {
        this.store = store;
        this.keyPrefix = keyPrefix;

        // The list is indexed by operation counter, so index 0 is the snapshot and later indices
        // are deltas.
        List<byte[]> values = loadValues(store, keyPrefix);
        if (values.isEmpty()) {
            // Create snapshot
            storeSnapshot();
            return;
        }
        // Deltas without a snapshot cannot be replayed, so they are superseded by a new empty
        // snapshot of a newer generation and the collection stays empty.
        if (values.get(0) == null) {
            // Snapshot entry is missing, reset the collection and do not replay anything
            LOGGER.error("Snapshot entry is missing, but operation entries found. "
                    + "Looks like the database is corrupt.");
            long maxGenerationId = 0;
            for (byte[] value : values) {
                if (value != null) {
                    maxGenerationId = Math.max(maxGenerationId, extractGenerationId(value));
                }
            }
            this.generationId = maxGenerationId;
            storeSnapshot();
            return;
        }
        generationId = extractGenerationId(values.get(0));
        replayOperation(EDurableCollectionOperation.SNAPSHOT, extractParameter(values.get(0)));

        // Replay stops at the first gap or entry from another generation, because later keys may
        // hold stale deltas left over from before the last snapshot reused the counters.
        while (operationCount < values.size() - 1) {
            byte[] value = values.get(operationCount + 1);
            if ((value == null) || (extractGenerationId(value) != generationId)) {
                // The log is broken or belongs to an older generation from this point on, so stop replaying.
                break;
            }
            operationCount++;
            // The operation byte sits right after the 8-byte generation id and is mapped back by
            // ordinal, so the enum order must stay fixed.
            replayOperation(EDurableCollectionOperation.values()[value[Long.BYTES]],
                    extractParameter(value));
        }
    }

    /**
     * Returns a list which could be indexed by the operation counters. If operations are missing (which is not
     * expected), we set the element to {@code null}.
     */
    private static List<byte[]> loadValues(IStore store, byte[] keyPrefix) throws StorageException {
        int expectedKeySize = keyPrefix.length + 4;
        List<byte[]> values = new ArrayList<>();
        store.scan(keyPrefix, (key, value) -> {
            // Only keys exactly 4 bytes longer than the prefix are entries of this collection.
            if (key.length != expectedKeySize) {
                // if there are further durable sets starting with the same prefix,
                // then such entries may show up here and must be filtered!
                return;
            }
            int operationIndex = ByteArrayUtils.byteArrayToInt(Arrays.copyOfRange(key, key.length - 4, key.length));
            // The scan callback may run concurrently, so the list is guarded while it grows and is
            // filled.
            synchronized (values) {
                while (values.size() <= operationIndex) {
                    values.add(null);
                }
                values.set(operationIndex, value);
            }
        });
        return values;
    }

    private static byte[] extractParameter(byte[] value) {
        return Arrays.copyOfRange(value, Long.BYTES + Byte.BYTES, value.length);
    }

    private static long extractGenerationId(byte[] value) {
        return ByteArrayUtils.byteArrayToLong(Arrays.copyOf(value, Long.BYTES));
    }

    public void storeOperation(EDurableCollectionOperation operation, byte[] parameter) throws StorageException {
        // The counter is increased first, so a delta is written under the next free key; when a
        // snapshot is due, it resets the counter and overwrites key 0.
        operationCount++;
        if (recordDelta()) {
            if (parameter == null) {
                parameter = EMPTY;
            }
            byte[] value = ByteArrayUtils.concat(
                    ByteArrayUtils.longToByteArray(generationId),
                    new byte[] { (byte) operation.ordinal() },
                    parameter);
            store.put(makeKey(), value);
        } else {
            storeSnapshot();
        }
    }

    private void storeSnapshot() throws StorageException {
        operationCount = 0;
        // A new generation marks all deltas of the previous one as obsolete during replay.
        generationId++;

        byte[] value = ByteArrayUtils.concat(
                ByteArrayUtils.longToByteArray(generationId),
                new byte[] { (byte) EDurableCollectionOperation.SNAPSHOT.ordinal() },
                serializeFullCollection());

        store.put(makeKey(), value);
    }

    /**
     * Returns {@code true} if we record a delta for the next change or {@code false} if we write a full snapshot for
     * the next change.
     */
    private boolean recordDelta() {
        // Deltas are recorded until at least 16 exist and until there are twice as many as
        // elements; a 100-element collection takes a snapshot after 200 deltas.
        return operationCount < MIN_DELTAS || operationCount < 2 * getCollectionSize();
    }

    private byte[] makeKey() {
        return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.intToByteArray(operationCount));
    }

    protected abstract int getCollectionSize();

    /**
     * Serializes the full collection as a snapshot.
     */
    protected abstract byte[] serializeFullCollection() throws StorageException;

    /**
     * Replays an operation either from the delta log or from a snapshot. In case of a snapshot, the operation is given
     * as {@link EDurableCollectionOperation#SNAPSHOT} and the parameter corresponds to the full collection.
     */
    protected abstract void replayOperation(EDurableCollectionOperation operation, byte[] parameter)
            throws StorageException;
}
