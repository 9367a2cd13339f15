/*
 * Converts the three Java token kinds into stacktrace model objects for the parser states. Each
 * method checks the token's type with CCSMAssert before casting to the concrete token class, then
 * copies the token's fields into a factory call on ExceptionRepresentation or StackFrame.
 */
package org.solmerio.engine.index.stacktrace.parser.util;

import org.solmerio.engine.index.shared.stacktrace.component.ExceptionRepresentation;
import org.solmerio.engine.index.shared.stacktrace.component.Location;
import org.solmerio.engine.index.shared.stacktrace.component.StackFrame;
import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaCauseExceptionToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaInitialExceptionToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaStackFrameToken;
import org.solmerio.lib.commons.assertion.CCSMAssert;

public class JavaStacktraceParserUtils {

	public static ExceptionRepresentation createCauseExceptionFromJavaToken(IStacktraceToken token) {
		CCSMAssert.isTrue(token.getTokenType() == EStacktraceTokenType.JAVA_CAUSE_EXCEPTION,
				"Expected token of type JAVA_CAUSE_EXCEPTION");

		// The cast relies on the check above; in the token type enum only JavaCauseExceptionToken
		// is created for JAVA_CAUSE_EXCEPTION.
		JavaCauseExceptionToken causeExceptionToken = (JavaCauseExceptionToken) token;
		String exceptionName = causeExceptionToken.getExceptionName();
		String exceptionMessage = causeExceptionToken.getExceptionMessage();

		// The message is null when the line has no ": message" part, as in "Caused by:
		// java.io.IOException".
		return ExceptionRepresentation.newCauseException(exceptionName, exceptionMessage);
	}

	public static ExceptionRepresentation createInitialExceptionFromJavaToken(IStacktraceToken token) {
		CCSMAssert.isTrue(token.getTokenType() == EStacktraceTokenType.JAVA_INITIAL_EXCEPTION,
				"Expected token of type JAVA_INITIAL_EXCEPTION");

		JavaInitialExceptionToken initialExceptionToken = (JavaInitialExceptionToken) token;
		String exceptionMessage = initialExceptionToken.getExceptionMessage();
		String exceptionName = initialExceptionToken.getExceptionName();
		String threadName = initialExceptionToken.getThreadName();

		// Arguments go in name, message, thread order, which differs from the order they were read
		// in above.
		return ExceptionRepresentation.newInitialException(exceptionName, exceptionMessage, threadName);
	}

	public static StackFrame createStackFrameFromJavaToken(IStacktraceToken token) {
		CCSMAssert.isTrue(token.getTokenType() == EStacktraceTokenType.JAVA_STACK_FRAME,
				"Expected token of type JAVA_STACK_FRAME");

		JavaStackFrameToken javaStackFrameToken = (JavaStackFrameToken) token;
		String className = javaStackFrameToken.getClassName();
		String methodName = javaStackFrameToken.getMethodName();
		String fileName = javaStackFrameToken.getFileName();
		Integer lineNumber = javaStackFrameToken.getLineNumber();
		// File name and line number come from the same regex alternative in the tokenizer, so both
		// are set or both are null; "at a.B.c(Native Method)" yields neither and gives a frame
		// without location.
		if (fileName != null && lineNumber != null) {
			return StackFrame.withLocation(className, methodName, new Location(fileName, lineNumber));
		} else {
			return StackFrame.withoutLocation(className, methodName);
		}
	}

}
