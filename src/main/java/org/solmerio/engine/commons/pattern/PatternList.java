package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;
import java.util.regex.Pattern;

/** A list of compiled regular expressions that can be matched against a string as a whole. */
public class PatternList extends ArrayList<Pattern> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates a list with the given regular expressions compiled. */
	public PatternList(String... regexes) {
		for (String regex : regexes) {
			add(Pattern.compile(regex));
		}
	}

	/** Returns whether any of the patterns matches the whole string. */
	public boolean matchesAny(String string) {
		for (Pattern pattern : this) {
			if (pattern.matcher(string).matches()) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether any of the patterns is found somewhere in the string. */
	public boolean findsAnyIn(String string) {
		for (Pattern pattern : this) {
			if (pattern.matcher(string).find()) {
				return true;
			}
		}
		return false;
	}
}
