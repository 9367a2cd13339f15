package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class of checks that examine the own start tokens of each selected
 * entity (the tokens before its first child, e.g. the header of a compound
 * statement).
 */
public abstract class EntityTokenCheckBase extends EntityCheckBase {

	/** Processes the own start tokens of one selected entity. */
	protected abstract void processTokens(List<IToken> tokens) throws CheckException;

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		processTokens(entity.ownStartTokens());
	}
}
