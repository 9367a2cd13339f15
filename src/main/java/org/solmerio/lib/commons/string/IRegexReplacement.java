package org.solmerio.lib.commons.string;

import java.util.regex.Pattern;

/** A regular expression and the replacement for its matches. */
public interface IRegexReplacement {

	/** Returns the pattern whose matches are replaced. */
	Pattern getPattern();

	/** Returns the replacement, which may refer to groups of the pattern (e.g. "$1"). */
	String getReplacement();
}
