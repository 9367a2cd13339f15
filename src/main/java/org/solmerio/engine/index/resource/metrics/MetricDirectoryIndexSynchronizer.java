/*
 * Receives exactly one metrics index, together with its key delta, as a processor parameter. It
 * stores the index and the converted keys in fields of the base synchronizer, which does the
 * aggregation work.
 */
package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;

/** Synchronizer for the metric directory index. */
@ASolmeRioProcessor(description = "Collects metrics from different sources (indexes) "
		+ "and provides an aggregated view for these metrics.")
public class MetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** Sets the metrics index and its changes. */
	@ASolmeRioParameter(name = "metrics", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the metrics that are to be aggregated.")
	public void setMetricsIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the metrics.") MetricsIndex metricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the metrics index.") KeyDelta metricsChanges) {

		this.metricsIndex = metricsIndex;
		// Added and changed keys share one converted list of changed entries, while deleted keys
		// are converted separately into removed entries.
		this.changedEntries = MetricsIndex.convertKeys(metricsChanges.getAddedOrChangedKeysAsStrings());
		this.removedEntries = MetricsIndex.convertKeys(metricsChanges.getDeletedKeysAsStrings());
	}
}
