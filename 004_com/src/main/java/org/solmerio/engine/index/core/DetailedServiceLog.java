package org.solmerio.engine.index.core;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * Class for detailed service log for specific time range.
 */
public class DetailedServiceLog extends DetailedLogEntryBase {

	/** {@usesSerializabilityDecoration} */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor.
	 */
	public DetailedServiceLog(long timestamp, Collection<LoggingEventTransport> loggingEvents) {
		// Adds no state of its own; timestamp and events are held entirely by the base class.
		super(timestamp, loggingEvents);
	}

}
