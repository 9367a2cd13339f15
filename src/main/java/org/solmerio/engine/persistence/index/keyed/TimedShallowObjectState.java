package org.solmerio.engine.persistence.index.keyed;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Helper class that represents the state of an object at some time, where the value for each key is separate.
 * 
 */
public class TimedShallowObjectState {
	/** The ID. */
	private final String id;

	/** The values over the key set. */
	private final SortedMap<Long, String>[] valuesOverTime;

	/** The frozen values (only present after a {@link #freezeAt(long)} call. */
	private final String[] frozenValues;

	/** Constructor. */
	public TimedShallowObjectState(String id, int size) {
		// size is the number of columns. Per-column maps are created lazily, so columns with no
		// inserts stay null.
		this.id = id;

		@SuppressWarnings("unchecked")
		SortedMap<Long, String>[] newValuesOverTime = new SortedMap[size];
		this.valuesOverTime = newValuesOverTime;
		this.frozenValues = new String[size];
	}

	/** Getter. */
	public String getId() {
		return id;
	}

	/**
	 * Insert value
	 * 
	 * @param keyIndex
	 *            the key index
	 * @param timestamp
	 *            the timestamp
	 * @param value
	 *            the value
	 */
	public void insert(int keyIndex, long timestamp, String value) {
		if (valuesOverTime[keyIndex] == null) {
			valuesOverTime[keyIndex] = new TreeMap<>();
		}
		// A second insert at the same timestamp overwrites the first. This is why insertion order
		// matters for equal timestamps.
		valuesOverTime[keyIndex].put(timestamp, value);
	}

	/**
	 * Batch insert values for the same key
	 * 
	 * @param keyIndex
	 *            the key index
	 * @param values
	 *            the values
	 */
	public void insertValues(int keyIndex, Map<Long, String> values) {
		// A null map is ignored and does not create the column map.
		if (values == null) {
			return;
		}
		if (valuesOverTime[keyIndex] == null) {
			valuesOverTime[keyIndex] = new TreeMap<>();
		}
		valuesOverTime[keyIndex].putAll(values);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(id);
		for (int i = 0; i < valuesOverTime.length; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(" " + i + "(");
			builder.append(valuesOverTime[i]);
			builder.append(")");
		}
		return builder.toString();
	}

	/**
	 * Returns the latest update for the given key index
	 * 
	 * @param keyIndex
	 *            the key index
	 */
	public String getLatestValue(int keyIndex) {
		// Expects at least one insert for keyIndex, since the map is created lazily. A latest
		// removal also returns null.
		SortedMap<Long, String> values = valuesOverTime[keyIndex];
		if (values.isEmpty()) {
			return null;
		}
		return values.get(values.lastKey());
	}

	/**
	 * Freezes the values of all columns at the given timestamp.
	 */
	public void freezeAt(long timestamp) {
		for (int i = 0; i < valuesOverTime.length; i++) {
			freezeAt(timestamp, i);
		}
	}

	/** Freeze values at a certain time. */
	private void freezeAt(long timestamp, int index) {
		if (valuesOverTime[index] == null) {
			frozenValues[index] = null;
		} else {
			// We take the last element of the head map, i.e. the latest value up to and including the timestamp
			SortedMap<Long, String> headMap = valuesOverTime[index].headMap(timestamp + 1);
			if (headMap.isEmpty()) {
				// A frozen null means either no entry yet or a removal at the latest time.
				frozenValues[index] = null;
			} else {
				frozenValues[index] = headMap.get(headMap.lastKey());
			}
		}
	}

	/** Getter. */
	public SortedMap<Long, String>[] getValuesOverTime() {
		// Returns the internal array, so changes by the caller affect this state.
		return valuesOverTime;
	}

	/** Returns the frozen value for a given key index or <code>null</code>. */
	public String getFrozenValue(int keyIndex) {
		return frozenValues[keyIndex];
	}

	/** Getter of all timestamps. */
	public Set<Long> getTimestamps() {
		// This is the union of the timestamps of all columns, without any order.
		Set<Long> result = new HashSet<>();
		for (SortedMap<Long, String> map : valuesOverTime) {
			if (map != null) {
				result.addAll(map.keySet());
			}
		}

		return result;
	}

	/** Returns true if at least one frozen value is not <code>null</code>. */
	public boolean hasNonNullFrozenValue() {
		for (int i = 0; i < frozenValues.length; i++) {
			if (frozenValues[i] != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Iterates the values over time in order while ignoring <code>null</code> values. This provides a
	 * read-only access.
	 */
	public void iterateValues(int columnIndex, BiConsumer<Long, String> callback) {
		// Same lazy-map precondition as getLatestValue. Visits timestamps in ascending order and
		// skips removals.
		SortedMap<Long, String> column = valuesOverTime[columnIndex];
		for (Long timestamp : column.keySet()) {
			String valueAtTimestamp = column.get(timestamp);
			if (valueAtTimestamp != null) {
				callback.accept(timestamp, valueAtTimestamp);
			}
		}
	}

	/** Returns the number of columns; see constructor for valid column indices. */
	public int columnCount() {
		return valuesOverTime.length;
	}

}
