/*
 * Supplies the C# pieces to the shared factory. Parsing starts in the waiting-for-exception state,
 * and the tokenizer is limited to the three C# token types: exception, stack frame and end of
 * exception.
 */
package org.solmerio.engine.index.stacktrace.factory;

import java.util.EnumSet;

import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.parser.state.cs.CsWaitingForExceptionState;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;

/**
 * Stacktrace parser factory for the C# stacktrace.
 */
public class CsStacktraceParserComponentFactory extends StacktraceParserComponentFactory {

	@Override
	public IStacktraceParserState getInitialParserState() {
		// Each call returns a new instance, so each parser gets its own start state.
		return new CsWaitingForExceptionState();
	}

	@Override
	public EnumSet<EStacktraceTokenType> getTokenTypes() {
		return EnumSet.of(
				EStacktraceTokenType.CS_EXCEPTION,
				EStacktraceTokenType.CS_STACK_FRAME,
				EStacktraceTokenType.CS_END_OF_EXCEPTION);
	}
}
