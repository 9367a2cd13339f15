package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

/** Matches entities with one of the given subtypes (exact comparison). */
public class SubTypeMatcher implements IShallowEntityMatcher {

	/** The matched subtypes. */
	private final Set<String> subtypes;

	/** Constructor. */
	public SubTypeMatcher(String... subtypes) {
		this.subtypes = Set.of(subtypes);
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		return subtypes.contains(entity.getSubtype());
	}
}
