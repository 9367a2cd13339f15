package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/** Matches statements whose own start tokens begin with a match of the given pattern. */
public class ShallowEntityTokenPatternMatcher implements IShallowEntityMatcher {

	/** The pattern. */
	private final TokenPattern pattern;

	/** Constructor. */
	public ShallowEntityTokenPatternMatcher(TokenPattern pattern) {
		this.pattern = pattern;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT
				&& pattern.matchAtStartOf(entity.ownStartTokens()) != null;
	}
}
