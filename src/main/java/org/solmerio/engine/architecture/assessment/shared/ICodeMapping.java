package org.solmerio.engine.architecture.assessment.shared;

import org.solmerio.engine.architecture.format.ECodeMappingType;

/**
 * Maps code to a component of an architecture: a regular expression over the names of the elements
 * (types or uniform paths) that includes them in the component or excludes them from it.
 */
public interface ICodeMapping {

	/** Returns whether the mapping includes or excludes the matched elements. */
	ECodeMappingType getType();

	/** Returns the regular expression the whole name of an element must match. */
	String getRegex();
}
