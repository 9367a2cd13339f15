package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Method rule for C-like languages: the parameters are between the first parentheses of the head. */
public class MethodRule extends MethodRuleBase {

	/** {@inheritDoc} */
	@Override
	protected List<IToken> extractParameterListTokens(ShallowEntity methodEntity) {
		return TokenStreamUtils.tokensBetweenWithNesting(methodEntity.ownStartTokens(), ETokenType.LPAREN,
				ETokenType.RPAREN);
	}
}
