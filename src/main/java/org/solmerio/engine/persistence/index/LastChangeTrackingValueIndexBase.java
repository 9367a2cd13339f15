package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Collection;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;

/**
 * Base class for value indexes with Java-serialized values that also record when they were last changed (see
 * {@link IChangeTrackingIndex}). Storing and change tracking is done by a {@link LastChangeTrackingValueIndex} on
 * the same store.
 */
public abstract class LastChangeTrackingValueIndexBase<T extends Serializable> extends DelegatingStringKeyIndexBase<T>
		implements IChangeTrackingIndex, IStorageKeyTranslatingIndex {

	/** The index doing the work. */
	private final LastChangeTrackingValueIndex<T> delegate;

	/** Constructor. */
	protected LastChangeTrackingValueIndexBase(IStore store) {
		super(store);
		delegate = new LastChangeTrackingValueIndex<>(store);
	}

	/** {@inheritDoc} */
	@Override
	protected IStringKeyIndex<T> getDelegateIndex() {
		return delegate;
	}

	/** {@inheritDoc} */
	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}

	/** Sets the timestamp of the last change. */
	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		delegate.setLastChangeTimestamp(timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("deprecation")
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException {
		return delegate.resolveToPublicKeys(keys);
	}
}
