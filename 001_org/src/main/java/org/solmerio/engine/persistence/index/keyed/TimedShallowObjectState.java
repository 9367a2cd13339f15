package org.solmerio.engine.persistence.index.keyed;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Represents a shallow object state that has changed over time
 */
public class TimedShallowObjectState {

	/** Object id */
	private final String id;

	/**
	 * Does not contain duplicate values, since we only store changes, see
	 * {@link KeyedObjectIndexBase}.
	 */
	@SuppressWarnings("unchecked")
	private final SortedMap<Long, String>[] valuesOverTime;

	/** Freezed values of this shallow object state */
	private final String[] frozenValues;

	/** Constructor */
	/* package */TimedShallowObjectState(String id, int size) {
		this.id = id;
		// Maps are created lazily on first insert. A null slot means the column has no entry for
		// this object.
		this.valuesOverTime = new SortedMap[size];
		this.frozenValues = new String[size];

	}

	/** Returns the id */
	public String getId() {
		return id;
	}

	/**
	 * Inserts a value at a specific time.
	 * <p>
	 * null-values are short-hand for not set.
	 */
	/* package */void insert(int index, long timestamp, String value) {
		if (valuesOverTime[index] == null) {
			valuesOverTime[index] = new TreeMap<>();
		}
		// A second insert at the same timestamp replaces the earlier value.
		valuesOverTime[index].put(timestamp, value);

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
	 * Returns the latest value or null if no row exists or the row is
	 * unavailable.
	 */
	public String getLatestValue(int index) {
		SortedMap<Long, String> values = valuesOverTime[index];

		if (values == null || values.isEmpty()) {
			return null;
		}

		// The latest entry can itself be null, meaning the value was un-set.
		return values.get(values.lastKey());
	}

	/**
	 * Freezes the state of all values of this state at the given timestamp.
	 */
	public void freezeAt(long timestamp) {
		for (int i = 0; i < valuesOverTime.length; i++) {
			freezeAt(timestamp, i);
		}
	}

	/**
	 * Freezes one value in this state at a timestamp
	 */
	public void freezeAt(long timestamp, int index) {
		if (valuesOverTime[index] == null) {
			frozenValues[index] = null;
			return;
		}

		SortedMap<Long, String> headMap = valuesOverTime[index]
				.headMap(timestamp + 1);
		if (headMap.isEmpty()) {
			frozenValues[index] = null;
		} else {
			frozenValues[index] = headMap.get(headMap.lastKey());
		}

	}

	/**
	 * Returns the frozen value, i.e. the last set or un-set value at the frozen
	 * timestamp
	 */
	public String getFrozenValue(int index) {
		return frozenValues[index];
	}

	/** Returns all timestamps with a change of one of the columns */
	public Set<Long> getTimestamps() {
		Set<Long> result = new HashSet<>();

		for (SortedMap<Long, String> map : valuesOverTime) {
			if (map != null) {
				result.addAll(map.keySet());
			}
		}

		return result;
	}

	/** Is true if any frozen value is non-null */
	public boolean hasNonNullFrozenValue() {
		for (int i = 0; i < frozenValues.length; i++) {
			// Un-set entries freeze to null and do not count.
			if (frozenValues[i] != null) {
				return true;
			}
		}

		return false;
	}
}
