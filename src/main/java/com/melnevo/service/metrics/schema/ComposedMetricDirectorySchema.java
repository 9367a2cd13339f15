package com.melnevo.service.metrics.schema;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Composes multiple {@link MetricDirectorySchema} to on schema. */
public class ComposedMetricDirectorySchema {
	/**
	 * Entries are appended in the order first seen, so the schema an earlier add() contributes
	 * keeps its positions.
	 */
	private final MetricDirectorySchema mergedSchema = new MetricDirectorySchema();
	private final Set<String> usedMetricNames = new HashSet<>();

	/**
	 * Add a metricDirectorySchema which is merged with all previous schemas. Entries whose metric name was already
	 * added are ignored.
	 */
	public void add(MetricDirectorySchema metricDirectorySchema) {
		mergeWith(metricDirectorySchema);
	}

	private synchronized void mergeWith(MetricDirectorySchema metricDirectorySchema) {
		for (MetricDirectorySchemaEntry metricDirectorySchemaEntry : metricDirectorySchema.getEntries()) {
			// The first schema to contribute a metric name wins; a later entry with the same name
			// is dropped, even if it differs in type.
			if (!usedMetricNames.contains(metricDirectorySchemaEntry.getName())) {
				usedMetricNames.add(metricDirectorySchemaEntry.getName());
				mergedSchema.addEntry(metricDirectorySchemaEntry);
			}
		}
	}

	/**
	 * @return a merged {@link MetricDirectorySchema} where all previously added schemas have been merged.
	 */
	public MetricDirectorySchema getMergedResult() {
		// This returns the live instance, so an add() made after this call still changes the
		// returned schema.
		return mergedSchema;
	}
}
