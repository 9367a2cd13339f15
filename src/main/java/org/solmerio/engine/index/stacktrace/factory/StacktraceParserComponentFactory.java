package org.solmerio.engine.index.stacktrace.factory;

import java.util.EnumSet;

import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.StacktraceTokenizer;

/**
 * Provides flexible factory methods for a parser and a tokenizer.
 * <p>
 * Parser and tokenizer consist of several interdependent components.
 * By calling {@link #getParser()} all dependencies are resolved.
 * By calling {@link #getTokenizer()} all dependencies are resolved.
 */
public abstract class StacktraceParserComponentFactory {

	/** 
	 * Upon successful invocation, may not return <code>null</code>.
	 */
	public StacktraceTokenizer getTokenizer() {
		// Builds the tokenizer from the subclass's token types. Those types must cover every type
		// the initial state and its successors accept.
		return new StacktraceTokenizer(getTokenTypes());
	}

	/** 
	 * Upon successful invocation, may not return <code>null</code>.
	 */
	public StacktraceParser getParser() {
		// In the shown subclasses each call gets a new initial state, so separate parsers do not
		// share a state instance.
		return new StacktraceParser(getInitialParserState());
	}

	/**
	 * Gets the initial parser state for the given language. Each state is
	 * responsible for consuming valid tokens.
	 * 
	 * @see IStacktraceParserState
	 */
	protected abstract IStacktraceParserState getInitialParserState();

	/**
	 * Gets the expected set of tokens for a given stacktrace language.
	 */
	protected abstract EnumSet<EStacktraceTokenType> getTokenTypes();
}
