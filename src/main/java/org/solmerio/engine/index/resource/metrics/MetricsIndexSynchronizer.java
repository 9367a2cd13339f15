package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Helper class to update the {@link MetricsIndex} for one or more partitions.
 */
public class MetricsIndexSynchronizer {

	/** The working commit's deltas */
	private final KeyDelta contentChanges;

	/** The metrics index */
	private final MetricsIndex metricsIndex;

	/** The partitions holding the values */
	private final List<String> partitions = new ArrayList<String>();

	/** The actual metrics values */
	private final List<PairList<String, Serializable>> values = new ArrayList<PairList<String, Serializable>>();

	/**
	 * Initializes helper class to update the {@link MetricsIndex}.
	 */
	public MetricsIndexSynchronizer(MetricsIndex metricsIndex,
			KeyDelta contentChanges) {
		this.metricsIndex = metricsIndex;
		this.contentChanges = contentChanges;
	}

	/**
	 * Add the metrics values for structure nodes. The keys of the {@link PairList} are
	 * the uniform paths of the {@link org.solmerio.engine.resource.IStructureNode}.
	 */
	public void addPartition(String partition,
			PairList<String, Serializable> values) {
		// Partitions and values are kept as parallel lists, and setValues requires both to have
		// the same length.
		this.partitions.add(partition);
		this.values.add(values);
	}

	/**
	 * Update the metrics index by first removing all metrics for the deleted keys
	 * and then adding all values from {@link #addPartition(String, PairList)}
	 */
	public void synchronize() throws StorageException {
		// Deletions are applied to every added partition before the writes. A path that is both
		// deleted and given a new value therefore ends up with the new value.
		metricsIndex.removeEntries(contentChanges.getDeletedKeysAsStrings(), partitions);
		metricsIndex.setValues(values, partitions);
	}

}
