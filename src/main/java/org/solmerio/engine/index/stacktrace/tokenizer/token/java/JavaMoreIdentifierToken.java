package org.solmerio.engine.index.stacktrace.tokenizer.token.java;

import org.solmerio.engine.index.stacktrace.tokenizer.EStacktraceTokenType;
import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/** This Token represents the identifier for more inner causes in a Stacktrace. */
public class JavaMoreIdentifierToken implements IStacktraceToken {

	/** The amount of stacktraces in the identifier. */
	private final String amount;

	public JavaMoreIdentifierToken(String amount) {
		// The amount is kept as raw text, not parsed to a number, so any string is accepted,
		// including empty or non-numeric ones.
		this.amount = amount;
	}

	public String getAmount() {
		return amount;
	}

	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_MORE_IDENTIFIER;
	}
	
	@Override
	public String toString() {
		return "MoreIdentifierToken [amount=" + amount + "]";
	}
}
