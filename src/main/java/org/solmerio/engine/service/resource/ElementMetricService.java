package org.solmerio.engine.service.resource;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service returning metric for a file or directory. */
@ASolmeRioService(id = "metrics", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the metric values for a resource or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectoryEntry or List<MetricDirectoryEntry>", description = "Returns the metric values for the resource provided after the slash. For recursive queries, returns a list with all metric values of resources found in the sub-tree. The returned metrics are to be interpreted with respect to a schema, which can be queried using an explicit parameter.")
public class ElementMetricService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, BadRequestException {
		if (recursive) {
			// A recursive request returns a flat list of every entry under the prefix, and each
			// entry is padded up to the current schema.
			MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, historyAccessOption);
			List<MetricDirectoryEntry> entries = index.getEntriesStartingWith(uniformPath).extractSecondList();
			adjustSchemaInEntries(entries, uniformPath);
			return entries;
		}

		// Issue metric paths are answered from issue data at the requested timestamp, or at the
		// current time if none is given, without using the metric directory index.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return IssueMetricQueryUtils.getIssueMetricEntry(uniformPath, historyAccessOption.getTimestampOrNow(),
					getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		}

		MetricDirectoryEntry entry = getDirectMetricDirectoryEntry(uniformPath, historyAccessOption);
		if (entry == null) {
			// If the path has no entry at the requested version but does exist at the default
			// branch head, an empty placeholder is returned; only a path missing in both throws.
			MetricDirectoryEntry latestEntry = getDirectMetricDirectoryEntry(uniformPath, readDefaultBranchHead());
			if (latestEntry == null) {
				throw new BadRequestException("Path not found: " + uniformPath);
			}
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		}
		removeArtificialPaths(uniformPath, entry);
		return entry;
	}

	/** Removes artificial paths */
	private static void removeArtificialPaths(String uniformPath, MetricDirectoryEntry entry) {
		// The synthetic architectures child is hidden only from the root entry, where the path is
		// empty.
		if (uniformPath.isEmpty()) {
			entry.removeChild("-architectures-");
		}
	}

	/**
	 * Adapts the metric directory entries to the current {@link MetricDirectorySchema}, i.e. entries with fewer values
	 * than the schema are extended by the default values of the missing schema entries.
	 */
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries, String uniformPath) throws StorageException {
		if (entries.isEmpty()) {
			return;
		}
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		// Padding is computed once from the first entry and applied to all of them, which assumes
		// every entry has the same number of values; padding is skipped when that count is already
		// at least the schema size.
		Object values[] = entries.get(0).getValues();
		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			for (MetricDirectoryEntry entry : entries) {
				updateEntry(newValues, entry);
			}
		}
	}

	/**
	 * Calculates the difference to the current schema
	 */
	private static Object[] calculateDeltaToSchema(MetricDirectorySchema schema, Object values[]) {
		// Schema entries beyond the stored values are filled with their type defaults; for
		// example, 3 stored values and a 5-entry schema gives defaults for schema entries 3 and 4.
		Object newValues[] = new Object[schema.getEntries().size() - values.length];
		for (int i = 0; i < newValues.length; i++) {
			newValues[i] = schema.getEntry(values.length + i).getValueType().getDefaultValue();
		}
		return newValues;
	}

	/**
	 * Update the {@link MetricDirectoryEntry}'s values with the new derived schema. Can also be used to update children
	 * accordingly.
	 */
	private static void updateEntry(Object[] newAdditionalValues, MetricDirectoryEntry entry) {
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(), newAdditionalValues));
		// Child metric arrays receive the same padding so they stay aligned with the padded parent
		// values.
		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap().entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(childEntry.getValue(), newAdditionalValues);
			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}

	/**
	 * Returns the metric directory entry for the provided uniform path. Directly before returning the value the schema
	 * stored for our project is checked. If there are new schema entries the directory entry is updated to match the
	 * schema.
	 */
	public MetricDirectoryEntry getDirectMetricDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, historyAccessOption);
		MetricDirectoryEntry entry = index.getValue(uniformPath);
		// The root always yields an entry, even when the index holds none; any other unknown path
		// yields null.
		if (entry == null && StringUtils.isEmpty(uniformPath)) {
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		} else if (entry != null) {
			// The schema is read with unbranched access, so a branched request uses the
			// project-wide schema.
			MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath, getProjectStorageSystem(),
					historyAccessOption.cloneToUnbranchedAccessOption());
			entry = adjustSchemaEntries(schema, entry);
		}
		return entry;
	}

	/** Returns an empty {@link MetricDirectoryEntry} for the provided UniformPath and an empty child inside */
	private static MetricDirectoryEntry createEmptyMetricDirectoryEntry(String uniformPath) {
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, emptySchema);
		// The placeholder has one child named "empty" with no values, so callers always see at
		// least one child.
		entry.insertOrUpdateChild(new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/**
	 * Checks if the requested schema and the schema of the entry have different numbers of entries. If so adjust them
	 * with the information of the provided {@link MetricDirectorySchema}.
	 */
	private static MetricDirectoryEntry adjustSchemaEntries(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Object values[] = entry.getValues();
		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}
		return entry;
	}

}
