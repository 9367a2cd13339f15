package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** A position in a list of tokens from which a {@link TokenPatternBase} reads while matching. */
public class TokenStream {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The position where matching started. */
	private final int start;

	/** The current position. */
	private int position;

	/** Constructor. */
	public TokenStream(List<IToken> tokens, int start) {
		this.tokens = tokens;
		this.start = start;
		this.position = start;
	}

	/** Returns whether all tokens are consumed. */
	public boolean isExhausted() {
		return position >= tokens.size();
	}

	/** Returns the current token without consuming it. */
	public IToken peekCurrent() {
		return tokens.get(position);
	}

	/** Returns the current token and moves to the next one. */
	public IToken next() {
		return tokens.get(position++);
	}

	/** Returns the current position. */
	public int getPosition() {
		return position;
	}

	/** Returns the position where matching started. */
	public int getStart() {
		return start;
	}

	/** Returns the tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}
}
