/*
 * Holds a service log's fields plus a critical event message, read and written by Jackson under
 * property names inherited from ShortServiceLog and ShortLogEntryBase. The message is added to the
 * filter criteria, so ShortLogEntryBase.matches can find it. It is also appended after the service
 * fields when getFormattedLogEntry builds the text, and the base appendErrorStatistics then adds
 * the counts.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.stream.Stream;

/**
 * Short version of a critical service log.
 */
public class ShortCriticalEventLog extends ShortServiceLog {

	private static final long serialVersionUID = 1L;

	/** Property name */
	private static final String EVENT_MESSAGE_PROPERTY_NAME = "eventMessage";

	/** Original critical event message */
	@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME)
	private final String eventMessage;

	/** Constructor. */
	@JsonCreator
	public ShortCriticalEventLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(TARGET_PROPERTY_NAME) String target,
			@JsonProperty(HTTP_METHOD_PROPERTY_NAME) String httpMethod,
			@JsonProperty(USERNAME_PROPERTY_NAME) String username,
			@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME) String eventMessage,
			@JsonProperty(PARAMETERS_PROPERTY_NAME) String parameters,
			@JsonProperty(ERROR_COUNT_PROPERTY_NAME) int errorCount,
			@JsonProperty(WARNING_COUNT_PROPERTY_NAME) int warningCount,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) String projectName) {
		// eventMessage sits between username and parameters in the JSON argument order but is kept
		// here; the other eight values go to ShortServiceLog in its own order.
		super(timestamp, target, httpMethod, username, parameters, errorCount, warningCount, projectName);
		this.eventMessage = eventMessage;
	}

	/**
	 * Alternative constructor which takes the data of the given service log and
	 * the critical event message as a single string
	 */
	public ShortCriticalEventLog(ShortServiceLog criticalService, String eventMessage, String projectName) {
		// Copies every field of the given log except its project name, which is replaced by the
		// projectName argument.
		super(criticalService.getTimestamp(), criticalService.getTarget(), criticalService.getHttpMethod(),
				criticalService.getUsername(), criticalService.getParameters(), criticalService.getErrorCount(),
				criticalService.getWarningCount(), projectName);
		this.eventMessage = eventMessage;
	}

	/** Returns the event message */
	public String getEventMessage() {
		return eventMessage;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// A pattern found only in the event message still matches; a null message is dropped by
		// the nonNull filter in matches instead of failing.
		return Stream.concat(super.getFilterCriteria(), Stream.of(eventMessage));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder stringBuilder) {
		super.appendFields(stringBuilder);
		// The resulting text order is formatted time, timestamp, project, target, method,
		// parameters, username, message, then the base error and warning counts; a null message
		// prints as "null".
		stringBuilder.append(eventMessage).append(" ");
	}

}
