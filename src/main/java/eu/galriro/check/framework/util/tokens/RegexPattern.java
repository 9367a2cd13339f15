package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

/** A pattern part that matches one token whose text contains a match of a regular expression. */
public class RegexPattern extends SingleTokenPatternBase {

	/** The expression. */
	private final Pattern pattern;

	/** Constructor. */
	public RegexPattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean matchesToken(IToken token) {
		return pattern.matcher(token.getText()).find();
	}
}
