package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/** Creates the type resolution of the entities of a file. */
public interface ITypeTracker {

	/** Creates the type resolution for the given top-level entities. */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger);
}
