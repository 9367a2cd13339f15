package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** The resolution of variable types of a file: gives the variables visible at each entity. */
public interface ITypeResolution {

	/** Returns the variables visible at the given entity. */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);
}
