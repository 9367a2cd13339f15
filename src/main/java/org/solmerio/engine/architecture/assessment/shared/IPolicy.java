package org.solmerio.engine.architecture.assessment.shared;

import java.util.Set;

import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.commons.architecture.EPolicyType;

/** A dependency policy from a source component to a target component of an architecture. */
public interface IPolicy {

	/** Returns the component whose code depends on the target. */
	ComponentNode getSource();

	/** Returns the component the source depends on. */
	ComponentNode getTarget();

	/** Returns whether the policy allows or denies the dependencies. */
	EPolicyType getType();

	/**
	 * Returns the dependencies that violate a denying policy but are accepted anyway, so that they are
	 * not counted as violations.
	 */
	Set<TypeDependency> getToleratedDependencies();
}
