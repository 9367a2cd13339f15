/*
 * Flags dead-store findings on C# out variables declared inline in a call as false positives.
 * isFiltered hands the flagged statement's tokens to a pattern search for out, a keyword type, an
 * identifier and a closing parenthesis. A match counts when its name is an underscore discard, or
 * when the closing parenthesis is directly followed by a question mark, in which case a shared
 * helper is given the name and the index where it is declared.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters Out Variables used in Ternary Operator and if their name starts with an "underscore"(intentionally unused
 * variable).
 */
public class CsDeclaredOutVariablesDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Pattern for {@code out int result)...}
	 */
	private static final TokenPattern DECLARED_OUT_PARAMETER_PATTERN = new TokenPattern()
			.sequence(ETokenType.OUT, ETokenClass.KEYWORD).sequence(ETokenClass.IDENTIFIER).group(0)
			.sequence(ETokenType.RPAREN).group(1);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		return isDeclaredOutVariableFalsePositive(variable, statement);
	}

	private static boolean isDeclaredOutVariableFalsePositive(String variable, ControlFlowNode statement) {
		List<IToken> tokens = statement.getTokens();
		// Each match holds the declared name as group 0 and the closing parenthesis as group 1;
		// for TryParse(s, out int x) these are x and the parenthesis right after it.
		List<TokenPatternMatch> matches = DECLARED_OUT_PARAMETER_PATTERN.findAll(tokens);
		for (TokenPatternMatch match : matches) {
			if (match.groupString(0).equals(variable) && FalsePositiveFilterUtils.isUnderscoreDiscard(variable)) {
				return true;
			}
			// This returns on the first match whatever its outcome, so later out declarations in
			// the same statement are not examined.
			return variableUsedInTernaryOperatorStatement(match, tokens);
		}
		return false;
	}

	private static boolean variableUsedInTernaryOperatorStatement(TokenPatternMatch match, List<IToken> tokens) {
		// Group 1 holds a single RPAREN token, so its first index is the parenthesis that closes
		// the out argument.
		int rparenIndex = match.groupIndices(1).get(0);
		// Without this check, a statement ending in that parenthesis would make the get below
		// throw IndexOutOfBoundsException.
		if (tokens.size() == rparenIndex + 1) {
			return false;
		}
		IToken questionMarkToken = tokens.get(rparenIndex + 1);
		// Only a question mark right after the call counts as a ternary, as in TryParse(s, out int
		// x) ? x : 0.
		if (questionMarkToken.getType() == ETokenType.QUESTION) {
			return FalsePositiveFilterUtils.variableUsedInStatement(tokens, match.groupString(0),
					match.groupIndices(0).get(0));
		}
		return false;
	}
}
