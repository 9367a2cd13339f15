package org.solmerio.engine.index.code_clones.constraint;

import java.util.ArrayList;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.CloneClass;

/** A list of clone class constraints that are checked together. */
public class ConstraintList extends ArrayList<ICloneClassConstraint> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Returns whether the clone class satisfies all constraints (checked in list order). */
	public boolean allSatisfied(CloneClass cloneClass) throws SolmeRioException {
		for (ICloneClassConstraint constraint : this) {
			if (!constraint.isSatisfied(cloneClass)) {
				return false;
			}
		}
		return true;
	}
}
