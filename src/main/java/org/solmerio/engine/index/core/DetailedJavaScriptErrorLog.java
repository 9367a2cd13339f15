/*
 * Holds a detailed log of JavaScript errors, made of a timestamp and its logging events. It adds
 * no fields or behavior of its own, so matching and formatting come from DetailedLogEntryBase.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Class representation for detailed JavaScript error logs.
 *
 */


@ExportToJavaScript
public class DetailedJavaScriptErrorLog extends DetailedLogEntryBase {

	/** Unique id */
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public DetailedJavaScriptErrorLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME) Collection<LoggingEventTransport> loggingEvents) {

		// The base class copies the events into its own list.
		super(timestamp, loggingEvents);
	}
}
