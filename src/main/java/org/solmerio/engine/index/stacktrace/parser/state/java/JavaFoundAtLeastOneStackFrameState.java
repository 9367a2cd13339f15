/*
 * Third parser state for Java stack traces, entered once the current exception has received a
 * frame. It accepts another frame, a cause exception or a "... N more" line, records each into the
 * shared Stacktrace, and picks the next state from the same token type.
 */
package org.solmerio.engine.index.stacktrace.parser.state.java;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.stacktrace.component.ExceptionRepresentation;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.IStacktraceParserState;
import org.solmerio.engine.index.stacktrace.parser.util.JavaStacktraceParserUtils;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaMoreIdentifierToken;

public class JavaFoundAtLeastOneStackFrameState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.JAVA_CAUSE_EXCEPTION, EStacktraceTokenType.JAVA_STACK_FRAME,
				EStacktraceTokenType.JAVA_MORE_IDENTIFIER);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken token) {
		switch (token.getTokenType()) {
		case JAVA_CAUSE_EXCEPTION:
			stacktrace.add(JavaStacktraceParserUtils.createCauseExceptionFromJavaToken(token));
			break;
		case JAVA_MORE_IDENTIFIER:
			JavaMoreIdentifierToken moreIdentifierToken = (JavaMoreIdentifierToken) token;
			// A "... N more" line belongs to the newest exception: the last cause if any exists,
			// otherwise the initial exception.
			ExceptionRepresentation currentException = stacktrace.getInitialException();
			if (!stacktrace.getCauseExceptions().isEmpty()) {
				currentException = stacktrace.getCauseExceptions().get(stacktrace.getCauseExceptions().size() - 1);
			}
			// The tokenizer only lets amounts matching [1-9][0-9]* through, so "... 3 more" stores
			// 3; a count beyond int range would throw NumberFormatException here.
			currentException.setSkippedStackFrames(Integer.parseInt(moreIdentifierToken.getAmount()));
			break;
		case JAVA_STACK_FRAME:
			stacktrace.getLastException().add(JavaStacktraceParserUtils.createStackFrameFromJavaToken(token));
			break;
		default:
			// nothing to do
			break;
		}
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken token) {
		switch (token.getTokenType()) {
		case JAVA_CAUSE_EXCEPTION:
			return new JavaWaitingForStackFrameState();
		case JAVA_MORE_IDENTIFIER:
			// A skip count closes an exception's frame list, so only a new cause may follow.
			return new JavaWaitingForCauseExceptionState();
		case JAVA_STACK_FRAME:
			return new JavaFoundAtLeastOneStackFrameState();
		default:
			return null;
		}
	}

}
