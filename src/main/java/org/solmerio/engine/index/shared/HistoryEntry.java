package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** A value of an entry of a historized store together with the timestamp at which it was stored. */
public class HistoryEntry<T extends Serializable> {

	/** The timestamp at which the value was stored. */
	private final long timestamp;

	/** The value. */
	private final T value;

	/** Constructor. */
	public HistoryEntry(long timestamp, T value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	/** Returns the {@link #timestamp}. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the {@link #value}. */
	public T getValue() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return timestamp + ": " + value;
	}
}
