package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

/**
 * Matches a symbol by name and checks if it follows the {@link Pattern} provided.
 */
/* package */ class RegexMatcher implements ITokenMatcher {

	private final Pattern compiledPattern;

	public RegexMatcher(Pattern regexPattern) {
		this.compiledPattern = regexPattern;
	}

	@Override
	public boolean matches(IToken token) {
		// Uses matches(), so the pattern must cover the entire token text, not only part of it.
		return compiledPattern.matcher(token.getText()).matches();
	}

	@Override
	public String humanReadable() {
		return "<pattern: " + compiledPattern.pattern() + ">";
	}

}
