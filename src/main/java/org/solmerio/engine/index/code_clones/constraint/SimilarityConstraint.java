package org.solmerio.engine.index.code_clones.constraint;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;

/**
 * Requires that the clones of a class are similar also before normalization, so that code that only looks alike
 * after normalization (e.g. long lists of assignments of different values to different variables) is not reported.
 * Each clone is compared to the first one token by token (in corresponding units); at least
 * {@link #MIN_EQUAL_TOKEN_RATIO} of the tokens must be equal. Classes whose units are not known are accepted.
 */
public class SimilarityConstraint implements ICloneClassConstraint {

	/** The minimal share of equal unnormalized tokens. */
	public static final double MIN_EQUAL_TOKEN_RATIO = 0.5;

	/** {@inheritDoc} */
	@Override
	public boolean isSatisfied(CloneClass cloneClass) {
		List<Clone> clones = cloneClass.getClones();
		if (clones.isEmpty()) {
			return true;
		}
		List<Unit> reference = clones.get(0).getUnits();
		for (Clone clone : clones.subList(1, clones.size())) {
			if (getEqualTokenRatio(reference, clone.getUnits()) < MIN_EQUAL_TOKEN_RATIO) {
				return false;
			}
		}
		return true;
	}

	/** Returns the share of equal tokens at equal positions of corresponding units (1 if there are no tokens). */
	private static double getEqualTokenRatio(List<Unit> first, List<Unit> second) {
		int equalTokens = 0;
		int totalTokens = 0;
		int unitCount = Math.min(first.size(), second.size());
		for (int i = 0; i < unitCount; i++) {
			List<String> firstTokens = Arrays.asList(first.get(i).getUnnormalizedContent().split(" "));
			List<String> secondTokens = Arrays.asList(second.get(i).getUnnormalizedContent().split(" "));
			int tokenCount = Math.min(firstTokens.size(), secondTokens.size());
			for (int j = 0; j < tokenCount; j++) {
				if (firstTokens.get(j).equals(secondTokens.get(j))) {
					equalTokens++;
				}
			}
			totalTokens += Math.max(firstTokens.size(), secondTokens.size());
		}
		if (totalTokens == 0) {
			return 1;
		}
		return (double) equalTokens / totalTokens;
	}
}
