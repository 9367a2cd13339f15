package org.solmerio.engine.index.resource;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.core.KeyDelta;

/**
 * Base class for processors that take the {@link TokenElementIndex} and
 * {@link KeyDelta} as a single parameter.
 */
public abstract class ContentIndexInputProcessorBase extends SolmeRioProcessorBase {

	/** The delta on the element content since the last run. */
	protected KeyDelta contentDelta;

	/** The index containing element content. */
	protected TokenElementIndex contentIndex;

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		// Exactly one content parameter is required, so both fields are set before process runs.
		contentDelta = delta;
		contentIndex = index;
	}
}
