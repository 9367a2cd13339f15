package org.solmerio.engine.persistence.index;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for indexes that store one value per string key. Subclasses define how values are converted to and from
 * bytes ({@link #valueToByteArray(Object)}, {@link #byteArrayToValue(byte[])}); storing, reading and listing is done
 * by a {@link ValueIndex} on the same store.
 */
public abstract class ValueIndexBase<T> extends DelegatingStringKeyIndexBase<T> {

	/** The index doing the work, converting values with the methods of this class. */
	private final ValueIndex<T> delegate;

	/** Constructor. */
	protected ValueIndexBase(IStore store) {
		super(store);
		delegate = ValueIndex.of(store, ISerializer.of(this::valueToByteArray, this::byteArrayToValue));
	}

	/** {@inheritDoc} */
	@Override
	protected IStringKeyIndex<T> getDelegateIndex() {
		return delegate;
	}

	/** Converts a value to its stored form. */
	protected abstract byte[] valueToByteArray(T value) throws StorageException;

	/** Converts the stored form of a value back to the value. */
	protected abstract T byteArrayToValue(byte[] bytes) throws StorageException;

	/** Removes all entries whose keys start with one of the given prefixes. */
	public void removeEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException {
		delegate.removeEntriesStartingWith(prefixes);
	}

	/** Removes all entries of the index. */
	public void removeAllEntries() throws StorageException {
		delegate.removeAllEntries();
	}
}
