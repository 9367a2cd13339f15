package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One exception of a {@link Stacktrace} (the initial exception or one of its causes) with its stack frames.
 */
public class ExceptionRepresentation {

	/** The name (usually the fully qualified class name) of the exception. */
	@JsonProperty("exceptionName")
	private final String exceptionName;

	/** The message of the exception, or null if the trace shows none. */
	@JsonProperty("exceptionMessage")
	@Nullable
	private final String exceptionMessage;

	/** The name of the thread the exception occurred in; only known for some initial exceptions. */
	@JsonProperty("threadName")
	@Nullable
	private final String threadName;

	/** Whether this is a cause exception (as opposed to the initial one). */
	@JsonProperty("cause")
	private final boolean cause;

	/** The stack frames of this exception, innermost first. */
	@JsonProperty("stackFrames")
	private final List<StackFrame> stackFrames = new ArrayList<>();

	/**
	 * The number of frames the trace omits for this exception because they are the same as in the enclosing
	 * exception (Java's "... N more").
	 */
	@JsonProperty("skippedStackFrames")
	private int skippedStackFrames;

	/** Constructor. */
	@JsonCreator
	private ExceptionRepresentation(@JsonProperty("exceptionName") String exceptionName,
			@JsonProperty("exceptionMessage") @Nullable String exceptionMessage,
			@JsonProperty("threadName") @Nullable String threadName, @JsonProperty("cause") boolean cause) {
		this.exceptionName = exceptionName;
		this.exceptionMessage = exceptionMessage;
		this.threadName = threadName;
		this.cause = cause;
	}

	/** Creates the initial (outermost) exception of a stacktrace. The thread name may be null. */
	public static ExceptionRepresentation newInitialException(String exceptionName, @Nullable String exceptionMessage,
			@Nullable String threadName) {
		return new ExceptionRepresentation(exceptionName, exceptionMessage, threadName, false);
	}

	/** Creates a cause exception of a stacktrace. */
	public static ExceptionRepresentation newCauseException(String exceptionName, @Nullable String exceptionMessage) {
		return new ExceptionRepresentation(exceptionName, exceptionMessage, null, true);
	}

	/** Adds a stack frame at the end. */
	public void add(StackFrame stackFrame) {
		stackFrames.add(stackFrame);
	}

	/** Returns the {@link #stackFrames}. */
	public List<StackFrame> getStackFrames() {
		return stackFrames;
	}

	/** Returns the {@link #exceptionName}. */
	public String getExceptionName() {
		return exceptionName;
	}

	/** Returns the {@link #exceptionMessage} (may be null). */
	public @Nullable String getExceptionMessage() {
		return exceptionMessage;
	}

	/** Returns the {@link #threadName} (may be null). */
	public @Nullable String getThreadName() {
		return threadName;
	}

	/** Returns whether this is a cause exception. */
	public boolean isCause() {
		return cause;
	}

	/** Returns the {@link #skippedStackFrames}. */
	public int getSkippedStackFrames() {
		return skippedStackFrames;
	}

	/** Sets the {@link #skippedStackFrames}. */
	public void setSkippedStackFrames(int skippedStackFrames) {
		this.skippedStackFrames = skippedStackFrames;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String result = exceptionName;
		if (exceptionMessage != null) {
			result += ": " + exceptionMessage;
		}
		return result;
	}
}
