package org.solmerio.engine.index.resource;

import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.sourcecode.resource.TokenContainer;
import org.solmerio.lib.commons.clone.DeepCloneException;

/**
 * A container which uses the UniformPath as name. The TokenResourceSelector uses ElementName instead of UniformPath and
 * this container avoids duplicates for files with equal names.
 */
public class TokenRootContainer extends TokenContainer {

	/** Constructor. */
	public TokenRootContainer() {
		super("<root>");
	}

	/** Copy constructor. */
	public TokenRootContainer(TokenRootContainer other)
			throws DeepCloneException {
		super(other);
	}

	/** Returns the uniform path of the element as its name. */
	public String getElementName(IElement element) {
		// Naming children by uniform path keeps files with equal names in different directories
		// distinct. The selector would otherwise merge them.
		return element.getUniformPath();
	}

	/**
	 * Overridden so that a clone keeps the uniform-path naming.
	 */
	@Override
	public TokenRootContainer deepClone() throws DeepCloneException {
		return new TokenRootContainer(this);
	}
}
