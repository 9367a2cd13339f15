package org.solmerio.engine.persistence.index;

/**
 * A project index, i.e. an index that has been opened for a specific project.
 */
public non-sealed interface IProjectIndex extends IProjectIndexBase {
	// subtype of IProjectIndexBase for API purposes
}
