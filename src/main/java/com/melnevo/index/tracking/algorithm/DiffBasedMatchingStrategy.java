package com.melnevo.index.tracking.algorithm;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Collections.emptyList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.algo.Diff.Delta;
import org.solmerio.lib.commons.cache4j.BasicCache;
import org.solmerio.lib.commons.cache4j.ICache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IParameterizedFactory;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.FuzzyRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A matching strategy that uses the diff between the units of an old element and its peer element to determine the
 * region in which an old finding is expected in the new content.
 */
public class DiffBasedMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/**
	 * Marks an element whose diff exceeded the size limit; it is treated like an element without a
	 * peer.
	 */
	private static final Pair<String, Delta<TrackedUnit>> NO_DIFF = new Pair<>(null, null);

	/**
	 * Caches the diff information for each analyzed old element (which is not necessarily every element since for many
	 * old elements no new element exists).
	 */
	private final ICache<String, Pair<String, Delta<TrackedUnit>>, NeverThrownRuntimeException> diffCache;

	/** Constructor */
	public DiffBasedMatchingStrategy(Map<String, TrackedElement> oldElements, Map<String, TrackedElement> newElements,
			ILogger logger) {
		super(oldElements, newElements, logger);
		// Each old path is diffed at most once, since results stay cached without limit for the
		// lifetime of this strategy.
		diffCache = new BasicCache<>("diffCache", new DeltaCalculator(), ECachingStrategy.UNLIMITED.getBackend(0));
	}

	@Override
	public PairList<TrackedFinding, TrackedFinding> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingContext) {

		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsMap = fillOldFindingsMap(
				oldFindingContext);

		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();
		for (TrackedFindingWithContext newFinding : newFindingContext) {
			// Candidates must share both the normalized message and the uniform path key.
			List<Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindings = oldFindingsMap
					.getCollectionOrElse(determineMessageAndPathKey(newFinding), emptyList());

			int bestMatchIndex = -1;
			int bestMatchScore = 0;
			for (int i = 0; i < oldFindings.size(); i++) {
				Pair<FuzzyRegion, TrackedFindingWithContext> potentialMatch = oldFindings.get(i);
				FuzzyRegion oldFindingInNewContentRegion = potentialMatch.getFirst();
				if (findingIsInRegion(newFinding, oldFindingInNewContentRegion)) {
					int score = determineMatchScore(potentialMatch.getSecond(), newFinding);
					// The comparison is strict, so on equal scores the earliest candidate wins;
					// score is 1 for a region hit and 2 if the raw messages are also equal.
					if (score > bestMatchScore) {
						bestMatchScore = score;
						bestMatchIndex = i;
					}
				}
			}

			if (bestMatchIndex >= 0) {
				TrackedFindingWithContext oldFinding = oldFindings.get(bestMatchIndex).getSecond();
				trackingResult.add(oldFinding.getFinding(), newFinding.getFinding());

				// Removing the match from the shared list stops an old finding from being matched
				// twice. Which old finding a new one receives depends on the order in which new
				// findings are visited.
				oldFindings.remove(bestMatchIndex);
			}
		}

		return trackingResult;
	}

	private static int determineMatchScore(TrackedFindingWithContext oldFinding, TrackedFindingWithContext newFinding) {
		int score = 1;
		if (oldFinding.getFinding().getMessage().equals(newFinding.getFinding().getMessage())) {
			score++;
		}
		return score;
	}

	private ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> fillOldFindingsMap(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext) {

		// iterates over a copy of the set
		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsMap = new ListMap<>();
		for (TrackedFindingWithContext oldFinding : new ArrayList<>(oldFindingContext)) {
			FuzzyRegion expectedNewRegion = determineNewStartAndEndRegions(oldFinding);

			if (expectedNewRegion != null) {
				String key = oldFinding.getNormalizedMessage() + ":"
						+ diffCache.obtain(oldFinding.getUniformPath()).getFirst();
				oldFindingsMap.add(key, new Pair<>(expectedNewRegion, oldFinding));
			}
		}
		return oldFindingsMap;
	}

	/**
	 * Check if the content of the {@link TrackedFindingWithContext} is contained in the given {@link FuzzyRegion}.
	 *
	 * @param newFinding
	 *            a {@code TrackedFindingWithContext} containing a {@link TrackedFinding}
	 * @param region
	 *            a {@link FuzzyRegion}
	 *
	 * @return {@code true} only if both the start <b>and</b> the end of the finding lie in the region.
	 */
	private static boolean findingIsInRegion(TrackedFindingWithContext newFinding, FuzzyRegion region) {
		Region startIndexRegion = region.getStartIndexRegion();
		Region endIndexRegion = region.getEndIndexRegion();
		// The end index is inclusive; content starting at unit 5 with length 3 ends at unit 7.
		int newFindingEndIndex = newFinding.getContentStartUnitIndex() + newFinding.getContentLength() - 1;
		return startIndexRegion.containsPosition(newFinding.getContentStartUnitIndex())
				&& endIndexRegion.containsPosition(newFindingEndIndex);
	}

	private static String determineMessageAndPathKey(TrackedFindingWithContext finding) {
		return finding.getNormalizedMessage() + ":" + finding.getUniformPath();
	}

	private FuzzyRegion determineNewStartAndEndRegions(TrackedFindingWithContext oldFinding) {
		Pair<String, Delta<TrackedUnit>> newPathAndDiff = diffCache.obtain(oldFinding.getUniformPath());
		// A null value means the old element has no peer.
		if (newPathAndDiff == null || NO_DIFF.equals(newPathAndDiff)) {
			return null;
		}

		Delta<TrackedUnit> diff = newPathAndDiff.getSecond();
		int oldStartIndex = oldFinding.getContentStartUnitIndex();
		int oldEndIndex = oldStartIndex + oldFinding.getContentLength() - 1;

		FuzzyRegion newRegion = determineNewStartAndEndRegions(diff, oldStartIndex, oldEndIndex);
		return newRegion;
	}

	/**
	 * Check whether the content of the old finding might be located in the given diff.
	 *
	 * @param diff
	 *            a computed {@link Delta}
	 * @param oldStartIndex
	 *            content start index of the old finding
	 * @param oldEndIndex
	 *            content end index of the old finding
	 *
	 * @return {@code null} if this finding cannot be in the given diff, or a {@link FuzzyRegion} in which the new
	 *         finding could be
	 */
	static FuzzyRegion determineNewStartAndEndRegions(Delta<?> diff, int oldStartIndex, int oldEndIndex) {
		int minNewStartIndex = oldStartIndex;
		int maxNewStartIndex = oldStartIndex;
		int minNewEndIndex = oldEndIndex;
		int maxNewEndIndex = oldEndIndex;

		for (int i = 0; i < diff.getSize(); i++) {
			int position = diff.getPosition(i);
			// Negative positions encode deletions as -(index + 1), and positive ones encode
			// additions as index + 1; the two branches undo these offsets.
			if (position < 0) {
				// deletion
				int correctedPosition = -position - 1;

				if (correctedPosition < oldStartIndex) {
					// before the finding
					minNewStartIndex--;
					maxNewStartIndex--;
					minNewEndIndex--;
					maxNewEndIndex--;
				} else if (correctedPosition <= oldEndIndex) {
					// within the finding
					minNewEndIndex--;
					maxNewEndIndex--;
				} // else: after the finding -> do nothing
			} else {
				// addition
				int correctedPosition = position - 1;

				// Additions are compared against the already shifted new-side bounds, while
				// deletions are compared against the old indices.
				if (correctedPosition < minNewStartIndex) {
					// before the finding
					minNewStartIndex++;
					maxNewStartIndex++;
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewStartIndex) {
					// within the possible start region
					maxNewStartIndex++;
					maxNewEndIndex++;
					if (correctedPosition <= minNewEndIndex) {
						minNewEndIndex++;
					}
				} else if (correctedPosition <= minNewEndIndex) {
					// between start region and end region
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewEndIndex + 1) {
					// special case: adding at the end of the possible finding region
					// +1 needed since range is inclusive
					maxNewEndIndex++;
				} // else: after the finding -> do nothing
			}
		}

		// as a final step, we must make sure, that local start lines and local end lines are not intersecting
		minNewEndIndex = max(minNewEndIndex, minNewStartIndex);
		maxNewStartIndex = min(maxNewStartIndex, maxNewEndIndex);

		// If the bounds have crossed, the finding cannot lie anywhere in the new content and is
		// not tracked by this strategy.
		if (minNewStartIndex > maxNewEndIndex || minNewEndIndex > maxNewEndIndex
				|| minNewStartIndex > maxNewStartIndex) {
			return null;
		}

		return new FuzzyRegion(minNewStartIndex, maxNewStartIndex, minNewEndIndex, maxNewEndIndex);
	}

	/** Factory for the cache to calculate the diff for a given path. */
	private final class DeltaCalculator
			implements IParameterizedFactory<Pair<String, Delta<TrackedUnit>>, String, NeverThrownRuntimeException> {

		/**
		 * The maximum number of diff operations we allow until we go into the fall-back mode, where we drop all diff
		 * information. Each diff operation corresponds to the findings inside the associated code unit being shifted or
		 * even deleted. Also, a higher value means that more memory is needed.
		 */
		private static final int INITIAL_MAX_DIFF_SIZE = 10000;

		/** Factor by which {@link #maxDiffSize} is reduced when we encounter cases in which the limit is hit too often. */
		private static final int MAX_DIFF_REDUCTION_FACTOR = 10;

		/** The smallest value we allow for {@link #maxDiffSize}. */
		private static final int LOWEST_MAX_DIFF_SIZE = 100;

		/**
		 * The number of {@link #maxDiffHitPaths} when we reduce to the next {@link #maxDiffSize}.
		 */
		private static final int MAX_DIFF_SIZE_HIT_LIMIT = 20;

		private int maxDiffSize = INITIAL_MAX_DIFF_SIZE;

		/** Collects the paths for which we reach {@link #maxDiffSize}. */
		private Set<String> maxDiffHitPaths = new HashSet<>();

		@Override
		public Pair<String, Delta<TrackedUnit>> create(String oldUniformPath) {
			TrackedElement oldElement = oldElements.get(oldUniformPath);
			// Assumes the path exists in the old elements map; an unknown path would throw here.
			TrackedElement newElement = oldElement.getPeerElement();
			if (newElement == null) {
				return null;
			}

			Delta<TrackedUnit> delta = Diff.computeDelta(oldElement.getUnits(), newElement.getUnits(), maxDiffSize);
			// Reaching the limit means the diff may be truncated, so it is discarded and NO_DIFF
			// is cached for this path.
			if (delta.getSize() >= maxDiffSize) {
				handleMaxDiffSizeHit(newElement);
				return NO_DIFF;
			}

			return new Pair<>(newElement.getUniformPath(), delta);
		}

		private void handleMaxDiffSizeHit(TrackedElement element) {
			// At or below 100 the limit stops shrinking; from 10000 it goes to 1000 and then to
			// 100.
			if (maxDiffSize <= LOWEST_MAX_DIFF_SIZE) {
				// already at smallest value, nothing to do here
				return;
			}

			maxDiffHitPaths.add(element.getUniformPath());
			// Only after 20 distinct paths have hit the current limit is it reduced, and the
			// counter then restarts for the new limit.
			if (maxDiffHitPaths.size() >= MAX_DIFF_SIZE_HIT_LIMIT) {
				logger.error("Maximal diff size of " + maxDiffSize
						+ " hit too often during tracking. Reducing maximal diff size. Culprits (which might include generated code) are: "
						+ StringUtils.concat(maxDiffHitPaths, ", "));

				maxDiffSize /= MAX_DIFF_REDUCTION_FACTOR;
				maxDiffHitPaths.clear();
			}
		}
	}

}
