package org.solmerio.engine.resource.base;

import org.solmerio.engine.commons.util.SolmeRioInputProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;

/**
 * Base class for processors that visit each element of the resource tree given
 * as input and return the input.
 *
 * @param <R>
 *            the type of the input resource
 * @param <E>
 *            the type of the elements visited
 */
public abstract class ElementTraversingProcessorBase<R extends IResource, E extends IElement>
		extends SolmeRioInputProcessorBase<R> {

	/**
	 * Calls {@link #processElement(IElement)} for each element below the input,
	 * in depth-first order, and returns the input.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public R process() throws SolmeRioException {
		for (IElement element : ResourceTraversalUtils.listElements(input)) {
			processElement((E) element);
		}
		return input;
	}

	/** Processes one element of the input. */
	protected abstract void processElement(E element) throws SolmeRioException;
}
