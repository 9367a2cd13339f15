package org.solmerio.engine.sourcecode.pattern;

import java.util.regex.Matcher;

/**
 * Matches a pattern over a sequence of enum values (e.g. token types, see {@link TokenTypePattern}). Each value is
 * encoded as one character, so all positions (start and end of matches and groups) are indices in the sequence.
 */
public class EnumPatternMatcher {

	/** The first character used for the encoding (start of the Unicode private use area). */
	private static final char ENCODING_BASE = '\uE000';

	/** The matcher on the encoded sequence. */
	private final Matcher matcher;

	/** Constructor. */
	EnumPatternMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	/** Returns the character encoding the given enum value. */
	static char encode(Enum<?> value) {
		return (char) (ENCODING_BASE + value.ordinal());
	}

	/** Finds the next match; returns whether there is one. */
	public boolean find() {
		return matcher.find();
	}

	/** Returns the index of the first element of the last match. */
	public int start() {
		return matcher.start();
	}

	/** Returns the index after the last element of the last match. */
	public int end() {
		return matcher.end();
	}

	/** Returns the index of the first element of the given group in the last match, or -1 if it did not match. */
	public int start(int group) {
		return matcher.start(group);
	}

	/** Returns the index after the last element of the given group in the last match, or -1 if it did not match. */
	public int end(int group) {
		return matcher.end(group);
	}
}
