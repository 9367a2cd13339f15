package org.solmerio.engine.persistence.index;

/**
 * A global index, i.e. an index that has not been opened for a specific project.
 */
public non-sealed interface IGlobalIndex extends IStorageIndex {
	// subtype of IStorageIndex for API purposes
}
