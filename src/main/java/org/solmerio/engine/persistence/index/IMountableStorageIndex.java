package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

/**
 * Interface for indices that can be mounted into a storage.
 */
public non-sealed interface IMountableStorageIndex extends IProjectIndexBase {

	/**
	 * Obtains a lock for the given lock name specific to this index.
	 */
	Lock obtainStoreLock(String lockName);

}
