package org.solmerio.engine.commons;

import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A sequence of regex replacements (e.g. for renaming branches or authors). {@link #apply(String)} applies them in
 * the order they were added, each replacing all matches in the result of the one before.
 */
public class StringTransformation {

	/** The patterns and their replacements, in order. */
	private final PairList<Pattern, String> replacements;

	/** Creates a transformation without replacements (the identity). */
	public StringTransformation() {
		this(new PairList<>());
	}

	/** Creates a transformation with the given patterns and replacements. */
	public StringTransformation(PairList<Pattern, String> replacements) {
		this.replacements = new PairList<>(replacements);
	}

	/** Adds a replacement of all matches of the regular expression. */
	public void add(String regex, String replacement) throws SolmeRioException {
		replacements.add(CommonUtils.compilePattern(regex), replacement);
	}

	/** Returns whether any replacement was added. */
	public boolean containsTransformations() {
		return !replacements.isEmpty();
	}

	/** Applies all replacements to the string and returns the result. */
	public String apply(String string) {
		return StringUtils.applyAllReplacements(string, replacements);
	}
}
