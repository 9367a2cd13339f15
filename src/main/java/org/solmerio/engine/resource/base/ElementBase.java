package org.solmerio.engine.resource.base;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;

/** Base class for elements whose content is obtained from an {@link IContentAccessor}. */
public abstract class ElementBase implements IElement {

	/** The accessor for the content. */
	private final IContentAccessor accessor;

	/** Constructor. */
	protected ElementBase(IContentAccessor accessor) {
		this.accessor = accessor;
	}

	/** Returns the accessor used for reading the content. */
	public IContentAccessor getAccessor() {
		return accessor;
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return accessor.getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent() throws SolmeRioException {
		return accessor.getContent();
	}

	/** Elements have no children. */
	@Override
	public IResource[] getChildren() {
		return new IResource[0];
	}
}
