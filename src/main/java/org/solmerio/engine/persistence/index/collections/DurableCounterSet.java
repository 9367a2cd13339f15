/*
 * Keeps a CounterSet in memory and mirrors each change into a store through a
 * DurableCollectionHelper, which rebuilds the counts on construction by replaying a stored
 * snapshot and its deltas through replayOperation. Reads go straight to the in-memory delegate.
 * Each mutator first changes the delegate, then records an ADD, REMOVE or CLEAR entry, and the
 * helper may write a full snapshot of the already-updated delegate instead. Persistence failures
 * are logged, not thrown, so callers keep the in-memory change.
 */
package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A durable version of {@link CounterSet}.
 */
public class DurableCounterSet<T extends Serializable> {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Keeps track of all the actual data. */
    private CounterSet<T> delegate = new CounterSet<>();

    /**
     * Helper object, managing all writes.
     */
    private final DurableCollectionHelper helper;

    /* package */ DurableCounterSet(IStore store, byte[] keyPrefix) throws StorageException {
        // The field initializer has already created delegate, so the helper constructor can size,
        // snapshot or replay into it while this constructor is still running.
        this.helper = new DurableCollectionHelper(store, keyPrefix) {

            @Override
            protected int getCollectionSize() {
                return delegate.getKeys().size();
            }

            @Override
            protected byte[] serializeFullCollection() throws StorageException {
                return StorageUtils.serialize(delegate);
            }

            @Override
            protected void replayOperation(EDurableCollectionOperation operation, byte[] parameter)
                    throws StorageException {
                DurableCounterSet.this.replayOperation(operation, parameter);
            }
        };
    }

    private void replayOperation(EDurableCollectionOperation operation, byte[] parameter) throws StorageException {
        switch (operation) {
            case SNAPSHOT -> {
                // A snapshot replaces the whole delegate rather than merging into it.
                delegate = StorageUtils.deserialize(parameter);
            }
            case REMOVE -> {
                delegate.remove(StorageUtils.deserialize(parameter));
            }
            case CLEAR -> {
                delegate.clear();
            }
            case ADD -> {
                // The ADD parameter is the serialized key followed by a four-byte amount, so a
                // 24-byte parameter yields the amount from bytes 20 to 24 and the key from bytes 0
                // to 20.
                int amount = ByteArrayUtils.byteArrayToInt(Arrays.copyOfRange(parameter, parameter.length - Integer.BYTES, parameter.length));
                T key = StorageUtils.deserialize(Arrays.copyOf(parameter, parameter.length - Integer.BYTES));
                delegate.inc(key, amount);
            }
            default -> throw new StorageException("Unsupported operation: " + operation);
        }
    }

    /**
     * @see CounterSet#getKeys()
     */
    public UnmodifiableSet<T> getKeys() {
        return delegate.getKeys();
    }

    /**
     * @see CounterSet#getValue(Object)
     */
    public int getValue(T key) {
        return delegate.getValue(key);
    }

    /**
     * @see CounterSet#getTotal()
     */
    public int getTotal() {
        return delegate.getTotal();
    }

    /**
     * See {@link CounterSet#inc(Object, int)}.
     */
    public void inc(T key, int amount) {
        // A zero change writes no log entry, so it does not count toward the next snapshot.
        if (amount == 0) {
            return;
        }
        delegate.inc(key, amount);
        // Storing after the in-memory update matters: if the helper writes a snapshot instead of a
        // delta, it serializes the delegate, which must already contain this change.
        try {
            helper.storeOperation(
                    EDurableCollectionOperation.ADD,
                    ByteArrayUtils.concat(StorageUtils.serialize(key), ByteArrayUtils.intToByteArray(amount)));
        } catch (StorageException e) {
            LOGGER.error("Failed to persist collection change! Stored data might be inconsistent until next snapshot!", e);
        }
    }

    /**
     * @see CounterSet#remove(Object)
     */
    public void remove(T key) {
        // Removing an absent key, like clearing an empty set below, records nothing.
        if (!delegate.contains(key)) {
            return;
        }
        delegate.remove(key);
        try {
            helper.storeOperation(EDurableCollectionOperation.REMOVE, StorageUtils.serialize(key));
        } catch (StorageException e) {
            LOGGER.error("Failed to persist collection change! Stored data might be inconsistent until next snapshot!", e);
        }
    }

    /**
     * @see CounterSet#clear()
     */
    public void clear() {
        if (delegate.isEmpty()) {
            return;
        }
        delegate.clear();
        try {
            helper.storeOperation(EDurableCollectionOperation.CLEAR, null);
        } catch (StorageException e) {
            LOGGER.error("Failed to persist collection change! Stored data might be inconsistent until next snapshot!", e);
        }
    }
}
