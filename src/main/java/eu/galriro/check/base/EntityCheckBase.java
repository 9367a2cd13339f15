package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class of checks that examine the shallow entities selected by an XPath
 * expression, one after the other.
 */
public abstract class EntityCheckBase extends CheckImplementationBase {

	/** Returns the XPath expression selecting the entities to process. */
	protected abstract String getXPathSelectionString();

	/** Processes one selected entity. */
	protected abstract void processEntity(ShallowEntity entity) throws CheckException;

	/** Filters the selected entities before they are processed; keeps all by default. */
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		return entities;
	}

	/** {@inheritDoc} Selects the entities and processes each of them. */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : filterEntities(select(getXPathSelectionString()))) {
			processEntity(entity);
		}
	}
}
