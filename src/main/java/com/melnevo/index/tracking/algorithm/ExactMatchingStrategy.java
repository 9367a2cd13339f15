package com.melnevo.index.tracking.algorithm;

import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A matching strategy which clusters findings by their exact representation and matches findings within the same
 * cluster.
 */
public class ExactMatchingStrategy extends ClusterBasedMatchingStrategyBase {

	/** Constructor */
	public ExactMatchingStrategy(Map<String, TrackedElement> oldElements, Map<String, TrackedElement> newElements,
			ILogger logger) {
		super(oldElements, newElements, logger);
	}

	/** Clusters a list of findings by their message and context */
	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			// The exact representation is used with argument false as the cluster key; only
			// findings with identical keys are matched against each other.
			clustered.add(finding.getExactRepresentation(false), finding);
		}
		return clustered;
	}

}
