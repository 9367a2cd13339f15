package org.solmerio.engine.persistence.index.collections;

import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A generator for numerical IDs backed by a store.
 * <p>
 * The implementation caches the generated IDs and reserves a certain "ID chunk" obtained from a counter in the store,
 * so that the store lock is only needed when a chunk is used up.
 * <p>
 * In case of failures, the cached values are lost and the generated ID stream reflects a gap.
 */
public class DurableIdGenerator {

    /** The number of IDs reserved by each update. */
    private static final long CHUNK_SIZE = 1024 * 1024;

    private final @NonNull IStore store;

    private final @NonNull String keyName;

    /** Contains the next value that is safe to return. */
    private long nextId = 0;

    /** The highest reserved value. */
    private long maxReservedId = -1;

    /* package */ DurableIdGenerator(@NonNull IStore store, @NonNull String keyName) {
        this.store = store;
        this.keyName = keyName;
    }

    /**
     * Returns the next unused ID.
     */
    public synchronized long getNextId() throws StorageException {
        // Only when the reserved chunk is used up is the shared store touched.
        if (nextId > maxReservedId) {
            reserveMoreIds();
        }

        return nextId++;
    }

    private void reserveMoreIds() throws StorageException {
        Lock lock = store.obtainLock(keyName);
        lock.lock();
        try {
            long currentMaxId = 0;
            byte[] rawValue = store.get(StringUtils.stringToBytes(keyName));

            if (rawValue != null) {
                currentMaxId = ByteArrayUtils.byteArrayToLong(rawValue);
            }

            // The chunk starts after the stored maximum; with no stored value the first chunk is 1
            // to 1048576, so ID 0 is never returned.
            nextId = currentMaxId + 1;
            maxReservedId = currentMaxId + CHUNK_SIZE;
            // The new maximum is persisted before IDs are handed out, so a restart skips unused
            // IDs rather than repeating them.
            store.put(StringUtils.stringToBytes(keyName), ByteArrayUtils.longToByteArray(maxReservedId));
        } finally {
            lock.unlock();
        }
    }

}
