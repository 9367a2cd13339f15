package org.solmerio.engine.resource;

/**
 * A node of a resource tree: either an element (e.g. a file) or a container of
 * further resources.
 */
public interface IResource {

	/** Returns the children of this resource, or an empty array if it has none. */
	IResource[] getChildren();
}
