package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link ITokenMatcher} that checks the text of a {@link IToken} for a set of text.
 */
/* package */ class TokenTextTokenMatcher implements ITokenMatcher {

	private final Set<String> texts;

	TokenTextTokenMatcher(Collection<String> texts) {
		// Copied, so later changes to the argument have no effect. Comparison is exact and
		// case-sensitive.
		this.texts = HashSet.newHashSet(texts.size());
		this.texts.addAll(texts);
	}

	@Override
	public boolean matches(IToken token) {
		return texts.contains(token.getText());
	}

	@Override
	public String humanReadable() {
		return "(texts: " + texts + ")";
	}
}
