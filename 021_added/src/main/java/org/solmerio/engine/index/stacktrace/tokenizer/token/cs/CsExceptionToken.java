package org.solmerio.engine.index.stacktrace.tokenizer.token.cs;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/** Token for the exception line of a C# stacktrace. */
public class CsExceptionToken implements IStacktraceToken {

	/** The name of the exception. */
	private final String exceptionName;

	/** The message of the exception (may be null). */
	private final String exceptionMessage;

	/** Constructor. */
	public CsExceptionToken(String exceptionName, String exceptionMessage) {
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
		return EStacktraceTokenType.CS_EXCEPTION;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CsExceptionToken [exceptionName=" + exceptionName + ", exceptionMessage=" + exceptionMessage + "]";
	}
}
