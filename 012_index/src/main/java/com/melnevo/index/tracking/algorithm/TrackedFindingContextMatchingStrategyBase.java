package com.melnevo.index.tracking.algorithm;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Shared logic for calculating matchings. */
public abstract class TrackedFindingContextMatchingStrategyBase {

	/**
	 * Maximum time a single max weight matching may run before falling back to the greedy heuristic. Defaults to 1
	 * minute and can be configured via a system property.
	 */
	private static final Duration MAX_MATCHING_TIMEOUT = Duration.ofSeconds(Integer.getInteger(
			"com.melnevo.findings-tracking.max-match-seconds", 60));

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Implement this method to calculate the matching between old and new findings depending on their context. the
	 * pairs in the resulting list show which of the "old findings" correspond to which "new findings".
	 */
	protected abstract PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindings,
			UnmodifiableSet<TrackedFindingWithContext> newFindings);

	/**
	 * Calculates a {@link MaxWeightMatching} between the given old and new findings with the given
	 * {@link MaxWeightMatching.IWeightProvider} to calculate weight between pairs of finding with contexts. If this
	 * doesn't finish in time, we fall back to a simple greedy heuristic.
	 */
	protected static PairList<TrackedFindingWithContext, TrackedFindingWithContext> calculateTimeBoundedMatching(
			List<TrackedFindingWithContext> oldFindings, List<TrackedFindingWithContext> newFindings,
			MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider) {

		// The matching algorithm fills this list in place, so the timeout path has to clear it
		// before the greedy fallback reuses it.
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = new PairList<>();

		// A single old and a single new finding are always paired without running the matching algorithm.
		if (oldFindings.size() == 1 && newFindings.size() == 1) {
			result.add(oldFindings.getFirst(), newFindings.getFirst());
			return result;
		}

		// The deadline is fixed once per call; the default of 60 seconds gives a limit one minute
		// after this line, whatever the input size.
		long maxTime = System.currentTimeMillis() + MAX_MATCHING_TIMEOUT.toMillis();
		MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext> matching = new MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext>() {

			/** {@inheritDoc} */
			@Override
			protected void updateProgressTick() {
				// The only way out of a long-running matching is this exception, thrown from the
				// progress callback and caught below.
				if (System.currentTimeMillis() > maxTime) {
					throw new MatchingTimeExceededException();
				}
			}
		};
		try {
			matching.calculateMatching(oldFindings, newFindings, weightProvider, result);
		} catch (MatchingTimeExceededException e) {
			LOGGER.warn("Aborted max weight matching due to timeout for {} old findings and {} new findings. " +
					"Falling back to greedy heuristic!", oldFindings.size(), newFindings.size());
			// Pairs added before the timeout would be mixed with greedy pairs, so the partial
			// result is discarded.
			result.clear();
			// The greedy match runs on the same matching instance, after the abort.
			matching.greedyMatch(result);
		}
		return result;
	}

	/** Thrown when the time for matching is exceeded. */
	private static class MatchingTimeExceededException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Removes entries with duplicate findings IDs from the result, because when matching, findings should only be
	 * matched to one other finding, while findings in the "new" version can be matched multiple times.
	 */
	protected static PairList<TrackedFindingWithContext, TrackedFindingWithContext> removeDuplicateIdsFromMatching(
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedFindings) {
		Set<String> idsInUse = new HashSet<>();
		// Set.add returns false for an ID already seen, so only the first pair per old finding ID
		// is kept and later pairs with that ID are dropped; new findings may still repeat.
		return trackedFindings.stream().filter(findingsPair -> idsInUse.add(findingsPair.getFirst().getFinding().getId()))
				.collect(PairList.toPairList());
	}
}
