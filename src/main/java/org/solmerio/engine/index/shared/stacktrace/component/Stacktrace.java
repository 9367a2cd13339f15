package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A parsed stacktrace: the initial exception and the chain of its cause exceptions, each with its stack frames.
 */
public class Stacktrace {

	/** The initial (outermost) exception, or null while none has been parsed. */
	@JsonProperty("initialException")
	@Nullable
	private ExceptionRepresentation initialException;

	/** The cause exceptions in the order of the trace. */
	@JsonProperty("causeExceptions")
	private final List<ExceptionRepresentation> causeExceptions = new ArrayList<>();

	/** Returns the {@link #initialException} (may be null). */
	public @Nullable ExceptionRepresentation getInitialException() {
		return initialException;
	}

	/** Sets the {@link #initialException}. */
	public void setInitialException(ExceptionRepresentation initialException) {
		this.initialException = initialException;
	}

	/** Returns the {@link #causeExceptions}; the list may be changed. */
	public List<ExceptionRepresentation> getCauseExceptions() {
		return causeExceptions;
	}

	/**
	 * Adds an exception: the first one added becomes the initial exception, every further one a cause exception.
	 */
	public void add(ExceptionRepresentation exception) {
		if (initialException == null) {
			initialException = exception;
		} else {
			causeExceptions.add(exception);
		}
	}

	/**
	 * Returns the exception parsed last: the last cause exception, or the initial exception if there are no causes.
	 */
	public @Nullable ExceptionRepresentation getLastException() {
		if (causeExceptions.isEmpty()) {
			return initialException;
		}
		return CollectionUtils.getLast(causeExceptions);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		List<ExceptionRepresentation> exceptions = new ArrayList<>();
		if (initialException != null) {
			exceptions.add(initialException);
		}
		exceptions.addAll(causeExceptions);
		for (ExceptionRepresentation exception : exceptions) {
			if (exception.isCause()) {
				result.append("Caused by: ");
			}
			result.append(exception).append('\n');
			for (StackFrame frame : exception.getStackFrames()) {
				result.append('\t').append(frame).append('\n');
			}
		}
		return result.toString();
	}
}
