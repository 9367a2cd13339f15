package com.melnevo.index.repository.git;

import java.net.URI;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Git repository of a submodule, which can itself contain submodules recursively.
 */
public class GitSubModuleRepository extends GitRepositoryBase {

	/** Constructor. */
	public GitSubModuleRepository(GitRepositoryConnection connection, URI location) throws RepositoryException {
		super(connection, location);
	}

	/**
	 * Submodules get a recursive registry, so nested submodules inside this one are resolved as
	 * well.
	 */
	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		return new RecursiveSubModuleRegistry(this);
	}
}
