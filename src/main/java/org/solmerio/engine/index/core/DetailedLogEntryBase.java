package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for detailed log entries. All log entries hold a collection of
 * {@link LoggingEventTransport} entries.
 * 
 */
@ExportToJavaScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DetailedWorkerLog.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = DetailedJavaScriptErrorLog.class, name = "DetailedJavaScriptErrorLog"),
		@JsonSubTypes.Type(value = DetailedServiceLog.class, name = "DetailedServiceLog"),
		@JsonSubTypes.Type(value = DetailedWorkerLog.class, name = "DetailedWorkerLog") })
public abstract class DetailedLogEntryBase extends TimestampedObjectBase implements Serializable {

	/** Unique id */
	private static final long serialVersionUID = 1;

	/** JSON property name */
	protected static final String LOGGING_EVENTS_PROPERTY_NAME = "loggingEvents";

	/** The logging events for this log. */
	@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME)
	private final List<LoggingEventTransport> loggingEvents = new ArrayList<>();

	/**
	 * Constructor.
	 */
	public DetailedLogEntryBase(long timestamp, Collection<LoggingEventTransport> loggingEvents) {

		super(timestamp);
		// Copies the events into this entry's own list, so later changes to the caller's
		// collection do not affect it; a null collection fails here.
		this.loggingEvents.addAll(loggingEvents);
	}

	/** Returns the logging events which are stored in this log. */
	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		// Callers get a read-only view; the internal list stays owned by this entry.
		return CollectionUtils.asUnmodifiable(loggingEvents);
	}

	/**
	 * Returns <code>true</code> if any of the criteria returned by
	 * {@link #getFilterCriteria()} matches the given pattern.
	 */
	public final boolean matches(Pattern pattern) {

		// Null criteria are skipped, and find accepts a partial match, e.g. pattern "err" matches
		// the message "an error". Evaluation stops at the first hit.
		return getFilterCriteria().filter(Objects::nonNull).map(pattern::matcher).filter(Matcher::find).findAny()
				.isPresent();
	}

	/**
	 * Returns all those fields of this log entry that should be considered for matching
	 * the patterns. The default implementation returns the timestamp as well as the
	 * messages and processor names of the logging events.
	 */
	protected Stream<String> getFilterCriteria() {
		long timestamp = getTimestamp();
		// Both the raw milliseconds and the Date text in the default time zone are offered, so a
		// pattern can match either form.
		return Stream.concat(Stream.of(Long.toString(timestamp), new Date(timestamp).toString()),
				loggingEvents.stream().flatMap(event -> Stream.of(event.getMessage(), event.getProcessorName())));
	}

	/**
	 * Returns a human-readable textual representation of this log entry.
	 */
	public String getFormattedLogEntry() {

		StringBuilder logEntry = new StringBuilder();
		appendFields(logEntry);

		return logEntry.toString();
	}

	/**
	 * Append the fields of this object to the given (human-readable) string builder.
	 */
	protected void appendFields(StringBuilder builder) {
		// The default format is one line per event with level and message; subclasses may override
		// it.
		for (LoggingEventTransport event : loggingEvents) {
			builder.append("  ").append(event.getLevel()).append(" ");
			builder.append("  ").append(event.getMessage());
			builder.append("\n");
		}
	}
}
