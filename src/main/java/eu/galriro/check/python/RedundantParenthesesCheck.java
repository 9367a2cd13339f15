package eu.galriro.check.python;

import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Reports redundant parentheses within if, while, for and return statements.
 *
 */
@Check(name = "Redundant parentheses check", description = "Reports redundant parentheses within if, while, for and return statements.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class RedundantParenthesesCheck extends EntityTokenCheckBase {

	/** The finding message. */
	private static final String FINDING_MESSAGE = "Redundant parentheses";

	/** Parentheses types. */
	private static final EnumSet<ETokenType> PARENTHESES = EnumSet.of(LPAREN,
			RPAREN);

	/** Map the token types to all possible closing token types. */
	private static final EnumMap<ETokenType, EnumSet<ETokenType>> CLOSING_TYPES = new EnumMap<>(
			ETokenType.class);

	/** Add allowed token types to the map. */
	static {
		// elif and while conditions always end at the colon, so both share this one set.
		EnumSet<ETokenType> colonClosingType = EnumSet.of(COLON);
		// An if can also be an inline conditional or a comprehension filter, so its condition may
		// end at else or at the closing bracket or brace of the enclosing list, set or dict.
		CLOSING_TYPES.put(ETokenType.IF,
				EnumSet.of(COLON, ETokenType.ELSE, RBRACK, RBRACE));
		CLOSING_TYPES.put(ETokenType.ELIF, colonClosingType);
		CLOSING_TYPES.put(ETokenType.WHILE, colonClosingType);
		// Only the loop target before in is examined, so parentheses around the iterable are never
		// flagged here.
		CLOSING_TYPES.put(ETokenType.FOR, EnumSet.of(ETokenType.IN));
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {

		/** Handle if, elif, for, while tokens. */
		for (int index : TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.IF,
				ETokenType.ELIF, ETokenType.WHILE, ETokenType.FOR))) {
			ETokenType type = tokens.get(index).getType();

			// The lookup never yields null because findAll only returns indices of the four
			// keyword types that the map holds.
			analyzeTokens(tokens, index, CLOSING_TYPES.get(type));
		}

		// The loop above does nothing on an empty list; this guard protects the get(0) calls
		// below.
		if (tokens.isEmpty()) {
			return;
		}

		/** Handle return token. */
		if (tokens.get(0).getType() == ETokenType.RETURN) {
			// Everything after the keyword is the returned expression, so for return (x) the
			// tokens ( x ) are analyzed. A bare return gives an empty sublist.
			analyzeTokensForPossibleRedundantParenthesis(
					tokens.subList(1, tokens.size()));
		}

		checkForTopLevelRedundantParentheses(tokens);
	}

	/** Handle the case when we have a top level (expr) token. */
	private void checkForTopLevelRedundantParentheses(List<IToken> tokens)
			throws CheckException {

		/** lparen at tokens.get(0) */
		if (tokens.get(0).getType() == LPAREN) {
			// The search starts at 1 because index 0 is the opening parenthesis itself. -1 means
			// it is unbalanced, and then nothing is reported.
			int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens,
					1, LPAREN, RPAREN);

			if (closingIndex != -1) {
				createFinding(FINDING_MESSAGE, tokens.get(0),
						tokens.get(closingIndex));
			}
		}
	}

	/**
	 * Finds the first top level closing token after the keyword at the given
	 * offset and analyzes the tokens in between for redundant parentheses.
	 */
	private void analyzeTokens(List<IToken> tokens, int typeTokenOffset,
			EnumSet<ETokenType> closingTypes) throws CheckException {

		// All three bracket kinds count for nesting, so a colon inside a slice or dict, as in if
		// d[1:2]:, does not end the condition early.
		int endIndex = TokenStreamUtils.findFirstTopLevel(tokens,
				typeTokenOffset + 1, closingTypes,
				Arrays.asList(LPAREN, ETokenType.LBRACK, ETokenType.LBRACE),
				Arrays.asList(RPAREN, RBRACK, RBRACE));

		// -1 means no closing token was found at top level, and the statement is then skipped.
		if (endIndex != -1) {

			analyzeTokensForPossibleRedundantParenthesis(
					tokens.subList(typeTokenOffset + 1, endIndex));
		}
	}

	/**
	 * Iterate through all tokens and check if there is a top level token that
	 * is not a parenthesis type. Report a finding if there is none.
	 */
	private void analyzeTokensForPossibleRedundantParenthesis(
			List<IToken> tokens) throws CheckException {
		// An empty range, such as a bare return, has no first token to report on.
		if (tokens.isEmpty()) {
			return;
		}

		// Only parentheses nest here. Brackets and braces are therefore ordinary top-level tokens
		// and make the parentheses count as needed.
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(
				tokens, 0, Arrays.asList(LPAREN), Arrays.asList(RPAREN));

		boolean foundTopLevelToken = false;
		while (iterator.hasNext()) {

			ETokenType type = iterator.next().getType();

			// One top-level token outside parentheses means they are needed: if (a) or b: has or
			// at top level and is not flagged, while if (x > 1): is.
			if (iterator.isTopLevel() && !PARENTHESES.contains(type)) {
				foundTopLevelToken = true;
			}
		}

		IToken startToken = tokens.get(0);
		IToken endToken = CollectionUtils.getLast(tokens);

		/**
		 * Even if there is no top-level non-parenthesis type, we don't flag it
		 * as a redundant parenthesis if the tokens expands over several lines.
		 */

		if (!foundTopLevelToken
				&& startToken.getLineNumber() == endToken.getLineNumber()) {

			createFinding(FINDING_MESSAGE, startToken, endToken);
		}
	}
}
