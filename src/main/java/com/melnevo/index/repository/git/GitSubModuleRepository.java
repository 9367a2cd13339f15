package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URI;

import org.eclipse.jgit.lib.Repository;
import org.solmerio.engine.index.shared.GitUtils;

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

	/** {@inheritDoc} */
	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		return GitUtils.getExistingRepository(location);
	}

	/** {@inheritDoc} Submodules are cloned next to the main repositories of the project. */
	@Override
	public File getLocalDirectory() {
		return GitMainRepository.getCloneDirectory(connection, location);
	}
}
