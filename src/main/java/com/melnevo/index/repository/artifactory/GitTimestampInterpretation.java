package com.melnevo.index.repository.artifactory;

import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Repository;

/**
 * Timestamp interpretation for GIT references.
 */
public class GitTimestampInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {

	/** Repository to extract timestamps from */
	private final Repository repository;

	/**
	 * Creates the timestamp interpretation from the specified credentials. Only
	 * local repositories are supported!
	 */
	public GitTimestampInterpretation(ExternalCredentials credentials) throws RepositoryException {
		// Only file URLs are accepted, because the repository is opened from the local file system
		// rather than fetched.
		if (GitUtils.getProtocolFromUrl(credentials.uri) != EGitProtocol.FILE) {
			throw new RepositoryException("Only local (file url) git repositories supported for timestamp lookup!");
		}

		try {
			repository = GitUtils.getExistingRepository(UrlUtils.convertUriFromUrl(credentials.uri));
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public long interpretTimestamp(String value, String branchName) throws RepositoryException {
		// A revision that cannot be resolved is reported as a RepositoryException.
		return GitUtils.getTimestampFromRevision(repository, value)
				.orElseThrow(() -> new RepositoryException("No timestamp for revision " + value));
	}

	@Override
	public void close() {
		// Must be called once the interpretation is no longer needed, to release the opened
		// repository.
		repository.close();
	}

}
