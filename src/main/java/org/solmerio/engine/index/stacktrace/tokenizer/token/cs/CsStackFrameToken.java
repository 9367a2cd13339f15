package org.solmerio.engine.index.stacktrace.tokenizer.token.cs;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaStackFrameToken;

/**
 * Token for a stack frame line ("at ... in file:line n") of a C# stacktrace. It holds the same data as a Java stack
 * frame.
 */
public class CsStackFrameToken extends JavaStackFrameToken {

	/** Constructor. */
	public CsStackFrameToken(String className, String methodName, String fileName, Integer lineNumber) {
		super(className, methodName, fileName, lineNumber);
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.CS_STACK_FRAME;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Cs" + super.toString();
	}
}
