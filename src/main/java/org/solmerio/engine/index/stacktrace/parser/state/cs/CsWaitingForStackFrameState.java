/*
 * Holds the C# parser right after the exception line, where at least one frame must come before an
 * end-of-exception marker. Only frame tokens are valid here, and each becomes a StackFrame with
 * class, method and a file-and-line Location, added to the last exception. The first such frame
 * moves the parser to CsFoundAtLeastOneStackFrameState. If the tokens run out in this state, parse
 * still returns the stacktrace, holding an exception with no frames.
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
 * Parser state which is responsible for when an exception was encountered but no stack frame has been parsed.
 */
public class CsWaitingForStackFrameState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		// An end-of-exception token here fails the whole parse with a StacktraceParserException.
		return EnumSet.of(EStacktraceTokenType.CS_STACK_FRAME);
	}

	@Override
	public void handleToken(Stacktrace stacktrace,
			IStacktraceToken token) {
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
	public IStacktraceParserState getNextState(
			IStacktraceToken token) {
		switch (token.getTokenType()) {
		case CS_STACK_FRAME:
			// Leaving after one frame is what lets the next state accept the end-of-exception
			// marker.
			return new CsFoundAtLeastOneStackFrameState();
		default:
			return null;
		}
	}
}
