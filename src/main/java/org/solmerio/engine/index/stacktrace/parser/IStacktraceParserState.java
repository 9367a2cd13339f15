package org.solmerio.engine.index.stacktrace.parser;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/**
 * A state in the stacktrace parser.
 * <p>
 * Note that most implementations of this interface are per-language
 * implementation parts and are not necessarily transferable to different
 * stacktrace language formats.
 * <p>
 * Each parser state is responsible for
 * <ul>
 * <li>Determining the next parser state given a specific
 * {@link IStacktraceToken}</li>
 * <li>By simulating a <b>deterministic finite automaton</b> implicitly, the
 * parser state also restricts the set of valid tokens for the current parser
 * state</li>
 * <li>Filling a {@link Stacktrace} instance correspondingly</li>
 * </ul>
 * <p>
 * Note that the ordering of both the parser states (via state transitions to
 * successor instances) as well as tokens (see
 * {@link IStacktraceParserState#getValidTokenTypes()}) is relevant to successful
 * parsing of an input stacktrace.
 */
public interface IStacktraceParserState {

	/**
	 * Gets the set of tokens that are valid in the current state. This is
	 * typically a subset of all existing token types.
	 */
	EnumSet<EStacktraceTokenType> getValidTokenTypes();

	/**
	 * Handles the given token and adds necessary data to fill the
	 * {@link Stacktrace} object.
	 */
	void handleToken(Stacktrace stacktrace, IStacktraceToken token);

	/**
	 * Gets the next state, depending on the given token. Upon unsuccessful
	 * invocation, returns <code>null</code>.
	 */
	IStacktraceParserState getNextState(IStacktraceToken token);
}
