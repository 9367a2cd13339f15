package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Base class of checks that report the first line of each selected entity as a finding. */
public abstract class EntityFirstLineFindingCheckBase extends EntityCheckBase {

	/** Returns the message of the finding for the entity. */
	protected abstract String getFindingMessage(ShallowEntity entity);

	/** {@inheritDoc} Reports the first line of the entity. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		createFindingOnFirstLine(getFindingMessage(entity), entity);
	}
}
