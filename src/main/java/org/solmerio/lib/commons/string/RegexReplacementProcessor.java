package org.solmerio.lib.commons.string;

import java.util.List;

/**
 * Applies a list of {@link IRegexReplacement}s to strings: each replacement in turn replaces all matches of its
 * pattern in the result of the previous one.
 */
public class RegexReplacementProcessor {

	/** The replacements, applied in this order. */
	private final List<? extends IRegexReplacement> replacements;

	/** Constructor. */
	public RegexReplacementProcessor(List<? extends IRegexReplacement> replacements) {
		this.replacements = replacements;
	}

	/** Returns the string with all replacements applied. */
	public String process(String input) {
		String result = input;
		for (IRegexReplacement replacement : replacements) {
			result = replacement.getPattern().matcher(result).replaceAll(replacement.getReplacement());
		}
		return result;
	}
}
