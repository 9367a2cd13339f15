/*
 * Starting parser state for a Java stack trace: it accepts only the header line, stores it as the
 * stacktrace's initial exception, and then requires at least one frame before anything else.
 */
package org.solmerio.engine.index.stacktrace.parser.state.java;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.parser.util.JavaStacktraceParserUtils;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

public class JavaWaitingForInitialExceptionState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.JAVA_INITIAL_EXCEPTION);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken token) {
		// The thread name stays null when the header has no "Exception in thread" prefix, as in
		// "java.lang.IllegalStateException: msg".
		stacktrace.setInitialException(JavaStacktraceParserUtils.createInitialExceptionFromJavaToken(token));
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken token) {
		return new JavaWaitingForStackFrameState();
	}

}
