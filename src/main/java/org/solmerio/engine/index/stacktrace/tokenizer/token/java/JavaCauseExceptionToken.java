package org.solmerio.engine.index.stacktrace.tokenizer.token.java;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/** Token for a "Caused by" line of a Java stacktrace. */
public class JavaCauseExceptionToken implements IStacktraceToken {

	/** The name of the exception. */
	private final String exceptionName;

	/** The message of the exception (may be null). */
	private final String exceptionMessage;

	/** Constructor. */
	public JavaCauseExceptionToken(String exceptionName, String exceptionMessage) {
		this.exceptionName = exceptionName;
		this.exceptionMessage = exceptionMessage;
	}

	/** Returns the {@link #exceptionName}. */
	public String getExceptionName() {
		return exceptionName;
	}

	/** Returns the {@link #exceptionMessage}. */
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_CAUSE_EXCEPTION;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CauseExceptionToken [exceptionName=" + exceptionName + ", exceptionMessage=" + exceptionMessage + "]";
	}
}
