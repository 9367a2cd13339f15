package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A durable distributed list.
 */
public class DurableDistributedList<T extends Serializable> {

    /*
     * This list works as follows: Each added element is serialized, assigned an index from a counter and put into the
     * store under the given name. The counter is bound via a key 'dlist-${projectid}${name}'. Getting all values of
     * the list involves iterating over the store entries with the name prefix and unpacking all the values. Note that
     * the size of the list is determined from the counter, i.e. it will only increase over time until getAllAndClear
     * is called.
     */

    private final IStore store;

    private final byte[] keyPrefix;

    private final String counterName;

    private final Lock lock;

    private final IMessageBroker messageBroker;

    /* package */ DurableDistributedList(
            IStore store,
            String name,
            InternalProjectId projectId,
            IMessageBroker messageBroker) {
        this.store = store;
        this.keyPrefix = StringUtils.stringToBytes(name);
        // The counter is shared through the message broker under a project-specific name, while
        // entries are stored under the plain name.
        this.counterName = "dlist-" + projectId + name;
        this.lock = store.obtainLock(counterName);
        this.messageBroker = messageBroker;
    }

    /**
     * Adds an element to the list.
     */
    public void add(T element) throws StorageException {
        this.lock.lock();
        try {
            // partition on the index
            long index = messageBroker.getAndIncrementCounterValue(counterName);
            byte[] key = ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.intToByteArray((int) index));
            store.put(key, StorageUtils.serialize(element));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the current size of the list.
     */
    public int size() {
        // The size comes from the counter and only grows until getAllAndClear resets it.
        return (int) messageBroker.getCounterValue(counterName);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns all values from the current list and clear it.
     */
    public List<T> getAllAndClear() throws StorageException {
        List<byte[]> values = new ArrayList<>();
        lock.lock();
        try {
            List<byte[]> keys = new ArrayList<>();
            int expectedLength = keyPrefix.length + 4;
            store.scan(keyPrefix, (key, value) -> {
                // Only keys of prefix plus 4 bytes belong to this list.
                if (key.length != expectedLength) {
                    // if there are further indices starting with the same prefix,
                    // then such entries may show up here
                    return;
                }
                synchronized (keys) {
                    keys.add(key);
                    values.add(value);
                }
            });
            // Removal and counter reset happen under the same lock so no add lands between them.
            store.remove(keys);
            messageBroker.resetCounterValue(counterName);
        } finally {
            lock.unlock();
        }

        // Values are deserialized after the lock is released, in scan order.
        return CollectionUtils.mapWithException(values, StorageUtils::deserialize);
    }
}
