package org.solmerio.engine.resource;

import org.solmerio.engine.core.core.SolmeRioException;

/** A leaf of a resource tree that has a uniform path and content, e.g. a file. */
public interface IElement extends IResource {

	/** Returns the uniform path of this element. */
	String getUniformPath();

	/** Returns the raw content of this element. */
	byte[] getContent() throws SolmeRioException;
}
