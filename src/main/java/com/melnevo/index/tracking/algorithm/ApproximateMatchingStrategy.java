/*
 * Pairs old findings with new ones by approximate similarity. Both sides are grouped by normalized
 * message, and each message present on both sides is solved as a maximum weight matching. The
 * weight of a pair blends how much the two findings share in content fragments and in their pre-
 * and post-context. The same weight provider feeds the matching and then filters its result, so
 * only pairs at or above the similarity threshold reach the tracking result.
 */
package com.melnevo.index.tracking.algorithm;

import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.algo.MaxWeightMatching.IWeightProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A matching strategy that compares findings sharing the same normalized message by the similarity of their content
 * and context and matches them by maximum weight matching.
 */
public class ApproximateMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/**
	 * Applied twice: the weight provider turns any lower weight into 0, and performMatching drops
	 * every returned pair whose recomputed weight is below it.
	 */
	private static final double MIN_SIMILARITY = 0.61;
	private final IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider = new ApproximateMatchingWeightProvider();

	public ApproximateMatchingStrategy(Map<String, TrackedElement> oldElements, Map<String, TrackedElement> newElements,
			ILogger logger) {
		super(oldElements, newElements, logger);
	}

	@Override
	protected PairList<TrackedFinding, TrackedFinding> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingContext) {
		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();

		ListMap<String, TrackedFindingWithContext> oldCluster = clusterByMessage(oldFindingContext);
		ListMap<String, TrackedFindingWithContext> newCluster = clusterByMessage(newFindingContext);

		Set<String> commonKeys = CollectionUtils.intersectionSet(oldCluster.getKeys(), newCluster.getKeys());
		// A message that occurs on only one side yields no candidates and so no pairs.
		for (String key : commonKeys) {
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = matchFindingsBySimilarity(
					oldCluster.getCollection(key), newCluster.getCollection(key));

			for (int i = 0; i < result.size(); i++) {
				TrackedFindingWithContext oldFinding = result.getFirst(i);
				TrackedFindingWithContext newFinding = result.getSecond(i);

				// The weight is recomputed here because the matching result carries only the
				// pairs, not their weights.
				if (weightProvider.getConnectionWeight(oldFinding, newFinding) < MIN_SIMILARITY) {
					// drop the bad ones
					continue;
				}

				trackingResult.add(oldFinding.getFinding(), newFinding.getFinding());
			}
		}
		return trackingResult;
	}

	private PairList<TrackedFindingWithContext, TrackedFindingWithContext> matchFindingsBySimilarity(
			List<TrackedFindingWithContext> oldFindings, List<TrackedFindingWithContext> newFindings) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = new PairList<>();
		// Sizes are held as doubles so the product below cannot overflow int.
		double n = min(oldFindings.size(), newFindings.size());
		double m = max(oldFindings.size(), newFindings.size());

		// The cost grows with the cube of the smaller group. For example, 300 old and 400 new
		// findings give 300^3 * 400 = 1.08e10, which is above the limit. Such a group is skipped,
		// so none of its findings are matched here.
		double expectedCost = n * n * n * m;
		if (expectedCost > 10000000000.0) {
			// discard too expensive comparisons
			return result;
		}

		MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext> matchingCalculator = new MaxWeightMatching<>();
		matchingCalculator.calculateMatching(oldFindings, newFindings, weightProvider, result);
		return result;
	}

	/** Clusters a list of findings by their normalized message */
	private static ListMap<String, TrackedFindingWithContext> clusterByMessage(Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			clustered.add(finding.getNormalizedMessage(), finding);
		}
		return clustered;
	}

	private class ApproximateMatchingWeightProvider
			implements IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> {

		@Override
		public double getConnectionWeight(TrackedFindingWithContext oldFinding, TrackedFindingWithContext newFinding) {
			// Pre- and post-context count equally, each contributing half of the context
			// similarity.
			double contextWeight = 0.5 * (unitSimilarity(oldFinding.getPreContext(), newFinding.getPreContext())
					+ unitSimilarity(oldFinding.getPostContext(), newFinding.getPostContext()));
			double contentWeight = unitSimilarity(oldFinding.getContent(), newFinding.getContent());
			int contextSize = oldFinding.getPreContext().size() + oldFinding.getPostContext().size()
					+ newFinding.getPreContext().size() + newFinding.getPostContext().size();

			int contentSize = oldFinding.getContentLength() + newFinding.getContentLength();
			// Raising contentSize to at least contextSize gives content at least half the final
			// weight.
			contentSize = Math.max(contentSize, contextSize);

			// This is a size-weighted average. For example, contextWeight 0.4, contentWeight 0.9,
			// contextSize 8 and content lengths summing to 4 (raised to 8) give (3.2 + 7.2) / 16 =
			// 0.65, which is kept.
			double weight = (contextWeight * contextSize + contentWeight * contentSize) / (contextSize + contentSize);
			if (weight < MIN_SIMILARITY) {
				return 0;
			}
			return weight;
		}

		private double unitSimilarity(List<TrackedUnit> units1, List<TrackedUnit> units2) {
			CounterSet<String> fragments1 = extractFragments(units1);
			CounterSet<String> fragments2 = extractFragments(units2);

			// Dividing by the larger total keeps the result in [0, 1] and penalizes size
			// differences.
			int maxSize = max(fragments1.getTotal(), fragments2.getTotal());
			// Two empty unit lists count as dissimilar rather than identical.
			if (maxSize == 0) {
				// no fragments to compare
				return 0;
			}

			int commonFragments = 0;
			// This is a multiset overlap. For example, {a:2, b:1} against {a:1, b:3} gives
			// min(2,1) + min(1,3) = 2 over max(3, 4) = 4, which is 0.5.
			for (String key : fragments1.getKeys()) {
				commonFragments += min(fragments1.getValue(key), fragments2.getValue(key));
			}

			return ((double) commonFragments) / ((double) maxSize);
		}

		private CounterSet<String> extractFragments(List<TrackedUnit> units) {
			// Repeated fragments are counted, including when they repeat across units, so
			// repetition affects the overlap.
			CounterSet<String> fragments = new CounterSet<>();
			for (TrackedUnit unit : units) {
				for (String fragment : unit.getContentFragments()) {
					fragments.inc(fragment);
				}
			}
			return fragments;
		}
	}

}
