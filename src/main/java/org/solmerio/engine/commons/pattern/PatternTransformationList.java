package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;

import org.solmerio.lib.commons.string.IRegexReplacement;

/**
 * A list of regex replacements that are applied one after the other, each to the result of the one before.
 */
public class PatternTransformationList extends ArrayList<IRegexReplacement> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Applies all replacements in list order (each replacing all matches) and returns the result. */
	public String applyTransformation(String string) {
		for (IRegexReplacement replacement : this) {
			string = replacement.getPattern().matcher(string).replaceAll(replacement.getReplacement());
		}
		return string;
	}
}
