package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class of log data sets that are exported in detail.
 */
public abstract class DetailedLogEntryBase implements Serializable {

	/** {@usesSerializabilityDecoration} */
	private static final long serialVersionUID = 1L;

	/**
	 * The begin timestamp of the time interval for the given event.
	 */
	@JsonProperty("timestamp")
	private long timestamp;

	/**
	 * Logging events that happened during the logging session for a given
	 * project, build and worker.
	 */
	@JsonProperty("loggingEvents")
	private final List<LoggingEventTransport> loggingEvents = new ArrayList<>();

	/**
	 * Default constructor.
	 */
	public DetailedLogEntryBase(long timestamp, Collection<LoggingEventTransport> loggingEvents) {
		this.timestamp = timestamp;
		// The events are copied into this entry's own list, so later changes to the passed
		// collection do not show up here; a null collection throws a NullPointerException.
		this.loggingEvents.addAll(loggingEvents);
	}

	/** Returns the time stamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the time stamp. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns the logging events. */
	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		// Callers only get a read-only list, so events can be added only through the constructor.
		return CollectionUtils.asUnmodifiable(loggingEvents);
	}

}
