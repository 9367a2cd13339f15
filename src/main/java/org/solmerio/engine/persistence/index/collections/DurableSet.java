/*
 * Presents a HashSet as a java.util.Set whose changes are mirrored into a store. A
 * DurableCollectionHelper rebuilds the set on construction by replaying the stored snapshot and
 * its deltas into delegate. Each add or remove that changes the set, whether direct or through the
 * iterator, and each clear of a non-empty set, records one operation after the in-memory change.
 * Reads such as size and contains go straight to the delegate, and store failures are logged and
 * swallowed.
 */
package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Spliterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * A durable version of java.util.Set{@code <T>}. Allows storing a set of immutable values to a {@link IStore}. The
 * implementation can deal with missing writes in case of failures.
 */
public class DurableSet<T extends Serializable> extends AbstractSet<T> {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Keeps track of all the actual data. */
    private HashSet<T> delegate = new HashSet<>();

    /**
     * Helper object, managing all writes.
     */
    private final DurableCollectionHelper helper;

    /* package */ DurableSet(IStore store, byte[] keyPrefix) throws StorageException {
        // The anonymous helper replays stored entries into delegate before this constructor
        // returns; delegate is already set by its field initializer at that point.
        this.helper = new DurableCollectionHelper(store, keyPrefix) {

            @Override
            protected int getCollectionSize() {
                return delegate.size();
            }

            @Override
            protected byte[] serializeFullCollection() throws StorageException {
                return StorageUtils.serialize(delegate);
            }

            @Override
            protected void replayOperation(EDurableCollectionOperation operation, byte[] parameter)
                    throws StorageException {
                switch (operation) {
                    case SNAPSHOT -> {
                        // A snapshot replaces the set object itself, so later deltas apply to the
                        // deserialized set.
                        delegate = StorageUtils.deserialize(parameter);
                    }
                    case REMOVE -> {
                        delegate.remove(StorageUtils.deserialize(parameter));
                    }
                    case CLEAR -> {
                        delegate.clear();
                    }
                    case ADD -> {
                        // ADD and REMOVE parameters hold exactly one serialized element, with no
                        // length prefix.
                        delegate.add(StorageUtils.deserialize(parameter));
                    }
                    default -> throw new StorageException("Unsupported operation: " + operation);
                }
            }
        };
    }

    @Override
    public @NonNull Iterator<T> iterator() {
        Iterator<T> delegateIterator = delegate.iterator();
        // Inherited AbstractSet bulk methods such as retainAll remove through this iterator, so
        // its remove must log the removal as well.
        return new Iterator<>() {

            private T lastReturned;

            @Override
            public boolean hasNext() {
                return delegateIterator.hasNext();
            }

            @Override
            public T next() {
                lastReturned = delegateIterator.next();
                return lastReturned;
            }

            @Override
            public void remove() {
                // The delegate removal runs first, so a call without a preceding next fails there
                // and nothing is logged; lastReturned then names the element just removed.
                delegateIterator.remove();
                try {
                    helper.storeOperation(EDurableCollectionOperation.REMOVE, StorageUtils.serialize(lastReturned));
                } catch (StorageException e) {
                    LOGGER.error("Failed to persist collection change! Stored data might be inconsistent until next snapshot!", e);
                }
            }

        };
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public boolean add(T e) {
        // Adding an element already present returns false and writes nothing, so duplicates never
        // reach the log.
        boolean added = delegate.add(e);
        if (added) {
            try {
                helper.storeOperation(EDurableCollectionOperation.ADD, StorageUtils.serialize(e));
            } catch (StorageException e1) {
                LOGGER.error("Failed to persist collection change! Stored data might be inconsistent until next snapshot!", e1);
            }
        }
        return added;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = delegate.remove(o);
        if (removed) {
            try {
                // The cast is reached only after delegate removed an equal element.
                helper.storeOperation(EDurableCollectionOperation.REMOVE, StorageUtils.serialize((Serializable) o));
            } catch (StorageException e) {
                LOGGER.error("Failed to persist collection change! Stored data might be inconsistent until next snapshot!", e);
            }
        }
        return removed;
    }

    @Override
    public void clear() {
        // Clearing an empty set writes no CLEAR entry.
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

    /**
     * Refusing to clone keeps a shallow copy from sharing this helper and its store keys.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Suppress the cloning operation
        throw new CloneNotSupportedException();
    }

    @Override
    public Spliterator<T> spliterator() {
        // The spliterator comes straight from the delegate and offers no removal, so it cannot
        // bypass logging.
        return delegate.spliterator();
    }
}
