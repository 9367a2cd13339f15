package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Matches statements without children that start with the given keyword (compared ignoring case),
 * e.g. <code>return</code>, <code>break</code> or <code>goto</code>.
 */
public class SimpleStatementMatcher implements IShallowEntityMatcher {

	/** The keyword. */
	private final String keyword;

	/** Constructor. */
	public SimpleStatementMatcher(String keyword) {
		this.keyword = keyword;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.STATEMENT) {
			return false;
		}
		List<IToken> tokens = entity.ownStartTokens();
		return !tokens.isEmpty() && tokens.get(0).getText().equalsIgnoreCase(keyword);
	}
}
