package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

/** The tokens of a file included with {@code #include}, with the file's uniform path. */
public final class IncludedTokens {

	/** The empty result for includes that could not be resolved. */
	private static final IncludedTokens EMPTY = new IncludedTokens(null, Collections.emptyList());

	/** The uniform path of the included file (null if not resolved). */
	private final String uniformPath;

	/** The tokens of the included file. */
	private final List<IToken> tokens;

	/** Constructor. */
	public IncludedTokens(String uniformPath, List<IToken> tokens) {
		this.uniformPath = uniformPath;
		this.tokens = tokens;
	}

	/** Returns the result for an unresolved include. */
	public static IncludedTokens empty() {
		return EMPTY;
	}

	/** Returns whether the include was not resolved. */
	public boolean isEmpty() {
		return uniformPath == null;
	}

	/** Returns the uniform path of the included file (null if not resolved). */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the tokens of the included file. */
	public List<IToken> getTokens() {
		return tokens;
	}
}
