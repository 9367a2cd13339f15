/*
 * Immutable token that carries the exception name, message and thread name from the first line of
 * a Java stacktrace. Consumers of IStacktraceToken tell it apart by its JAVA_INITIAL_EXCEPTION
 * type.
 */
package org.solmerio.engine.index.stacktrace.tokenizer.token.java;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/** Token for the initial exception line of a Java stacktrace. */
public class JavaInitialExceptionToken implements IStacktraceToken {

	private final String exceptionName;
	private final String exceptionMessage;
	private final String threadName;

	/**
	 * Arguments are stored without checks, so any of them may be null, and the matching getter
	 * then returns null.
	 */
	public JavaInitialExceptionToken(String exceptionName, String exceptionMessage,
			String threadName) {
		this.exceptionName = exceptionName;
		this.exceptionMessage = exceptionMessage;
		this.threadName = threadName;
	}

	public String getExceptionName() {
		return exceptionName;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getThreadName() {
		return threadName;
	}

	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_INITIAL_EXCEPTION;
	}
	
	
	@Override
	public String toString() {
		// This text is for debugging only; the token type is read through getTokenType.
		return "InitialExceptionToken [exceptionName=" + exceptionName + ", exceptionMessage=" + exceptionMessage
				+ ", threadName=" + threadName + "]";
	}
}
