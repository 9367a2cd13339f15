package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Matches symbols which begin with a specified prefix, ignoring case.
 */
/* package */ class PrefixMatcher implements ITokenMatcher {

	private final String prefix;

	public PrefixMatcher(String prefix) {
		// Lowercased once here, so matching is case-insensitive. An empty prefix matches every
		// token.
		this.prefix = prefix.toLowerCase();
	}

	@Override
	public boolean matches(IToken token) {
		return token.getText().toLowerCase().startsWith(prefix);
	}

	@Override
	public String humanReadable() {
		return "<prefix: " + prefix + ">";
	}

}
