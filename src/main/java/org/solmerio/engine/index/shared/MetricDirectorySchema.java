package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Schema of the values contained in a {@link MetricDirectory}. Each schema consists of a fixed number of
 * {@link MetricDirectorySchemaEntry}s.
 */
@ExportToJavaScript
public class MetricDirectorySchema implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = 1;

	/** The metric index position to return when no mapping can be found (Similar to String#indexOf) */
	public static final int NOT_AVAILABLE_VALUE_POSITION = -1;

	/** Directory metrics. */
	@JsonProperty("entries")
	private final List<MetricDirectorySchemaEntry> entries = new ArrayList<>();

	/**
	 * A map from metric name to index in {@link #entries}. This is transient and should only be accessed via
	 * {@link #getValuePosition}. It is lazily filled.
	 */
	private transient Map<String, Integer> metricNameToIndex;

	/** Adds a metric entry to this directory. */
	public void addEntry(MetricDirectorySchemaEntry entry) {
		// The name index must be dropped on every add, otherwise getValuePosition would not find
		// the new name.
		entries.add(entry);
		// invalidate metricNameToIndex
		metricNameToIndex = null;
	}

	/** Get the entry at the specified index. */
	public MetricDirectorySchemaEntry getEntry(int index) {
		return entries.get(index);
	}

	/** Gets the complete list of entries. */
	public UnmodifiableList<MetricDirectorySchemaEntry> getEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/**
	 * Return the number of entries.
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * For a given metric name, get the value position in which any value corresponding to the metric would be stored.
	 * Returns {@link #NOT_AVAILABLE_VALUE_POSITION} if no such mapping is available.
	 */
	public int getValuePosition(String name) {
		// fill on demand
		if (metricNameToIndex == null) {
			// The field is transient, so after Java deserialization it is null and gets rebuilt
			// here. If two entries share a name, the later index wins.
			metricNameToIndex = new HashMap<>();
			for (int i = 0; i < entries.size(); ++i) {
				metricNameToIndex.put(entries.get(i).getName(), i);
			}
		}
		Integer result = metricNameToIndex.get(name);
		if (result == null) {
			// As with String#indexOf returning -1, callers must check for this before indexing a
			// value array.
			return NOT_AVAILABLE_VALUE_POSITION;
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return entries.toString();
	}
}
