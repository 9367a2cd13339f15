/*
 * Supplies the Java pieces to the shared factory. Parsing starts in the
 * waiting-for-initial-exception state, and the tokenizer is limited to the four Java token types:
 * initial exception, cause exception, stack frame and JAVA_MORE_IDENTIFIER.
 */
package org.solmerio.engine.index.stacktrace.factory;

import java.util.EnumSet;

import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.parser.state.java.JavaWaitingForInitialExceptionState;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;

/**
 * Stacktrace parser factory for the Java stacktrace.
 */
public class JavaStacktraceParserComponentFactory extends StacktraceParserComponentFactory {

	@Override
	public IStacktraceParserState getInitialParserState() {
		// Each call returns a new instance rather than one shared across parsers.
		return new JavaWaitingForInitialExceptionState();
	}

	@Override
	public EnumSet<EStacktraceTokenType> getTokenTypes() {
		return EnumSet.of(
				EStacktraceTokenType.JAVA_INITIAL_EXCEPTION,
				EStacktraceTokenType.JAVA_CAUSE_EXCEPTION,
				EStacktraceTokenType.JAVA_STACK_FRAME,
				EStacktraceTokenType.JAVA_MORE_IDENTIFIER);
	}
}
