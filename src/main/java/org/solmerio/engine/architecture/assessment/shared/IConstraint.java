package org.solmerio.engine.architecture.assessment.shared;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * A constraint of an architecture: elements whose names match the source pattern must not depend on
 * elements whose names match the target pattern.
 */
public interface IConstraint {

	/** Returns the regular expression the names of the source elements must match. */
	String getSourcePattern();

	/** Returns the regular expression the names of the target elements must match. */
	String getTargetPattern();

	/**
	 * Assesses the constraint against the given dependencies, which map each element to the elements
	 * it depends on.
	 */
	void assess(SetMap<String, String> typeDependencies);
}
