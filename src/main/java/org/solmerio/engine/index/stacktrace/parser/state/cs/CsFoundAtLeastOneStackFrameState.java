/*
 * Handles the C# state reached after the first frame. Each further frame token becomes a
 * StackFrame with class, method and a file-and-line Location, appended to the most recently added
 * exception, and the parser stays here. An end-of-exception token records nothing and moves the
 * parser to CsFoundEndOfExceptionState.
 */
package org.solmerio.engine.index.stacktrace.parser.state.cs;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.stacktrace.component.Location;
import org.solmerio.engine.index.shared.stacktrace.component.StackFrame;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.cs.CsStackFrameToken;

/**
 * Parser state after at least one C# stack frame has been parsed. Accepts
 * further stack frames or an end-of-exception line.
 */
public class CsFoundAtLeastOneStackFrameState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		// StacktraceParser rejects every other token type with a StacktraceParserException before
		// handleToken runs, so during parsing only these two reach this state.
		return EnumSet.of(
				EStacktraceTokenType.CS_STACK_FRAME,
				EStacktraceTokenType.CS_END_OF_EXCEPTION);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken token) {
		switch (token.getTokenType()) {
		case CS_STACK_FRAME:
			// The cast relies on every CS_STACK_FRAME token being a CsStackFrameToken.
			CsStackFrameToken stackFrameToken = (CsStackFrameToken) token;
			stacktrace.getLastException().add(
					StackFrame.withLocation(
							stackFrameToken.getClassName(),
							stackFrameToken.getMethodName(),
							new Location(
									stackFrameToken.getFileName(),
									stackFrameToken.getLineNumber())));
			break;
		// End-of-exception adds no data; its only effect is the state change in getNextState.
		default:
			break;
		}
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken token) {
		switch (token.getTokenType()) {
		case CS_STACK_FRAME:
			// Returning the same instance loops on consecutive frames; three more frame lines keep
			// the parser here and append three frames.
			return this;
		case CS_END_OF_EXCEPTION:
			return new CsFoundEndOfExceptionState();
		default:
			return null;
		}
	}
}
