package org.solmerio.engine.index.code_clones.constraint;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.CloneClass;

/** A condition a clone class must satisfy to be reported. */
public interface ICloneClassConstraint {

	/** Returns whether the clone class satisfies the constraint. */
	boolean isSatisfied(CloneClass cloneClass) throws SolmeRioException;
}
