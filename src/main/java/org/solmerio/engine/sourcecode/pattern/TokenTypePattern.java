package org.solmerio.engine.sourcecode.pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression over token types. Token types are written in angle brackets (e.g.
 * {@code <IDENTIFIER><LPAREN>}); {@code .} matches any token; grouping, alternatives and quantifiers are those of
 * {@link Pattern} (e.g. {@code (<IDENTIFIER>(<SCOPE><IDENTIFIER>)*)<LPAREN>}). Matching is done on the types of a list
 * of tokens, so match positions are token indices.
 */
public class TokenTypePattern {

	/** A token type reference in the pattern string. */
	private static final Pattern TOKEN_TYPE_REFERENCE = Pattern.compile("<([A-Za-z0-9_]+)>");

	/** The compiled pattern over the encoded token types. */
	private final Pattern pattern;

	/** Constructor. Throws an {@link IllegalArgumentException} for unknown token types. */
	public TokenTypePattern(String patternString) {
		Matcher matcher = TOKEN_TYPE_REFERENCE.matcher(patternString);
		StringBuilder translated = new StringBuilder();
		while (matcher.find()) {
			ETokenType type = ETokenType.valueOf(matcher.group(1));
			matcher.appendReplacement(translated, Matcher.quoteReplacement(String.valueOf(EnumPatternMatcher.encode(type))));
		}
		matcher.appendTail(translated);
		pattern = Pattern.compile(translated.toString(), Pattern.DOTALL);
	}

	/** Returns a matcher of this pattern on the types of the given tokens. */
	public EnumPatternMatcher matcher(List<IToken> tokens) {
		return new EnumPatternMatcher(pattern.matcher(encode(tokens)));
	}

	/** Returns the (non-empty) token sequences matched by this pattern in the given tokens, from left to right. */
	public List<List<IToken>> matchAll(List<IToken> tokens) {
		List<List<IToken>> matches = new ArrayList<>();
		EnumPatternMatcher matcher = matcher(tokens);
		while (matcher.find()) {
			if (matcher.end() > matcher.start()) {
				matches.add(tokens.subList(matcher.start(), matcher.end()));
			}
		}
		return matches;
	}

	/**
	 * Returns the number of tokens matched by this pattern when matching starts at the given index of the tokens
	 * (possibly 0), or -1 if the pattern does not match there.
	 */
	public int getMatchLength(List<IToken> tokens, int startIndex) {
		if (startIndex < 0 || startIndex > tokens.size()) {
			return -1;
		}
		Matcher matcher = pattern.matcher(encode(tokens));
		matcher.region(startIndex, tokens.size());
		if (!matcher.lookingAt()) {
			return -1;
		}
		return matcher.end() - startIndex;
	}

	/** Encodes the types of the tokens as a string with one character per token. */
	private static String encode(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder(tokens.size());
		for (IToken token : tokens) {
			builder.append(EnumPatternMatcher.encode(token.getType()));
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return pattern.pattern();
	}
}
