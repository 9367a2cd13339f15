package org.solmerio.engine.persistence.index;

/**
 * Base interface for all project-related indices (including mounted indices).
 */
public sealed interface IProjectIndexBase
extends IStorageIndex
permits IProjectIndex, IProjectIndexWithDynamicName, IMountableStorageIndex {
	// for API purposes
}
