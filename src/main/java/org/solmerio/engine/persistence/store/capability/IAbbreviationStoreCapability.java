package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;

/**
 * A capability for an {@link IStore} that provides access to an {@link IStorageAbbreviator}.
 * See {@link IStorageSystemCapability} for reasoning on the difference regarding {@link IStore}. 
 */
public interface IAbbreviationStoreCapability extends IStoreCapability {

	/**
	 * Get an instance of a {@link IStorageAbbreviator} unique to this store.
	 */
	public IStorageAbbreviator abbreviator();
	
}
