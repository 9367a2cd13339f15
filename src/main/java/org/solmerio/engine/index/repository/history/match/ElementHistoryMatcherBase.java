/*
 * Matcher base whose process returns the instance itself, so the configured object serves as the
 * matcher reference; deepClone also returns this same instance.
 */
package org.solmerio.engine.index.repository.history.match;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * Base class for all element history matchers.
 */
public abstract class ElementHistoryMatcherBase extends SolmeRioProcessorBase
		implements IElementHistoryMatcher, IDeepCloneable {

	/** {@inheritDoc} */
	@Override
	public IElementHistoryMatcher process() {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public ElementHistoryMatcherBase deepClone() {
		return this;
	}
}
