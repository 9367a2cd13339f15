package org.solmerio.engine.persistence.store.base;

import java.util.Optional;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * Store decorator that provides a string abbreviator for the store, both directly and as
 * {@link IAbbreviationStoreCapability}. Indexes use it to store strings as short abbreviations.
 */
public class StoreWithAbbreviationSupport extends DelegatingStore {

	/** The abbreviator of the store. */
	private final StorageStringAbbreviator stringAbbreviator;

	/** Constructor. */
	public StoreWithAbbreviationSupport(IStore store, StorageStringAbbreviator stringAbbreviator) {
		super(store);
		this.stringAbbreviator = stringAbbreviator;
	}

	/** Returns the abbreviator of the store. */
	public StorageStringAbbreviator getStringAbbreviator() {
		return stringAbbreviator;
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
		if (clazz == IAbbreviationStoreCapability.class) {
			IAbbreviationStoreCapability capability = stringAbbreviator::getDelegate;
			return Optional.of(clazz.cast(capability));
		}
		return super.getCapability(clazz);
	}
}
