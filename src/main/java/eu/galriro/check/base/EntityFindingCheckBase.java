package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Base class of checks that report each selected entity as a finding. */
public abstract class EntityFindingCheckBase extends EntityCheckBase {

	/** Returns the message of the finding for the entity. */
	protected abstract String getFindingMessage(ShallowEntity entity);

	/** {@inheritDoc} Reports the whole entity. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		createFinding(getFindingMessage(entity), entity);
	}
}
