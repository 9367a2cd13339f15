package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** One match of a group of a {@link TokenPattern}: the tokens matched by the group's element. */
public class MatchGroupElement {

	/** The matched tokens. */
	private final List<IToken> tokens;

	/** The index of the first matched token in the matched list. */
	private final int startIndex;

	/** Constructor. */
	public MatchGroupElement(List<IToken> tokens, int startIndex) {
		this.tokens = tokens;
		this.startIndex = startIndex;
	}

	/** Returns the matched tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the index of the first matched token in the matched list. */
	public int getStartIndex() {
		return startIndex;
	}

	/** Returns the texts of the matched tokens joined without separator. */
	public String concatTokenTexts() {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			builder.append(token.getText());
		}
		return builder.toString();
	}
}
