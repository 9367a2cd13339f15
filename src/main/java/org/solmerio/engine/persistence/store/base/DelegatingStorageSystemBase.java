package org.solmerio.engine.persistence.store.base;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;

/**
 * Base class for {@link IStorageSystem}s that forward all operations to another storage system. Subclasses override
 * the operations they decorate.
 */
public abstract class DelegatingStorageSystemBase implements IStorageSystem {

	/** The storage system all operations are forwarded to. */
	protected final IStorageSystem delegateStorageSystem;

	/** Constructor. */
	protected DelegatingStorageSystemBase(IStorageSystem delegateStorageSystem) {
		this.delegateStorageSystem = delegateStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) throws StorageException {
		return delegateStorageSystem.openStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		delegateStorageSystem.removeStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public int getStorageSystemId() {
		return delegateStorageSystem.getStorageSystemId();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The abbreviations are those of the delegate storage system.
	 */
	@Override
	public IStorageAbbreviator getAbbreviator() {
		return delegateStorageSystem.getAbbreviator();
	}
}
