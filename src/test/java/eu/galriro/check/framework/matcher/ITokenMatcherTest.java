/*
 * Checks that token matchers built from token classes, types, texts, prefixes, regular expressions
 * and case tests combine correctly with and, or, except and negation. A fixed list of six stub
 * Java tokens is filtered through each combined matcher by matching. matching returns the texts of
 * the accepted tokens in list order, and each assertion compares that list. The stubs come from
 * token and carry only a type, a text and fixed position values.
 */
package eu.galriro.check.framework.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Token matchers combined as checks combine them. */
class ITokenMatcherTest {

	/** The tokens matched. */
	private static final List<IToken> TOKENS = List.of(token(ETokenType.IDENTIFIER, "getValue"),
			token(ETokenType.IDENTIFIER, "GetValue"), token(ETokenType.IDENTIFIER, "this"),
			token(ETokenType.IDENTIFIER, "Value2"), token(ETokenType.STRING_LITERAL, "\"get\""),
			token(ETokenType.CLASS, "class"));

	/** Classes, types, texts, prefixes and patterns combine with and, or, except and negation. */
	@Test
	void combinedMatchersSelectTokens() {
		// Four tokens are identifiers, and the exception removes only "this". The string literal
		// and the class keyword never belong to the identifier class.
		assertEquals(List.of("getValue", "GetValue", "Value2"),
				matching(ETokenClass.IDENTIFIER.except(ITokenMatcher.hasText("this"))));
		// The prefix test ignores case, so "GET" accepts both getValue and GetValue. The literal
		// "\"get\"" is rejected because its text starts with a quote.
		assertEquals(List.of("getValue", "GetValue"), matching(ITokenMatcher.hasPrefix("GET")));
		assertEquals(List.of("GetValue", "Value2"),
				matching(ITokenMatcher.uppercaseStart().and(ITokenMatcher.anyOfType(ETokenType.IDENTIFIER))));
		// The double negation acts like the plain pattern, which must match the whole text. That
		// accepts "this" and "class" but not getValue, which has an uppercase letter. The literal
		// is added by noneOfClass because it is not an identifier.
		assertEquals(List.of("this", "\"get\"", "class"), matching(ITokenMatcher.matchesRegex("[a-z]*").negated()
				.negated().or(ITokenMatcher.noneOfClass(ETokenClass.IDENTIFIER))));
		// allLowercase also accepts the quoted literal, so characters that are not letters do not
		// count against it. getValue comes in only through the text alternative.
		assertEquals(List.of("getValue", "this", "\"get\"", "class"), matching(ITokenMatcher.allLowercase()
				.or(ITokenMatcher.hasText("getValue"))));
		// Combining any with never by and rejects every token.
		assertEquals(List.of(), matching(ITokenMatcher.any().and(ITokenMatcher.never())));
	}

	/** Returns the texts of the matched tokens. */
	private static List<String> matching(ITokenMatcher matcher) {
		// filter keeps the encounter order of TOKENS, so every expected list follows that order.
		return TOKENS.stream().filter(matcher::matches).map(IToken::getText).toList();
	}

	/** Creates a Java token of the given type and text. */
	private static IToken token(ETokenType type, String text) {
		// Offsets run from 0 to the text length, the line is always 1 and the origin id is null;
		// only the type and the text vary.
		return new IToken() {
			@Override
			public String getText() {
				return text;
			}

			@Override
			public int getOffset() {
				return 0;
			}

			@Override
			public int getEndOffset() {
				return text.length();
			}

			@Override
			public int getLineNumber() {
				return 1;
			}

			@Override
			public String getOriginId() {
				return null;
			}

			@Override
			public ETokenType getType() {
				return type;
			}

			@Override
			public ELanguage getLanguage() {
				return ELanguage.JAVA;
			}

			@Override
			public IToken newToken(ETokenType newType, int offset, int endOffset, String newText, String path) {
				// The offsets and path passed in are ignored; the copy is just another stub with
				// the new type and text.
				return token(newType, newText);
			}
		};
	}
}
