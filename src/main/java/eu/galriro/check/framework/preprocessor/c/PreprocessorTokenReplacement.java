package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.List;

/**
 * A replacement the preprocessor makes in the token list of a file: the
 * original tokens from the start index (inclusive) to the end index
 * (exclusive) are replaced by the replacement tokens (a macro expansion, or
 * nothing for inactive conditional code). Directives that could not be
 * processed are reported with an error message and no replacement.
 */
public final class PreprocessorTokenReplacement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The index of the first replaced original token. */
	public final int originalTokensStartIndex;

	/** The index after the last replaced original token. */
	public final int originalTokensEndIndex;

	/** The replacement tokens. */
	public final List<IToken> replacementTokens;

	/** The error message if the directive or invocation could not be processed, else null. */
	public final String errorMessage;

	/** Constructor. */
	public PreprocessorTokenReplacement(int originalTokensStartIndex, int originalTokensEndIndex,
			List<IToken> replacementTokens, String errorMessage) {
		this.originalTokensStartIndex = originalTokensStartIndex;
		this.originalTokensEndIndex = originalTokensEndIndex;
		this.replacementTokens = List.copyOf(replacementTokens);
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "[" + originalTokensStartIndex + ", " + originalTokensEndIndex + ") -> " + replacementTokens.size()
				+ " tokens" + (errorMessage == null ? "" : " (error: " + errorMessage + ")");
	}
}
