package org.solmerio.engine.persistence.index;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.persistence.store.util.StorageKey;

/**
 * Indicates that an index stores data where keys are encoded, and lets clients access
 * these keys in their "public" form.
 */
@Deprecated
public interface IStorageKeyTranslatingIndex {

	/**
	 * Resolves the given stored keys to the original keys.
	 */
	Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException;
}
