/*
 * Marks a C# dead-store finding as a false positive when the flagged statement binds the variable
 * in an is pattern, such as obj is Foo f or obj is var f. isFiltered scans the statement's tokens
 * for is, an optional identifier or keyword type, and an identifier captured as group 0. The first
 * match that names the variable decides the result. An underscore discard is filtered at once;
 * otherwise a shared helper is given the tokens, the name and the binding's index.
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

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * This filter determines whether the variable triggering the dead store is used in an "is cast" check. If so, it
 * probably is a false positive.
 */
public class IsCastCheckDeadStoreFilter implements IFalsePositiveFilter {

	/** Matches {@code is var} or {@code is Type var} */
	private static final TokenPattern IS_CAST_CHECK_PATTERN = new TokenPattern().sequence(ETokenType.IS)
			.optional(EnumSet.of(ETokenClass.IDENTIFIER, ETokenClass.KEYWORD)).sequence(ETokenClass.IDENTIFIER).group(0);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		List<TokenPatternMatch> matches = IS_CAST_CHECK_PATTERN.findAll(tokens);
		for (TokenPatternMatch match : matches) {
			// Matches that bind other names are skipped, so one statement may hold several is
			// checks before the relevant one.
			if (!match.groupString(0).equals(variable)) {
				continue;
			}
			if (match.groupString(0).equals(variable) && FalsePositiveFilterUtils.isUnderscoreDiscard(variable)) {
				return true;
			}
			return FalsePositiveFilterUtils.variableUsedInStatement(tokens, variable, match.groupIndices(0).get(0));
		}
		return false;
	}
}
