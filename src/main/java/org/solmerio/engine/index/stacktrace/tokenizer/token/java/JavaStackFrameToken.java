package org.solmerio.engine.index.stacktrace.tokenizer.token.java;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/** Token for a stack frame line ("at ...") of a Java stacktrace. */
public class JavaStackFrameToken implements IStacktraceToken {

	/** The fully qualified name of the class. */
	private final String className;

	/** The name of the method. */
	private final String methodName;

	/** The name of the source file (may be null if the frame names none). */
	private final String fileName;

	/** The line number in the source file (may be null if the frame names none). */
	private final Integer lineNumber;

	/** Constructor. */
	public JavaStackFrameToken(String className, String methodName, String fileName, Integer lineNumber) {
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	/** Returns the {@link #className}. */
	public String getClassName() {
		return className;
	}

	/** Returns the {@link #methodName}. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the {@link #fileName}. */
	public String getFileName() {
		return fileName;
	}

	/** Returns the {@link #lineNumber}. */
	public Integer getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_STACK_FRAME;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "StackFrameToken [className=" + className + ", methodName=" + methodName + ", fileName=" + fileName
				+ ", lineNumber=" + lineNumber + "]";
	}
}
