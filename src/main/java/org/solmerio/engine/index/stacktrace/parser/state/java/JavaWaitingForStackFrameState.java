/*
 * Parser state that requires a stack frame right after an exception header or cause line, so a
 * header directly followed by another cause or by a skip line is not a valid token here. The frame
 * is attached to the exception returned by getLastException, after which the parser moves to the
 * state allowing more frames, causes or skip counts.
 */
package org.solmerio.engine.index.stacktrace.parser.state.java;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.parser.util.JavaStacktraceParserUtils;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

public class JavaWaitingForStackFrameState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.JAVA_STACK_FRAME);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken token) {
		stacktrace.getLastException().add(JavaStacktraceParserUtils.createStackFrameFromJavaToken(token));
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken token) {
		return new JavaFoundAtLeastOneStackFrameState();
	}

}
