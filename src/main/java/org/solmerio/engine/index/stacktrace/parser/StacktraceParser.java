package org.solmerio.engine.index.stacktrace.parser;

import java.util.List;

import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/**
 * Drives the language-specific state machine over a token list, starting from one initial state.
 */
public class StacktraceParser {

	private final IStacktraceParserState initialState;

	public static class StacktraceParserException extends Exception {
		private static final long serialVersionUID = 1L;

		public StacktraceParserException(final String message) {
			super(message);
		}
	}

	/**
	 * @see IStacktraceParserState
	 * @param initialState
	 *            the language-specific initial parser state. Must not be
	 *            <code>null</code>.
	 */
	public StacktraceParser(IStacktraceParserState initialState) {
		this.initialState = initialState;
	}

	/**
	 * Parses the given list of stacktrace tokens to a {@link Stacktrace}.
	 * 
	 * @throws StacktraceParserException
	 *             if the given token list is inconsistent with the expected
	 *             input format of the given supported language.
	 */
	public Stacktrace parse(List<IStacktraceToken> tokens) throws StacktraceParserException {
		Stacktrace stacktrace = new Stacktrace();
		// Every parse call restarts from the same initial state instance, so states must not keep
		// per-parse data between calls.
		IStacktraceParserState state = initialState;

		for (IStacktraceToken token : tokens) {
			// One token outside the current state's valid set aborts the whole parse, and the
			// partly filled stacktrace is discarded.
			if (!state.getValidTokenTypes().contains(token.getTokenType())) {
				throw new StacktraceParserException("Illegal token: " + token);
			}

			state.handleToken(stacktrace, token);
			// The input may end in any state, so a trace cut short after its exception line still
			// parses. A null next state fails with a NullPointerException on the following token.
			state = state.getNextState(token);
		}
		return stacktrace;
	}
}
