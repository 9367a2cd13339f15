package org.solmerio.engine.index.stacktrace.tokenizer;

import java.util.function.Function;
import java.util.regex.Matcher;

import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.cs.CsEndOfExceptionToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.cs.CsExceptionToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.cs.CsStackFrameToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaCauseExceptionToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaInitialExceptionToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaMoreIdentifierToken;
import org.solmerio.engine.index.stacktrace.tokenizer.token.java.JavaStackFrameToken;

/**
 * Line patterns for the tokenizer. Each regex must match a whole trimmed line, and the creation
 * function reads the named groups from that match.
 */
public enum EStacktraceTokenType {
	/**
	 * <code>Exception in thread "test" java.lang.IllegalArgumentException: a
	 * message</code>
	 */
	JAVA_INITIAL_EXCEPTION(JavaInitialExceptionToken.class,
			"(Exception in thread \\\"(?<threadName>[^\"]+)\\\" )?(?<exceptionName>[^\\s\\:]+)(\\: (?<exceptionMessage>.*))?",
			matcher -> {
				// The thread group is optional; it is null for traces printed without an
				// "Exception in thread" prefix.
				String threadName = matcher.group("threadName");
				String exceptionName = matcher.group("exceptionName");
				// Null when the line has no ": message" part. The name cannot contain whitespace
				// or colons, so the first colon separates it from the message.
				String exceptionMessage = matcher.group("exceptionMessage");

				return new JavaInitialExceptionToken(exceptionName, exceptionMessage, threadName);
			}),
	/**
	 * <code>Caused by: java.lang.ClassNotFoundException: a message</code>
	 */
	JAVA_CAUSE_EXCEPTION(JavaCauseExceptionToken.class,
			"Caused by\\: (?<exceptionName>[^\\s\\:]+)(\\: (?<exceptionMessage>.*))?", matcher -> {
				String exceptionName = matcher.group("exceptionName");
				String exceptionMessage = matcher.group("exceptionMessage");

				return new JavaCauseExceptionToken(exceptionName, exceptionMessage);
			}),
	/** <code>at org.solmerio.test.Test.test(Test.java:26)</code> */
	JAVA_STACK_FRAME(JavaStackFrameToken.class,
			"at (?<className>.+)\\.(?<methodName>.+)\\(((?<fileName>.+\\..+)\\:(?<lineNumber>[1-9][0-9]*)|(?<unknownSource>.*))\\)",
			matcher -> {
				// The greedy class group takes everything up to the last dot before the
				// parenthesis, e.g. "org.solmerio.test.Test" and "test".
				String className = matcher.group("className");
				String methodName = matcher.group("methodName");
				String fileName = matcher.group("fileName");

				Integer lineNumber = null;
				if (matcher.group("lineNumber") != null) {
					// Cannot fail on format because the regex only admits digits starting with
					// 1-9, though a very long number overflows int and throws.
					lineNumber = Integer.parseInt(matcher.group("lineNumber"));
				}

				return new JavaStackFrameToken(className, methodName, fileName, lineNumber);
			}),
	/** <code>... 3 more</code> */
	JAVA_MORE_IDENTIFIER(JavaMoreIdentifierToken.class, "\\.{3} (?<amount>[1-9][0-9]*) more", matcher -> {
		String amount = matcher.group("amount");

		return new JavaMoreIdentifierToken(amount);
	}),
	/**
	 * <code>System.Exception: a message</code>
	 */
	CS_EXCEPTION(CsExceptionToken.class, "(?<name>.+?)\\: (?<message>.+)", matcher -> {
		String exceptionName = matcher.group("name");
		String exceptionMessage = matcher.group("message");

		return new CsExceptionToken(exceptionName, exceptionMessage);
	}),
	/**
	 * <code>at HelloClass.Method() in Hello.cs:line 12</code>
	 */
	CS_STACK_FRAME(CsStackFrameToken.class,
			"at (?<className>([^\\.]+\\.)*[^\\.]+)\\.\\.?(?<methodName>[^\\.]+)\\(.*\\) in (?<fileName>.+)\\:line (?<lineNumber>[1-9][0-9]*)",
			matcher -> {
				String className = matcher.group("className");
				String methodName = matcher.group("methodName");
				String fileName = matcher.group("fileName");

				Integer lineNumber = Integer.parseInt(matcher.group("lineNumber"));

				return new CsStackFrameToken(className, methodName, fileName, lineNumber);
			}),
	/** <code>--- End of inner exception stack trace ---</code> */
	CS_END_OF_EXCEPTION(CsEndOfExceptionToken.class, "--- End of inner exception stack trace ---",
			matcher -> {
				return new CsEndOfExceptionToken();
			});

	/** The token class to be created for this token type. */
	private final Class<? extends IStacktraceToken> tokenClass;

	/**
	 * The regular expression used for "tokenization" of a specified stacktrace.
	 */
	private final String regularExpression;

	/** Function to create a token of the respective type. */
	private final Function<Matcher, ? extends IStacktraceToken> tokenCreationFunction;

	/** Returns the token creation function. */
	public Function<Matcher, ? extends IStacktraceToken> getTokenCreationFunction() {
		return tokenCreationFunction;
	}

	/**
	 *
	 * @param tokenClass
	 *            The {@link #tokenClass}.
	 * @param regularExpression
	 *            The {@link #regularExpression}.
	 * @param tokenCreationFunction
	 *            The {@link #tokenCreationFunction}
	 */
	private <T extends IStacktraceToken> EStacktraceTokenType(Class<T> tokenClass, String regularExpression,
			Function<Matcher, T> tokenCreationFunction) {
		this.tokenClass = tokenClass;
		this.regularExpression = regularExpression;
		this.tokenCreationFunction = tokenCreationFunction;
	}

	/** Returns the {@link #regularExpression}. */
	public String getRegularExpression() {
		return regularExpression;
	}

	/** Returns the {@link #tokenClass}. */
	public Class<? extends IStacktraceToken> getTokenClass() {
		return tokenClass;
	}

}
