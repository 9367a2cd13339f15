/*
 * Parser state reached after a "... N more" line: it accepts only a cause exception, appends it to
 * the stacktrace's cause list, and then waits for that cause's first frame.
 */
package org.solmerio.engine.index.stacktrace.parser.state.java;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.parser.util.JavaStacktraceParserUtils;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

public class JavaWaitingForCauseExceptionState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.JAVA_CAUSE_EXCEPTION);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken token) {
		stacktrace.getCauseExceptions().add(JavaStacktraceParserUtils.createCauseExceptionFromJavaToken(token));
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken token) {
		// Every token handled here is a cause, so the next state ignores the token and always
		// expects a frame.
		return new JavaWaitingForStackFrameState();
	}

}
