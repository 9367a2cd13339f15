package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Base class of checks that report the matches of a token pattern in the own
 * start tokens of the selected entities. A finding covers the tokens of group
 * 0 of a match, or the whole match if the pattern has no group 0.
 */
public abstract class EntityTokenPatternCheckBase extends EntityTokenCheckBase {

	/** Returns the pattern whose matches are reported. */
	protected abstract TokenPattern getFindingPattern();

	/** Returns the finding message for the reported tokens. */
	protected abstract String getFindingMessage(List<IToken> tokens);

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		for (TokenPatternMatch match : getFindingPattern().findNonOverlappingMatches(tokens)) {
			List<IToken> findingTokens = match.groupTokens(0);
			if (findingTokens.isEmpty()) {
				findingTokens = match.getMatchedTokens();
			}
			if (!findingTokens.isEmpty()) {
				createFinding(getFindingMessage(findingTokens), findingTokens);
			}
		}
	}
}
