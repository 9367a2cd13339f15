package org.solmerio.engine.core.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Transport class for a single logging entry. Stores the important properties, but removes
 * potential classes that can cause de/serialization errors. This should contain enough
 * information to display the message to the user.
 */
@IndexValueClass
public class LoggingEventTransport implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String THREAD_CONTEXT_ADDITIONAL_CONTEXT_FIELD = "context";
	private static final String MESSAGE_PROPERTY_NAME = "message";
	private static final String LEVEL_PROPERTY_NAME = "level";
	private static final String TIME_PROPERTY_NAME = "time";
	private static final String THREAD_PROPERTY_NAME = "thread";
	private static final String CONTEXT_DATA_PROPERTY_NAME = "context";

	/**
	 * Key of the context data entry holding the name of the processor (or other source) that
	 * logged the event; processors run with this entry in their {@link ThreadContext}.
	 */
	public static final String PROCESSOR_NAME_CONTEXT_FIELD = "processorName";

	/** Processor name returned for events that have none. */
	private static final String UNKNOWN_PROCESSOR_NAME = "n/a";

	@JsonProperty(MESSAGE_PROPERTY_NAME)
	@SuppressWarnings("PMD.UnnecessaryModifier")
	private final String message;

	@JsonProperty(LEVEL_PROPERTY_NAME)
	@SuppressWarnings("PMD.UnnecessaryModifier")
	private final ELogLevel level;

	@JsonProperty(TIME_PROPERTY_NAME)
	@SuppressWarnings("PMD.UnnecessaryModifier")
	private final long time;

	@Nullable
	@JsonProperty(THREAD_PROPERTY_NAME)
	@SuppressWarnings("PMD.UnnecessaryModifier")
	private final String thread;

	@JsonProperty(CONTEXT_DATA_PROPERTY_NAME)
	@SuppressWarnings("PMD.UnnecessaryModifier")
	private final Map<String, String> contextData;

	@JsonCreator
	public LoggingEventTransport(@JsonProperty(MESSAGE_PROPERTY_NAME) String message,
			@JsonProperty(LEVEL_PROPERTY_NAME) ELogLevel level,
			@JsonProperty(TIME_PROPERTY_NAME) long time,
			@Nullable @JsonProperty(THREAD_PROPERTY_NAME) String thread,
			@Nullable @JsonProperty(CONTEXT_DATA_PROPERTY_NAME) Map<String, String> contextData) {
		this.message = message;
		this.level = level;
		this.time = time;
		this.thread = thread;
		// The context map is copied so later changes by the caller do not leak into this instance;
		// a null map becomes an empty map.
		this.contextData = Optional.ofNullable(contextData).<Map<String, String>>map(HashMap::new)
				.orElseGet(Collections::emptyMap);
	}

	/** Creates an event logged by the given processor (or other source), at the given time. */
	public LoggingEventTransport(String processorName, Object message, ELogLevel level, long time) {
		this(processorName, message, null, level, time);
	}

	/**
	 * Creates an event logged by the given processor (or other source), at the given time. The
	 * stack trace of the throwable, if any, is appended to the message.
	 */
	public LoggingEventTransport(String processorName, Object message, @Nullable Throwable throwable, ELogLevel level,
			long time) {
		this(joinMessageAndStackTrace(message, throwable), level, time, null,
				Collections.singletonMap(PROCESSOR_NAME_CONTEXT_FIELD, processorName));
	}

	/** Returns the message text followed by the stack trace of the throwable (each if present). */
	private static String joinMessageAndStackTrace(Object message, @Nullable Throwable throwable) {
		StringJoiner fullMessage = new StringJoiner(StringUtils.LINE_SEPARATOR);
		if (message != null) {
			fullMessage.add(message.toString());
		}
		if (throwable != null) {
			fullMessage.add(StringUtils.obtainStackTrace(throwable));
		}
		return fullMessage.toString();
	}

	public static LoggingEventTransport of(String message, ELogLevel level) {
		// Captures the current time, the thread name and a snapshot of the ThreadContext at the
		// moment of the call.
		return new LoggingEventTransport(message, level, System.currentTimeMillis(), Thread.currentThread().getName(),
				ThreadContext.getContext());
	}

	/**
	 * Returns a new instance of this class with the message modified by the given operator.
	 */
	public LoggingEventTransport withMessageBy(UnaryOperator<String> messageOperator) {
		// The operator must return a string, which is stored as is. All other fields are carried
		// over unchanged.
		return new LoggingEventTransport(messageOperator.apply(message), level, time, thread, contextData);
	}

	public String getMessage() {
		return message;
	}

	public ELogLevel getLevel() {
		return level;
	}

	public long getTime() {
		return time;
	}

	/** Returns the name of the processor (or other source) that logged the event, or "n/a". */
	public String getProcessorName() {
		String processorName = contextData.get(PROCESSOR_NAME_CONTEXT_FIELD);
		if (processorName == null) {
			return UNKNOWN_PROCESSOR_NAME;
		}
		return processorName;
	}

	@Override
	public String toString() {
		return message;
	}

	/**
	 * Takes a list of {@link LogEvent} and transforms to melnevo internal format ({@link LoggingEventTransport}).
	 */
	public static List<LoggingEventTransport> convertFromLog4j(Collection<LogEvent> logEvents) {
		return CollectionUtils.map(logEvents, LoggingEventTransport::convertFromLog4j);
	}

	private static LoggingEventTransport convertFromLog4j( LogEvent event) {
		// Only plain values are kept, so the result can be serialized without log4j classes.
		return new LoggingEventTransport(extractMessage(event), ELogLevel.forLog4jLevel(event.getLevel()),
				event.getTimeMillis(), event.getThreadName(), event.getContextData().toMap());
	}

	private static String extractMessage(LogEvent event) {
		// Each part that is present goes on its own line, giving message, then "[Context: x]",
		// then the stack trace. If all parts are absent the result is an empty string.
		StringJoiner fullMessage = new StringJoiner(StringUtils.LINE_SEPARATOR);
		String message = event.getMessage().getFormattedMessage();
		if (message != null) {
			fullMessage.add(message);
		}
		String context = event.getContextData().getValue(THREAD_CONTEXT_ADDITIONAL_CONTEXT_FIELD);
		if (context != null) {
			fullMessage.add("[Context: " + context + "]");
		}
		Throwable thrown = event.getThrown();
		if (thrown != null) {
			fullMessage.add(StringUtils.obtainStackTrace(thrown));
		}
		return fullMessage.toString();
	}
}
