package org.solmerio.engine.index.stacktrace.tokenizer.token;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;

/** Token interface for Stacktraces. */
public interface IStacktraceToken {

	/** Get the {@link EStacktraceTokenType} that matches the implementation. */
	EStacktraceTokenType getTokenType();
}
