package org.solmerio.engine.persistence.index.collections;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for creating durable collections. That is, collections whose state is persisted on-the-fly and recovered
 * when not getting chanes in case of failure.
 */
public final class DurableCollectionIndex<T extends Serializable> implements IUtilityIndex {

    /**
     * Values and metadata live in separate partitions of the same store, marked "v" and "m".
     */
    private final DelegatingPartitionStore valueStore;

    private final KeysOnlyIndex metaIndex;

    /**
     * Creates a new index instance.
     */
    public DurableCollectionIndex(IStore store) {
        this.valueStore = new DelegatingPartitionStore(store, "v");
        this.metaIndex = new KeysOnlyIndex(new DelegatingPartitionStore(store, "m"));
    }

    /**
     * Creates a new durable set backed by the local store.
     */
    public DurableSet<T> createLocalDurableSet(String name) throws StorageException {
        // The name is recorded so that getCreatedLocalDurableSets can find the set again; counter
        // sets are not recorded.
        metaIndex.storeKey(name);
        return new DurableSet<>(valueStore, StringUtils.stringToBytes(name));
    }

    /**
     * Returns a instance for each local set previously created with {@link #createLocalDurableSet(String)} whose name
     * starts with the given prefix.
     */
    public Map<String, DurableSet<T>> getCreatedLocalDurableSets(String prefix) throws StorageException {
        // Names are matched by prefix, so one name that is a prefix of another returns both.
        List<String> names = metaIndex.streamKeysStartingWith(prefix).toList();
        Map<String, DurableSet<T>> result = Maps.newHashMapWithExpectedSize(names.size());
        for (String name : names) {
            // Each set is rebuilt from its stored entries by replaying the snapshot and deltas.
            result.put(name, createLocalDurableSet(name));
        }
        return result;
    }

    /**
     * Creates a new durable counter set backed by the local store.
     */
    public DurableCounterSet<T> createLocalDurableCounterSet(String name) throws StorageException {
        return new DurableCounterSet<>(valueStore, StringUtils.stringToBytes(name));
    }

    /**
     * Returns a new distributed list.
     */
    public DurableDistributedList<T> createDistributedDurableList(
            String name,
            InternalProjectId projectId,
            IMessageBroker messageBroker) {
        return new DurableDistributedList<>(valueStore, name, projectId, messageBroker);
    }

    /**
     * Returns a new distributed ID generator.
     */
    public DurableIdGenerator createDistributedDurableIdGenerator(String name) {
        // The suffix keeps the generator key apart from a list or set with the same name in the
        // value store.
        return new DurableIdGenerator(valueStore, name + "-idgen");
    }

    @Override
    public IStore getWrappedStore() {
        return valueStore.getBaseStore();
    }

}
