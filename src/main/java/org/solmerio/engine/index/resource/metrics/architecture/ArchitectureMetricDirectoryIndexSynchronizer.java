/*
 * Feeds the architecture metrics index into the aggregating base synchronizer. Its single setter,
 * required exactly once, stores the index and converts the index's key delta into the changed and
 * removed entries held by the base class.
 */
package org.solmerio.engine.index.resource.metrics.architecture;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/** {@SolmeRio.Doc} */
@ASolmeRioProcessor(description = "Collects architecture metrics from different "
		+ "sources (indexes) and provides an aggregated view for these metrics.")
public class ArchitectureMetricDirectoryIndexSynchronizer extends
		MetricDirectoryIndexSynchronizerBase {

	/** Name of the architecture metrics index */
	public static final String ARCHITECTURE_METRICS_INDEX_NAME = "architecture-metrics";

	/** Sets the architecture metrics index. */
	@ASolmeRioParameter(name = "architecture-metrics", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the metrics that are to be aggregated.")
	public void setMetricsIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the metrics.") MetricsIndex metricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the metrics index.") KeyDelta metricsChanges) {
		this.metricsIndex = metricsIndex;
		// Added or changed keys arrive as strings and go through MetricsIndex.convertKeys before
		// being stored, so they are kept in the converted key form.
		changedEntries = MetricsIndex.convertKeys(metricsChanges
				.getAddedOrChangedKeysAsStrings());
		// Deleted keys get the same conversion, so both lists hold keys in one form.
		removedEntries = MetricsIndex.convertKeys(metricsChanges
				.getDeletedKeysAsStrings());
	}

}
