package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Checks for variables assigned to themselves.
 */
@Check(description = AvoidVariableAssignmentToItselfCheck.DESCRIPTION, groupName = "Bad practice", //
		languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVASCRIPT, ELanguage.PYTHON,
				ELanguage.PHP, ELanguage.RUST, ELanguage.KOTLIN, ELanguage.SWIFT, ELanguage.OBJECTIVE_C }, //
		name = "Assignment of a variable to itself", //
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidVariableAssignmentToItselfCheck extends EntityCheckBase {

	public static final String DESCRIPTION = "A variable is assigned to itself. Such assignments can hint at bugs.";

	/**
	 * The token types of self-referential keywords for each supported language.
	 */
	private static final Map<ELanguage, ETokenType> SELF_REFERENCE_TOKEN_TYPES = CollectionUtils.asMap(//
			Pair.createPair(ELanguage.JAVA, ETokenType.THIS), //
			Pair.createPair(ELanguage.CPP, ETokenType.THIS), //
			Pair.createPair(ELanguage.JAVA, ETokenType.THIS), //
			Pair.createPair(ELanguage.CPP, ETokenType.THIS), //
			Pair.createPair(ELanguage.CS, ETokenType.THIS), //
			Pair.createPair(ELanguage.JAVASCRIPT, ETokenType.THIS), //
			Pair.createPair(ELanguage.KOTLIN, ETokenType.THIS), //
			Pair.createPair(ELanguage.PHP, ETokenType.THIS), //
			Pair.createPair(ELanguage.SWIFT, ETokenType.SELF), //
			Pair.createPair(ELanguage.OBJECTIVE_C, ETokenType.SELF), //
			Pair.createPair(ELanguage.PYTHON, ETokenType.SELF));

	/**
	 * The Tokentypes representing a member access (`obj.member`) along the
	 * supported language constructs.
	 */
	private static final EnumSet<ETokenType> MEMBER_ACCESS_TOKEN_TYPES = EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO,
			ETokenType.ARROW);

	/**
	 * {@link ETokenType}s that end the scanned right-hand side of an assignment.
	 */
	private static final ETokenType[] END_OF_SCAN_AREA = { ETokenType.SEMICOLON, ETokenType.EOL, ETokenType.COMMA,
			ETokenType.RPAREN };

	/**
	 * Returns a set of allowed operators to use on the right-hand-side of an
	 * assignment besides assigning the same variable without an operator.
	 */
	private static Set<ETokenType> getWhitelistTokensForLanguage(ELanguage language) {
		Set<ETokenType> whitelistedTokens = new HashSet<>();
		if (language == ELanguage.KOTLIN) {
			// Allows Kotlin's `x = x!!`.
			whitelistedTokens.add(ETokenType.DOUBLE_EXCLAMATION);
		}
		// this allows statements like `eventData.y++`
		whitelistedTokens.add(ETokenType.PLUSPLUS);
		return whitelistedTokens;
	}

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Each plain `=` in the statement is checked on its own, so an assignment inside a larger
		// statement is also found.
		List<Integer> equalsSignTokenIndices = TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.EQ));
		for (Integer integer : equalsSignTokenIndices) {
			int equalsSignTokenIndex = integer;
			List<IToken> wholeLhs = tokens.subList(0, equalsSignTokenIndex);
			boolean identifierExpected = true;
			int startIndexOfLhs = 0;

			// iterate over LHS and narrow it down to the start of the relevant
			// expression only
			for (int i = wholeLhs.size() - 1; i >= 0; i--) {
				IToken currentToken = wholeLhs.get(i);
				ETokenType currentTokenType = currentToken.getType();
				boolean reachedStartOfExpression;
				if (identifierExpected) {
					reachedStartOfExpression = !getValidExpressionTokenTypes().contains(currentTokenType);
				} else {
					reachedStartOfExpression = !MEMBER_ACCESS_TOKEN_TYPES.contains(currentTokenType);
				}
				if (reachedStartOfExpression) {
					// If the loop never breaks, startIndexOfLhs stays 0 and the whole LHS is used.
					startIndexOfLhs = i + 1;
					break;
				}
				identifierExpected = !identifierExpected; // pairwise check: if
															// the first one was
															// an identifier,
															// expect an arrow
															// afterwards etc.
			}

			// This is empty when the token before `=` is neither a name nor a self keyword, e.g.
			// `a[0] = a[0]`. processAssignment then returns early.
			List<IToken> lhs = tokens.subList(startIndexOfLhs, equalsSignTokenIndex);

			List<IToken> wholeRhs = tokens.subList(equalsSignTokenIndex + 1, tokens.size());
			// The RHS stops at the first `;`, line end, `,` or `)`. For `f(x = x, y)` the RHS is
			// just `x`.
			int endIndexOfRhs = TokenStreamUtils.firstTokenOfType(wholeRhs, AvoidVariableAssignmentToItselfCheck.END_OF_SCAN_AREA);
			if (endIndexOfRhs == -1) { // no end token found -> use whole
										// RHS
				endIndexOfRhs = wholeRhs.size();
			}
			List<IToken> rhs = wholeRhs.subList(0, endIndexOfRhs);
			processAssignment(lhs, rhs, tokens, equalsSignTokenIndex);
		}
	}

	/**
	 * Check for assignment of the same LHS to itself and create finding if that
	 * is the case.
	 */
	private void processAssignment(List<IToken> lhs, List<IToken> rhs, List<IToken> tokens, int equalsSignTokenIndex)
			throws CheckException {
		// A self-assignment needs a non-empty LHS and an RHS at least as long as it.
		if (lhs.isEmpty() || rhs.size() < lhs.size()) { // not the same
			return;
		}

		for (int i = 0; i < lhs.size(); i++) {
			IToken currentLhsToken = lhs.get(i);
			IToken currentRhsToken = rhs.get(i);
			// Token texts are compared position by position. `this.a = a` does not match, because
			// its RHS is shorter than the LHS.
			if (!currentLhsToken.getText().equals(currentRhsToken.getText())) {
				return;
			}
		}
		/*
		 * If RHS has more tokens than LHS shares with it, the rest should only
		 * consist of whitelisted tokens, e. g. Kotlin `x = x!!`.
		 */
		List<IToken> remainingTokens = rhs.subList(lhs.size(), rhs.size());
		// An empty remainder always passes, since every set contains all of an empty list. Any
		// non-whitelisted extra token, e.g. `x = x + 1`, stops the finding.
		if (!remainingTokensWhitelisted(remainingTokens)) {
			return;
		}

		// Named arguments such as `f(x = x)` bind a parameter rather than reassign a variable.
		if (isOptionalArgumentAssignmentInsideFunctionCall(tokens, equalsSignTokenIndex)) {
			return;
		}

		String variableName = TokenStreamTextUtils.concatTokenTexts(lhs);
		createFinding("`" + variableName + "` is assigned to itself", lhs.get(0), lhs.get(lhs.size() - 1));
	}

	/**
	 * Whether or not the given set of tokens is allowed by a set of whitelisted
	 * tokens.
	 */
	private boolean remainingTokensWhitelisted(List<IToken> remainingTokens) {
		Set<ETokenType> whitelistedTokens = getWhitelistTokensForLanguage(context.getLanguage());
		return whitelistedTokens.containsAll(CollectionUtils.map(remainingTokens, IToken::getType));
	}

	/**
	 * Returns a set of token types allowed to be in an expression.
	 */
	private EnumSet<ETokenType> getValidExpressionTokenTypes() {
		// Identifiers are always part of an expression. The self keyword is added only for
		// languages listed in SELF_REFERENCE_TOKEN_TYPES.
		EnumSet<ETokenType> types = EnumSet.of(ETokenType.IDENTIFIER);
		Optional<ETokenType> selfReferenceKeyword = Optional
				.ofNullable(AvoidVariableAssignmentToItselfCheck.SELF_REFERENCE_TOKEN_TYPES.get(context.getLanguage()));
		selfReferenceKeyword.ifPresent(types::add);
		return types;
	}

	// True when the `=` sits inside an enclosing `(`...`)` pair whose `(` directly follows an
	// identifier, i.e. a call.
	private static boolean isOptionalArgumentAssignmentInsideFunctionCall(List<IToken> tokens,
			int equalsSignTokenIndex) {
		// find opening parenthesis:
		int currPos = equalsSignTokenIndex - 2; // skipping '=' and the token before it
		int LPAREN_TAKEN_COUNTER = 0;
		// Walks left, counting nested groups: `)` opens a level and `(` closes one. The walk stops
		// at the first unmatched `(`.
		while (currPos >= 0 && (LPAREN_TAKEN_COUNTER > 0 || tokens.get(currPos).getType() != ETokenType.LPAREN)) {
			ETokenType currentType = tokens.get(currPos).getType();
			if (currentType == ETokenType.LPAREN) {
				--LPAREN_TAKEN_COUNTER;
			} else if (currentType == ETokenType.RPAREN) {
				++LPAREN_TAKEN_COUNTER;
			}
			--currPos;
		}
		// Index 0 means there was either no `(` or no token before it that could be the callee
		// name.
		if (currPos <= 0) {
			return false;
		}
		if (tokens.get(currPos - 1).getType() != ETokenType.IDENTIFIER) {
			return false;
		}

		// find closing parenthesis:
		currPos = equalsSignTokenIndex + 2; // skipping '=' and the token after it
		int RPAREN_TAKEN_COUNTER = 0;
		// Same walk to the right, stopping at the first unmatched `)`.
		while (currPos < tokens.size() && (RPAREN_TAKEN_COUNTER > 0 || tokens.get(currPos).getType() != ETokenType.RPAREN)) {
			ETokenType currentType = tokens.get(currPos).getType();
			if (currentType == ETokenType.RPAREN) {
				--RPAREN_TAKEN_COUNTER;
			} else if (currentType == ETokenType.LPAREN) {
				++RPAREN_TAKEN_COUNTER;
			}
			++currPos;
		}
		if (currPos < tokens.size()) {
			return true;
		}
		return false;
	}
}
