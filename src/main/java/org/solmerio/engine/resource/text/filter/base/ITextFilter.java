package org.solmerio.engine.resource.text.filter.base;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** A filter that determines the regions of a text to be removed before analysis. */
public interface ITextFilter {

	/**
	 * Returns the deletions for the given content of the element with the given
	 * uniform path.
	 */
	List<Deletion> getDeletions(String content, String elementUniformPath) throws SolmeRioException;
}
