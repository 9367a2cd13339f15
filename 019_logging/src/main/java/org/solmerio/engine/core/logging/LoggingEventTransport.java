package org.solmerio.engine.core.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A data transport wrapper class for {@link SolmeRioLoggingEvent}s.
 * 
 * This class is here to facilitate the transport of these objects over the
 * wire.
 */
public class LoggingEventTransport implements Serializable {

	/** Version ID */
	private static final long serialVersionUID = 1L;

	/** The property for the current name of the run */
	private static final String PROCESSOR_NAME_PROPERTY_NAME = "processorName";

	/** The property for the error message of the event logged */
	private static final String MESSAGE_PROPERTY_NAME = "message";

	/** The property for the log level of the event logged */
	private static final String LEVEL_PROPERTY_NAME = "level";

	/** The property for the time the event was logged */
	private static final String TIME_PROPERTY_NAME = "time";

	/** The name of the run at the time this log message was written. */
	@JsonProperty(PROCESSOR_NAME_PROPERTY_NAME)
	private final String processorName;

	/** The message that was written in the logging event. */
	@JsonProperty(MESSAGE_PROPERTY_NAME)
	private String message;

	/** The log level of the event logged */
	@JsonProperty(LEVEL_PROPERTY_NAME)
	private final ELogLevel level;

	/** The time the event was logged */
	@JsonProperty(TIME_PROPERTY_NAME)
	private final long time;

	/**
	 * Creates a new {@link LoggingEventTransport} wrapping the given
	 * SolmeRioLoggingEvent.
	 */
	public LoggingEventTransport(SolmeRioLoggingEvent event) {
		// Delegates with the event's throwable so its stack trace ends up inside the message
		// string, since only the text is carried over the wire.
		this(event.getProcessorName(), event.getMessage(), event.getThrowable(),
				event.getLevel(), event.getTime());
	}

	/**
	 * Creates a new {@link LoggingEventTransport} from the given parameters.
	 */
	@JsonCreator
	public LoggingEventTransport(
			@JsonProperty(PROCESSOR_NAME_PROPERTY_NAME) String processorName,
			@JsonProperty(MESSAGE_PROPERTY_NAME) Object message,
			@JsonProperty(LEVEL_PROPERTY_NAME) ELogLevel level,
			@JsonProperty(TIME_PROPERTY_NAME) long time) {
		// Deserialized messages already contain any stack trace text, so no throwable is passed
		// on.
		this(processorName, message, null, level, time);
	}

	/**
	 * Creates a new {@link LoggingEventTransport} from the given parameters.
	 */
	public LoggingEventTransport(String processorName, Object message, Throwable throwable,
			ELogLevel level, long time) {
		this.processorName = processorName;
		// Passing null as the default keeps a missing message null instead of the text "null", so
		// the branch below can tell the two cases apart.
		this.message = Objects.toString(message, null);
		if (throwable != null) {
			String trace = StringUtils.obtainStackTrace(throwable);
			// With no message the trace stands alone; otherwise the result is the message, a line
			// separator, then the trace.
			if (this.message == null) {
				// If there was no message, add the whole throwable
				this.message = trace;
			} else {
				// If we got both, concatenate
				this.message += StringUtils.LINE_SEPARATOR + trace;
			}

		}
		this.level = level;
		this.time = time;
	}

	/** Returns the name of the run at the time the message was written. */
	public String getProcessorName() {
		return processorName;
	}

	/** Returns the logged message. */
	public String getMessage() {
		return message;
	}

	/** Returns the log level of the event. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the time the event was logged. */
	public long getTime() {
		return time;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// May return null when the event had neither message nor throwable.
		return message;
	}

}
