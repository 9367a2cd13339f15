package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.Set;

/** Matches entities of the given types. */
public class ShallowEntityTypeMatcher implements IShallowEntityMatcher {

	/** Matches methods, functions, lambdas and other executable blocks. */
	public static final ShallowEntityTypeMatcher METHOD_MATCHER = new ShallowEntityTypeMatcher(
			EShallowEntityType.METHOD);

	/** The matched types. */
	private final Set<EShallowEntityType> types;

	/** Constructor. */
	public ShallowEntityTypeMatcher(EShallowEntityType type, EShallowEntityType... furtherTypes) {
		this.types = EnumSet.of(type, furtherTypes);
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		return types.contains(entity.getType());
	}
}
