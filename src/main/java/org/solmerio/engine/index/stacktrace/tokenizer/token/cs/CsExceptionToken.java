package org.solmerio.engine.index.stacktrace.tokenizer.token.cs;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaCauseExceptionToken;

/** Token for the exception line of a C# stacktrace. It holds the same data as a Java "Caused by" line. */
public class CsExceptionToken extends JavaCauseExceptionToken {

	/** Constructor. */
	public CsExceptionToken(String exceptionName, String exceptionMessage) {
		super(exceptionName, exceptionMessage);
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.CS_EXCEPTION;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CsExceptionToken [exceptionName=" + getExceptionName() + ", exceptionMessage=" + getExceptionMessage()
				+ "]";
	}
}
