package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Utility indices perform specific operations on an embedded store (see, e.g., {@link KeysOnlyIndex}).
 */
public non-sealed interface IUtilityIndex extends IIndexLike<IUtilityIndex> {

	/** Returns the store being enriched by this index. */
	IStore getWrappedStore();

	/**
	 * Returns the store being enriched by this index. Failing if the store cannot be casted to the desired type.
	 */
	default <T extends IStore> T getWrappedStore(Class<T> expectedStoreType) {
		// Throws ClassCastException if the wrapped store is not of the expected type.
		return expectedStoreType.cast(getWrappedStore());
	}
}
