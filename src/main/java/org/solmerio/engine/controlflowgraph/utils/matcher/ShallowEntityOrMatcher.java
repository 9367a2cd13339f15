package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

/** Matches an entity if one of the given matchers does. */
public class ShallowEntityOrMatcher implements IShallowEntityMatcher {

	/** The matchers. */
	private final List<IShallowEntityMatcher> matchers;

	/** Constructor. */
	public ShallowEntityOrMatcher(IShallowEntityMatcher... matchers) {
		this.matchers = Arrays.asList(matchers);
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		for (IShallowEntityMatcher matcher : matchers) {
			if (matcher.matches(entity)) {
				return true;
			}
		}
		return false;
	}
}
