package org.solmerio.engine.service.resource;

import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utility methods shared by the resource services and the metric retrieval strategies. */
public final class ResourceServiceUtils {

	private ResourceServiceUtils() {
		// utility class
	}

	/**
	 * Extends the values of the given entry (and of its children) in place by the default values of the schema
	 * entries the entry has no values for yet, so that the entry matches the given schema. Entries that already hold
	 * at least as many values as the schema has entries are left unchanged.
	 */
	public static void adjustSchemaEntries(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();
		int schemaSize = schema.getEntries().size();
		if (values.length >= schemaSize) {
			return;
		}
		Object[] additionalValues = new Object[schemaSize - values.length];
		for (int i = 0; i < additionalValues.length; i++) {
			additionalValues[i] = schema.getEntry(values.length + i).getValueType().getDefaultValue();
		}
		entry.setValues(CollectionUtils.concatenateArrays(values, additionalValues));
		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap().entrySet()) {
			entry.setChildMetrics(childEntry.getKey(),
					CollectionUtils.concatenateArrays(childEntry.getValue(), additionalValues));
		}
	}
}
