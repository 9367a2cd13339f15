package com.melnevo.index.tracking.algorithm;

import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A matching strategy for findings with an analysis timestamp, which are identified only by their normalized message.
 */
public class ExternalFindingsMatchingStrategy extends ClusterBasedMatchingStrategyBase {

	/** Constructor */
	public ExternalFindingsMatchingStrategy(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		super(oldElements, newElements, logger);
	}

	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			// Findings with a timestamp of zero or less never form clusters and so are never
			// matched by this strategy.
			if (finding.getFinding().getAnalysisTimestamp() <= 0) {
				// findings without analysis timestamp are excluded
				continue;
			}

			// Clustering by normalized message only means that any findings with that message are
			// matched by line distance and the same-file bonus.
			clustered.add(finding.getNormalizedMessage(), finding);
		}
		return clustered;
	}

}
