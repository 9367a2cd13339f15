/*
 * Holds a detailed service log, made of a timestamp and its logging events. All storage, matching
 * and formatting come from DetailedLogEntryBase, since nothing is overridden.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Detailed service logs.
 * 
 */


@ExportToJavaScript
public class DetailedServiceLog extends DetailedLogEntryBase {

	/** Unique id */
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public DetailedServiceLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME) Collection<LoggingEventTransport> loggingEvents) {

		// The events are copied into the base class list, so later changes to the caller's
		// collection do not affect this log.
		super(timestamp, loggingEvents);
	}
}
