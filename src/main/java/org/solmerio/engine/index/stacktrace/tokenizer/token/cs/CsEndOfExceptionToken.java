package org.solmerio.engine.index.stacktrace.tokenizer.token.cs;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/**
 * This Token marks the border of two Exceptions in cs.
 */
public class CsEndOfExceptionToken implements IStacktraceToken {

	@Override
	public EStacktraceTokenType getTokenType() {
		// Carries no data; the token type alone marks where one exception ends and the next
		// begins.
		return EStacktraceTokenType.CS_END_OF_EXCEPTION;
	}
}
