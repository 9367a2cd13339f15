/*
 * Handles the C# state after an end-of-exception line. Only stack frame tokens are accepted, and
 * each becomes a StackFrame with a file-and-line Location appended to the last exception, keeping
 * the parser here. StacktraceParser rejects any other token before it reaches this state,
 * including a second end-of-exception or a new exception line. As a result, frames after the
 * marker extend the same exception rather than starting a new one.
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
 * Parser state after an end-of-exception line has been parsed. Accepts only
 * further C# stack frames, which are added to the last exception.
 */
public class CsFoundEndOfExceptionState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		// Being the only valid type, this makes a new exception line after the marker a parse
		// failure.
		return EnumSet.of(EStacktraceTokenType.CS_STACK_FRAME);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken token) {
		switch (token.getTokenType()) {
		case CS_STACK_FRAME:
			CsStackFrameToken stackFrameToken = (CsStackFrameToken) token;
			stacktrace.getLastException().add(
					StackFrame.withLocation(
							stackFrameToken.getClassName(),
							stackFrameToken.getMethodName(),
							new Location(
									stackFrameToken.getFileName(),
									stackFrameToken.getLineNumber())));
			break;
		default:
			break;
		}
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken token) {
		switch (token.getTokenType()) {
		case CS_STACK_FRAME:
			// The same instance is reused, so any number of frames may follow the marker.
			return this;
		default:
			return null;
		}
	}
}
