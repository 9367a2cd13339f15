package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Matches symbols which are all lower case.
 */
/* package */ class AllLowercaseMatcher implements ITokenMatcher {

	/* package */ AllLowercaseMatcher() {
	}

	@Override
	public boolean matches(IToken token) {
		// Lowercasing leaves the text unchanged only if it has no uppercase letters. Digits and
		// symbols therefore also match, and an empty text matches too.
		return token.getText().toLowerCase().equals(token.getText());
	}

	@Override
	public String humanReadable() {
		return "<all lowercase>";
	}
}
