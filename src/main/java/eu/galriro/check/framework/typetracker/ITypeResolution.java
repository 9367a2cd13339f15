package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

/** The resolution of variable types of a file: gives the variables visible at each entity. */
public interface ITypeResolution {

	/** Returns the variables visible at the given entity. */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);

	/**
	 * Returns the lookups of all entities of the file; changes made to them are
	 * seen by later calls of {@link #getTypeLookup(ShallowEntity)}.
	 */
	Set<ScopedTypeLookup> getAllTypeLookups();
}
