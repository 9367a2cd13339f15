package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Decides whether a control flow rule applies to a shallow entity. */
@FunctionalInterface
public interface IShallowEntityMatcher {

	/** A matcher that matches no entity. */
	IShallowEntityMatcher NULL_MATCHER = entity -> false;

	/** Returns whether the entity matches. */
	boolean matches(ShallowEntity entity);
}
