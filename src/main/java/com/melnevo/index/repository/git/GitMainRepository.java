package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * The main (root) repository of a {@link GitRepositoryConnection}. Remote repositories are cloned into the
 * connection's working directory; local repositories (file protocol) are opened in place. Submodules are handled
 * only if the connection includes them.
 */
public class GitMainRepository extends GitRepositoryBase {

	/** Name of the directory below the working directory that holds the clones of Git repositories. */
	private static final String CLONES_DIRECTORY_NAME = "git-repositories";

	/** Constructor. */
	public GitMainRepository(GitRepositoryConnection connection, URI location) throws RepositoryException {
		super(connection, location);
	}

	/** {@inheritDoc} */
	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		if (connection.includeSubModules()) {
			return new RecursiveSubModuleRegistry(this);
		}
		return new DisabledSubModuleRegistry();
	}

	/** {@inheritDoc} */
	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		return GitUtils.getExistingRepository(location);
	}

	/** {@inheritDoc} */
	@Override
	public File getLocalDirectory() {
		return getCloneDirectory(connection, location);
	}

	/**
	 * Returns the directory for the clone of the repository at the given location: below the connection's working
	 * directory, separated by project and by host.
	 */
	/* package */ static File getCloneDirectory(GitRepositoryConnection connection, URI location) {
		String host = location.getHost();
		if (host == null) {
			host = "localhost";
		}
		File projectDirectory = new File(new File(connection.getWorkingDirectory(), CLONES_DIRECTORY_NAME),
				connection.getProjectId());
		return new File(new File(projectDirectory, host), getSafeCloneLocationPath(location));
	}

	/** Returns the paths of all (included) files in the given commit, including those of submodules. */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		return crawl(commit, "", recursionDepth);
	}

	/** Returns the time stamp of the given revision (branch, tag or commit), if it exists. */
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		return GitUtils.getTimestampFromRevision(repository, revision);
	}

	/** Returns a description of the repository's location (its URI without user information). */
	public String getLocationDescription() {
		try {
			return new URI(location.getScheme(), null, location.getHost(), location.getPort(), location.getPath(),
					null, null).toString();
		} catch (URISyntaxException e) {
			return location.getScheme() + "://" + location.getHost() + location.getPath();
		}
	}
}
