package org.solmerio.engine.service.resource;

/**
 * Types of resources.
 */
public enum EResourceType {
	/** Not found. */
	UNKNOWN,

	/** A normal file. */
	FILE,

	/** A folder. */
	CONTAINER
}
