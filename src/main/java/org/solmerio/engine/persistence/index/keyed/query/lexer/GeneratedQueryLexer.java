package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.Map;

/**
 * Scanner of the query language, producing one {@link QueryToken} per call of {@link #yyGetNextToken()}. The
 * language consists of:
 * <ul>
 * <li>the operators {@code &&}, {@code ||}, {@code !} (and the word {@code not}), {@code =} (or {@code ==}),
 * {@code <}, {@code <=}, {@code >}, {@code >=}, {@code ~} (like), the word {@code in} and {@code ~in} (like in);
 * {@code !=} and {@code !~} are scanned as {@code !} followed by the operator;</li>
 * <li>parentheses, brackets and commas;</li>
 * <li>the function keywords {@code query}, {@code issueQuery}, {@code inState} and {@code hasParent}, which are only
 * keywords when an opening parenthesis follows;</li>
 * <li>literals: words of any other characters except whitespace, or text in single or double quotes, in which a
 * backslash escapes the next character. An unterminated quoted literal ends at the end of the input.</li>
 * </ul>
 * Keywords are matched case-insensitively. A single {@code &} or {@code |} is reported as
 * {@link EQueryTokenType#ILLEGAL_CHARACTER}.
 */
public class GeneratedQueryLexer {

	/** The characters that end an unquoted literal (besides whitespace). */
	private static final String SPECIAL_CHARACTERS = "()[],&|!=<>~'\"";

	/** The keywords that are scanned as operators wherever they occur as a word. */
	private static final Map<String, EQueryTokenType> OPERATOR_KEYWORDS = Map.of("in", EQueryTokenType.IN, "not",
			EQueryTokenType.NOT);

	/** The keywords that are scanned as such only when followed by an opening parenthesis. */
	private static final Map<String, EQueryTokenType> FUNCTION_KEYWORDS = Map.of("query", EQueryTokenType.QUERY,
			"issuequery", EQueryTokenType.ISSUE_QUERY, "instate", EQueryTokenType.IN_STATE, "hasparent",
			EQueryTokenType.HAS_PARENT);

	/** The reader of the query; read completely on the first token request. */
	private final Reader reader;

	/** The query text, {@code null} before the first token request. */
	private String input;

	/** The position of the next character to scan. */
	private int position = 0;

	/** Constructor. */
	public GeneratedQueryLexer(Reader reader) {
		this.reader = reader;
	}

	/** Returns the next token or {@code null} at the end of the input. */
	public QueryToken yyGetNextToken() throws IOException {
		if (input == null) {
			input = readAll();
		}

		while (position < input.length() && Character.isWhitespace(input.charAt(position))) {
			position++;
		}
		if (position >= input.length()) {
			return null;
		}

		int start = position;
		char current = input.charAt(position);
		switch (current) {
		case '(':
			return createToken(EQueryTokenType.PAREN_OPEN, start, 1);
		case ')':
			return createToken(EQueryTokenType.PAREN_CLOSE, start, 1);
		case '[':
			return createToken(EQueryTokenType.BRACKET_OPEN, start, 1);
		case ']':
			return createToken(EQueryTokenType.BRACKET_CLOSE, start, 1);
		case ',':
			return createToken(EQueryTokenType.COMMA, start, 1);
		case '!':
			return createToken(EQueryTokenType.NOT, start, 1);
		case '&':
			return createDoubledCharacterToken('&', EQueryTokenType.AND, start);
		case '|':
			return createDoubledCharacterToken('|', EQueryTokenType.OR, start);
		case '=':
			if (nextCharacterIs('=')) {
				return createToken(EQueryTokenType.EQUALS, start, 2);
			}
			return createToken(EQueryTokenType.EQUALS, start, 1);
		case '<':
			if (nextCharacterIs('=')) {
				return createToken(EQueryTokenType.SMALLER_THAN_OR_EQUAL, start, 2);
			}
			return createToken(EQueryTokenType.SMALLER_THAN, start, 1);
		case '>':
			if (nextCharacterIs('=')) {
				return createToken(EQueryTokenType.GREATER_THAN_OR_EQUAL, start, 2);
			}
			return createToken(EQueryTokenType.GREATER_THAN, start, 1);
		case '~':
			if (input.regionMatches(true, start + 1, "in", 0, 2) && !isWordCharacter(start + 3)) {
				return createToken(EQueryTokenType.LIKE_IN, start, 3);
			}
			return createToken(EQueryTokenType.LIKE, start, 1);
		case '\'':
		case '"':
			return scanQuotedLiteral(current, start);
		default:
			return scanWord(start);
		}
	}

	/** Reads the complete input. */
	private String readAll() throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[1024];
		int read;
		while ((read = reader.read(buffer)) >= 0) {
			builder.append(buffer, 0, read);
		}
		return builder.toString();
	}

	/** Creates a token of the given type for the given input range and moves behind it. */
	private QueryToken createToken(EQueryTokenType type, int start, int length) {
		position = start + length;
		return new QueryToken(type, input.substring(start, start + length), start);
	}

	/** Creates the token for an operator made of a doubled character, or an illegal character token. */
	private QueryToken createDoubledCharacterToken(char character, EQueryTokenType type, int start) {
		if (nextCharacterIs(character)) {
			return createToken(type, start, 2);
		}
		return createToken(EQueryTokenType.ILLEGAL_CHARACTER, start, 1);
	}

	/** Returns whether the character after the current one is the given one. */
	private boolean nextCharacterIs(char character) {
		return position + 1 < input.length() && input.charAt(position + 1) == character;
	}

	/** Returns whether the character at the given index belongs to an unquoted literal. */
	private boolean isWordCharacter(int index) {
		if (index >= input.length()) {
			return false;
		}
		char character = input.charAt(index);
		return !Character.isWhitespace(character) && SPECIAL_CHARACTERS.indexOf(character) < 0;
	}

	/** Scans a quoted literal; its text is the content without quotes and escapes. */
	private QueryToken scanQuotedLiteral(char quote, int start) {
		StringBuilder text = new StringBuilder();
		int index = start + 1;
		while (index < input.length() && input.charAt(index) != quote) {
			if (input.charAt(index) == '\\' && index + 1 < input.length()) {
				index++;
			}
			text.append(input.charAt(index));
			index++;
		}
		// Skip the closing quote, if there is one.
		position = Math.min(index + 1, input.length());
		return new QueryToken(EQueryTokenType.LITERAL, text.toString(), start);
	}

	/** Scans an unquoted literal or keyword. */
	private QueryToken scanWord(int start) {
		int end = start;
		while (isWordCharacter(end)) {
			end++;
		}
		String word = input.substring(start, end);
		position = end;

		String lowerCaseWord = word.toLowerCase(Locale.ROOT);
		EQueryTokenType type = OPERATOR_KEYWORDS.get(lowerCaseWord);
		if (type == null && FUNCTION_KEYWORDS.containsKey(lowerCaseWord) && isFollowedByOpeningParenthesis(end)) {
			type = FUNCTION_KEYWORDS.get(lowerCaseWord);
		}
		if (type == null) {
			type = EQueryTokenType.LITERAL;
		}
		return new QueryToken(type, word, start);
	}

	/** Returns whether the next non-whitespace character at or after the given index is an opening parenthesis. */
	private boolean isFollowedByOpeningParenthesis(int index) {
		while (index < input.length() && Character.isWhitespace(input.charAt(index))) {
			index++;
		}
		return index < input.length() && input.charAt(index) == '(';
	}
}
