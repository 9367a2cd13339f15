/*
 * Starts C# parsing, where the first token must be an exception line. From it, an initial
 * ExceptionRepresentation with the token's name and message is added to the stacktrace, and the
 * parser then waits for a stack frame. No other C# state adds an exception, so every later frame
 * lands on this one through getLastException.
 */
package org.solmerio.engine.index.stacktrace.parser.state.cs;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.stacktrace.component.ExceptionRepresentation;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.cs.CsExceptionToken;

/**
 * Parser state which is responsible for when the first text is encountered
 * but no exception line has been parsed.
 */
public class CsWaitingForExceptionState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		// Any leading token other than an exception line makes StacktraceParser throw, which lets
		// the facade try the next language.
		return EnumSet.of(EStacktraceTokenType.CS_EXCEPTION);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken token) {
		switch (token.getTokenType()) {
		case CS_EXCEPTION:
			CsExceptionToken exceptionToken = (CsExceptionToken) token;
			stacktrace.add(ExceptionRepresentation.newInitialException(
					exceptionToken.getExceptionName(),
					exceptionToken.getExceptionMessage(),
					null));
			break;
		default:
			break;
		}
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken token) {
		switch (token.getTokenType()) {
		case CS_EXCEPTION:
			// A fresh state that insists on at least one frame before an end-of-exception marker
			// is accepted.
			return new CsWaitingForStackFrameState();
		default:
			return null;
		}
	}
}
