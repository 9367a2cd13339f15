package org.solmerio.engine.commons.util;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;

/**
 * Base class for processors that work on a single input object.
 *
 * @param <E>
 *            the type of the input
 */
public abstract class SolmeRioInputProcessorBase<E> extends SolmeRioProcessorBase {

	/** The input of the processor. */
	protected E input;

	/** Sets the input of the processor. */
	@ASolmeRioParameter(name = "input", minOccurrences = 1, maxOccurrences = 1, description = "The input of the processor.")
	public void setInput(@ASolmeRioAttribute(name = "ref", description = "The input object.") E input) {
		this.input = input;
	}
}
