package org.solmerio.engine.resource;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Provides access to the content of an element (e.g. in the file system or in
 * memory) together with its uniform path.
 */
public interface IContentAccessor {

	/** Returns the uniform path of the element. */
	String getUniformPath();

	/** Returns a description of the element's location (e.g. a file path), used for display. */
	String getLocation();

	/** Returns the raw content of the element. */
	byte[] getContent() throws SolmeRioException;

	/**
	 * Returns an accessor for the element at the given path, which is resolved
	 * relative to this accessor's element.
	 */
	IContentAccessor createRelative(String relativePath) throws SolmeRioException;

	/**
	 * Returns the uniform path of the element at the given path, which is
	 * resolved relative to this accessor's element.
	 */
	String createRelativeUniformPath(String relativePath) throws SolmeRioException;
}
