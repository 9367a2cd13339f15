package org.solmerio.engine.index.code_clones.constraint;

import java.util.List;

import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;

/** Requires that no two clones of a class overlap (share units of the same element). */
public class NonOverlappingConstraint implements ICloneClassConstraint {

	/** {@inheritDoc} */
	@Override
	public boolean isSatisfied(CloneClass cloneClass) {
		List<Clone> clones = cloneClass.getClones();
		for (int i = 0; i < clones.size(); i++) {
			for (int j = i + 1; j < clones.size(); j++) {
				if (overlap(clones.get(i), clones.get(j))) {
					return false;
				}
			}
		}
		return true;
	}

	/** Returns whether the two clones are in the same element and share units. */
	private static boolean overlap(Clone first, Clone second) {
		if (!first.getUniformPath().equals(second.getUniformPath())) {
			return false;
		}
		int firstEnd = first.getStartUnitIndexInElement() + first.getLengthInUnits();
		int secondEnd = second.getStartUnitIndexInElement() + second.getLengthInUnits();
		return first.getStartUnitIndexInElement() < secondEnd && second.getStartUnitIndexInElement() < firstEnd;
	}
}
