package eu.galriro.check.javascript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for checks that ensure tokens are not present in an entity
 */
public abstract class UnacceptedTokensCheckBase extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Every statement is visited, nested ones included.
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the entity's own start tokens are scanned, so tokens inside child statements are
		// left to those child entities and are not reported twice.
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		List<Integer> indexes = TokenStreamUtils.findAll(tokens, getUnacceptedTokens());
		for (Integer index : indexes) {
			IToken findingToken = tokens.get(index);
			// Produces one finding for each unaccepted token, anchored at that token.
			createFinding(getFindingMessage(findingToken), findingToken);
		}
	}

	/** @return the set of tokens that should result in findings */
	protected abstract EnumSet<ETokenType> getUnacceptedTokens();

	/** @return the message to display for a finding */
	protected abstract String getFindingMessage(IToken findingToken);
}
