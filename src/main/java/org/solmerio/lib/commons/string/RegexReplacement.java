package org.solmerio.lib.commons.string;

import java.io.Serializable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** A compiled regular expression and the replacement for its matches. */
public class RegexReplacement implements IRegexReplacement, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The pattern. */
	private final Pattern pattern;

	/** The replacement. */
	private final String replacement;

	/**
	 * Constructor.
	 *
	 * @throws PatternSyntaxException
	 *             if the regular expression is invalid.
	 */
	public RegexReplacement(String regex, String replacement) throws PatternSyntaxException {
		this.pattern = Pattern.compile(regex);
		this.replacement = replacement;
	}

	/** {@inheritDoc} */
	@Override
	public Pattern getPattern() {
		return pattern;
	}

	/** {@inheritDoc} */
	@Override
	public String getReplacement() {
		return replacement;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return pattern.pattern() + " -> " + replacement;
	}
}
