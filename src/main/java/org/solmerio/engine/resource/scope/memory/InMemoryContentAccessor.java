package org.solmerio.engine.resource.scope.memory;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Content accessor for content held in memory under a uniform path. */
public class InMemoryContentAccessor implements IContentAccessor {

	/** The uniform path of the element. */
	private final String uniformPath;

	/** The content of the element. */
	private final byte[] content;

	/** Constructor. */
	public InMemoryContentAccessor(String uniformPath, byte[] content) {
		this.uniformPath = uniformPath;
		this.content = content;
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocation() {
		// in-memory content has no location other than its path
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent() {
		return content;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Content in memory has no neighbours, so this always fails.
	 */
	@Override
	public IContentAccessor createRelative(String relativePath) throws SolmeRioException {
		throw new SolmeRioException("No content for " + createRelativeUniformPath(relativePath)
				+ " relative to in-memory element " + uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public String createRelativeUniformPath(String relativePath) {
		return UniformPathUtils.resolveRelativePath(uniformPath, relativePath);
	}
}
