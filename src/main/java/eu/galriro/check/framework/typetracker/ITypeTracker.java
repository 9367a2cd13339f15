package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.logging.ILogger;

/** Creates the type resolution of the entities of a file. */
public interface ITypeTracker {

	/** Creates the type resolution for the given top-level entities. */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger);

	/**
	 * Creates the type resolution for the given top-level entities, in which the variables of the given outer lookup
	 * (e.g. the parameters of a method) are visible too, hidden by the declarations of the entities.
	 */
	default ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger,
			ScopedTypeLookup outerLookup) {
		ITypeResolution resolution = createTypeResolution(entities, logger);
		return new ITypeResolution() {
			@Override
			public ScopedTypeLookup getTypeLookup(ShallowEntity entity) {
				ScopedTypeLookup lookup = new ScopedTypeLookup();
				for (String name : outerLookup.getAllVariables()) {
					lookup.putTypeInfo(name, outerLookup.getTypeInfo(name));
				}
				ScopedTypeLookup innerLookup = resolution.getTypeLookup(entity);
				for (String name : innerLookup.getAllVariables()) {
					lookup.putTypeInfo(name, innerLookup.getTypeInfo(name));
				}
				return lookup;
			}

			/** The lookups of the entities themselves; the outer variables are added on each query. */
			@Override
			public Set<ScopedTypeLookup> getAllTypeLookups() {
				return resolution.getAllTypeLookups();
			}
		};
	}
}
