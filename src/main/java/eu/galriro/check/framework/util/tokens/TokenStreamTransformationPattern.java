package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A rewriting rule for token streams of one language: occurrences of a search pattern are replaced
 * by a replacement. Both are given as source code in which variables (<code>$name</code>) stand for
 * parts of the matched code; each variable of the replacement is replaced by the tokens its
 * namesake matched in the search pattern. For example, <code>assert $a : $b;</code> with the
 * replacement <code>if (!($a)) throw new AssertionError($b);</code> rewrites Java assertions.
 * <p>
 * All other parts of the search pattern must match tokens of the same type and text. A variable
 * between such parts matches as few tokens as possible that are balanced in parentheses, brackets
 * and braces and hold no semicolon outside of them. A variable at the beginning or the end of the
 * search pattern matches an operand: a name, literal or parenthesized expression followed by any
 * member accesses, calls and indexes. A variable that occurs several times must match the same text
 * each time.
 * <p>
 * The tokens of the replacement take the position (offsets, line and origin) of the first matched
 * token; the tokens matched by variables keep theirs.
 */
public class TokenStreamTransformationPattern {

	/** The notation of variables. */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$[A-Za-z_][A-Za-z0-9_]*");

	/** Opening brackets for the balance of variable matches. */
	private static final Set<ETokenType> OPENING = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);

	/** Closing brackets for the balance of variable matches. */
	private static final Set<ETokenType> CLOSING = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE);

	/** Operators of member accesses within operands. */
	private static final Set<ETokenType> MEMBER_ACCESS = EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO,
			ETokenType.SCOPE);

	/** Keywords that may form the start of an operand. */
	private static final Set<ETokenType> OPERAND_KEYWORDS = EnumSet.of(ETokenType.THIS, ETokenType.SUPER,
			ETokenType.BASE, ETokenType.NULL);

	/** The language of the streams the pattern applies to. */
	private final ELanguage language;

	/** The elements of the search pattern. */
	private final List<Element> searchElements;

	/** The elements of the replacement. */
	private final List<Element> replacementElements;

	/**
	 * Constructor. Throws an {@link IllegalArgumentException} if the search pattern is empty or the
	 * replacement uses a variable that the search pattern does not bind.
	 */
	public TokenStreamTransformationPattern(String searchPattern, String replacementPattern, ELanguage language) {
		this.language = language;
		this.searchElements = parseElements(searchPattern, language);
		this.replacementElements = parseElements(replacementPattern, language);
		if (searchElements.isEmpty()) {
			throw new IllegalArgumentException("Empty search pattern in token transformation: " + searchPattern);
		}
		for (Element element : replacementElements) {
			if (element.isVariable() && searchElements.stream()
					.noneMatch(searchElement -> element.variableName.equals(searchElement.variableName))) {
				throw new IllegalArgumentException("Variable " + element.variableName
						+ " of the replacement does not occur in the search pattern: " + searchPattern);
			}
		}
	}

	/**
	 * Applies the patterns one after the other to the tokens and returns the result. Patterns of
	 * another language than the tokens' are skipped. Each pattern replaces its non-overlapping matches
	 * from left to right; the code it inserts is not searched again by the same pattern.
	 */
	public static List<IToken> applyPatterns(List<IToken> tokens, List<TokenStreamTransformationPattern> patterns) {
		ELanguage tokensLanguage = TokenStreamUtils.getLanguage(tokens);
		List<IToken> result = tokens;
		for (TokenStreamTransformationPattern pattern : patterns) {
			if (pattern.language == tokensLanguage) {
				result = pattern.apply(result);
			}
		}
		return result;
	}

	/** Replaces all matches of this pattern in the tokens. */
	private List<IToken> apply(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		int index = 0;
		while (index < tokens.size()) {
			Map<String, List<IToken>> bindings = new HashMap<>();
			int end = matchElements(tokens, index, 0, bindings);
			if (end <= index) {
				result.add(tokens.get(index));
				index++;
				continue;
			}
			appendReplacement(tokens.get(index), bindings, result);
			index = end;
		}
		return result;
	}

	/** Appends the replacement for a match that starts with the given token. */
	private void appendReplacement(IToken firstMatchedToken, Map<String, List<IToken>> bindings, List<IToken> result) {
		for (Element element : replacementElements) {
			if (element.isVariable()) {
				result.addAll(bindings.get(element.variableName));
			} else {
				result.add(firstMatchedToken.newToken(element.type, firstMatchedToken.getOffset(),
						firstMatchedToken.getEndOffset(), element.text, firstMatchedToken.getOriginId()));
			}
		}
	}

	/**
	 * Matches the search elements from the given element index on against the tokens from the given
	 * token index on. Returns the index after the match, or -1; the bindings are filled on success.
	 */
	private int matchElements(List<IToken> tokens, int tokenIndex, int elementIndex,
			Map<String, List<IToken>> bindings) {
		if (elementIndex == searchElements.size()) {
			return tokenIndex;
		}
		if (tokenIndex >= tokens.size()) {
			return -1;
		}
		Element element = searchElements.get(elementIndex);
		if (!element.isVariable()) {
			IToken token = tokens.get(tokenIndex);
			if (token.getType() != element.type || !token.getText().equals(element.text)) {
				return -1;
			}
			return matchElements(tokens, tokenIndex + 1, elementIndex + 1, bindings);
		}
		for (int end : getCandidateEnds(tokens, tokenIndex, elementIndex)) {
			List<IToken> value = tokens.subList(tokenIndex, end);
			List<IToken> previousValue = bindings.get(element.variableName);
			if (previousValue != null && !sameTexts(previousValue, value)) {
				continue;
			}
			bindings.put(element.variableName, value);
			int matchEnd = matchElements(tokens, end, elementIndex + 1, bindings);
			if (matchEnd >= 0) {
				return matchEnd;
			}
			if (previousValue == null) {
				bindings.remove(element.variableName);
			}
		}
		return -1;
	}

	/** Returns the possible (exclusive) ends of the tokens matched by the variable element, in the order to try. */
	private List<Integer> getCandidateEnds(List<IToken> tokens, int start, int elementIndex) {
		if (elementIndex == 0) {
			return getOperandEnds(tokens, start);
		}
		if (elementIndex == searchElements.size() - 1) {
			return getOperandEnds(tokens, start).reversed();
		}
		List<Integer> ends = new ArrayList<>();
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING.contains(type)) {
				depth++;
			} else if (CLOSING.contains(type)) {
				depth--;
			} else if (type == ETokenType.SEMICOLON && depth == 0) {
				break;
			}
			if (depth < 0) {
				break;
			}
			if (depth == 0) {
				ends.add(i + 1);
			}
		}
		return ends;
	}

	/** Returns the (exclusive) ends of the operands that start at the index, shortest first. */
	private static List<Integer> getOperandEnds(List<IToken> tokens, int start) {
		List<Integer> ends = new ArrayList<>();
		IToken first = tokens.get(start);
		int index;
		if (first.getType() == ETokenType.IDENTIFIER || OPERAND_KEYWORDS.contains(first.getType())
				|| first.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL) {
			index = start + 1;
		} else if (first.getType() == ETokenType.LPAREN) {
			index = skipGroup(tokens, start);
		} else {
			return ends;
		}
		while (index > start) {
			ends.add(index);
			if (index + 1 < tokens.size() && MEMBER_ACCESS.contains(tokens.get(index).getType())
					&& tokens.get(index + 1).getType() == ETokenType.IDENTIFIER) {
				index += 2;
			} else if (index < tokens.size() && (tokens.get(index).getType() == ETokenType.LPAREN
					|| tokens.get(index).getType() == ETokenType.LBRACK)) {
				index = skipGroup(tokens, index);
			} else {
				break;
			}
		}
		return ends;
	}

	/** Returns the index after the group whose opening bracket is at the index, or -1 if it is not closed. */
	private static int skipGroup(List<IToken> tokens, int openIndex) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING.contains(type)) {
				depth++;
			} else if (CLOSING.contains(type)) {
				depth--;
				if (depth == 0) {
					return i + 1;
				}
			}
		}
		return -1;
	}

	/** Returns whether the token lists have the same texts. */
	private static boolean sameTexts(List<IToken> tokens1, List<IToken> tokens2) {
		if (tokens1.size() != tokens2.size()) {
			return false;
		}
		for (int i = 0; i < tokens1.size(); i++) {
			if (!tokens1.get(i).getText().equals(tokens2.get(i).getText())) {
				return false;
			}
		}
		return true;
	}

	/** Splits code with variables into elements: the scanned tokens of the code and the variables. */
	private static List<Element> parseElements(String code, ELanguage language) {
		List<Element> elements = new ArrayList<>();
		Matcher matcher = VARIABLE_PATTERN.matcher(code);
		int codeStart = 0;
		while (matcher.find()) {
			addTokenElements(code.substring(codeStart, matcher.start()), language, elements);
			elements.add(new Element(null, null, matcher.group()));
			codeStart = matcher.end();
		}
		addTokenElements(code.substring(codeStart), language, elements);
		return elements;
	}

	/** Adds an element for each token of the code. */
	private static void addTokenElements(String code, ELanguage language, List<Element> elements) {
		for (IToken token : ScannerUtils.getTokens(code, language)) {
			elements.add(new Element(token.getType(), token.getText(), null));
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return language + ": " + searchElements + " -> " + replacementElements;
	}

	/** An element of a search pattern or replacement: a token or a variable. */
	private static final class Element {

		/** The type of the token, or null for a variable. */
		private final ETokenType type;

		/** The text of the token, or null for a variable. */
		private final String text;

		/** The name of the variable (with $), or null for a token. */
		private final String variableName;

		/** Constructor. */
		private Element(ETokenType type, String text, String variableName) {
			this.type = type;
			this.text = text;
			this.variableName = variableName;
		}

		/** Returns whether this is a variable. */
		private boolean isVariable() {
			return variableName != null;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			if (isVariable()) {
				return variableName;
			}
			return text;
		}
	}
}
