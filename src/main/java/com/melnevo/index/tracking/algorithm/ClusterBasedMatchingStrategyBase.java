package com.melnevo.index.tracking.algorithm;

import static java.lang.Math.abs;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.algo.MaxWeightMatching.IWeightProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class for all matching algorithms that are based on clustering. */
public abstract class ClusterBasedMatchingStrategyBase extends TrackedFindingContextMatchingStrategyBase {

	/**
	 * Weights are based on line distance, so the matching prefers pairs that are close together,
	 * while the same-file bonus takes precedence.
	 */
	private final IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider = new ExactMatchingWeightProvider();

	/** Constructor */
	protected ClusterBasedMatchingStrategyBase(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		super(oldElements, newElements, logger);
	}

	@Override
	protected PairList<TrackedFinding, TrackedFinding> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContexts,
			UnmodifiableSet<TrackedFindingWithContext> newFindingContexts) {
		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();

		ListMap<String, TrackedFindingWithContext> oldCluster = clusterByRepresentation(oldFindingContexts);
		ListMap<String, TrackedFindingWithContext> newCluster = clusterByRepresentation(newFindingContexts);

		Set<String> commonKeys = CollectionUtils.intersectionSet(oldCluster.getKeys(), newCluster.getKeys());
		for (String key : commonKeys) {
			List<TrackedFindingWithContext> oldFindings = oldCluster.getCollection(key);
			List<TrackedFindingWithContext> newFindings = newCluster.getCollection(key);

			PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = new PairList<>();
			// A single pair per key needs no weighting and is matched directly, skipping the
			// matching calculation.
			if (oldFindings.size() == 1 && newFindings.size() == 1) {
				result.add(oldFindings.get(0), newFindings.get(0));
			} else {
				MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext> matching = new MaxWeightMatching<>();
				matching.calculateMatching(oldFindings, newFindings, weightProvider, result);
			}

			for (int i = 0; i < result.size(); i++) {
				trackingResult.add(result.getFirst(i).getFinding(), result.getSecond(i).getFinding());
			}
		}

		return trackingResult;
	}

	/** Clusters a list of findings by their representation */
	protected abstract ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings);

	/**
	 * Weight provider based on the distance of the start lines of two findings, with a bonus for findings whose
	 * elements are peers of each other.
	 */
	private class ExactMatchingWeightProvider
			implements IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> {

		private static final double SAME_FILE_WEIGHT_BONUS = 1000;

		@Override
		public double getConnectionWeight(TrackedFindingWithContext oldFinding, TrackedFindingWithContext newFinding) {
			// Weight shrinks with the line distance between the two findings.
			double weight = 1.0 / (1 + abs(oldFinding.getStartLine() - newFinding.getStartLine()));

			// compute if the new element is actually from the same file as the old element. If so, give a huge weight
			// bonus, since matches within the same file should always be preferred
			TrackedElement newElement = newElements.get(newFinding.getUniformPath());
			// Elements without a peer, or new paths unknown to the map, never receive the bonus.
			if (newElement != null && newElement.getPeerElement() != null) {
				String oldUniformPath = newElement.getPeerElement().getUniformPath();
				if (oldUniformPath.equals(oldFinding.getUniformPath())) {
					// The bonus of 1000 outweighs any distance-based weight, so same-file pairs
					// are preferred.
					weight += SAME_FILE_WEIGHT_BONUS;
				}
			}

			return weight;
		}
	}

}
