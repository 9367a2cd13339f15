/*
 * Resolves Git commit IDs to commit timestamps by reading a local repository on disk. The
 * constructor accepts only file URLs from the given credentials and obtains the repository once;
 * each interpretation then looks up the revision's timestamp and pairs it with the branch. close
 * releases the repository, so an instance should be closed once it is no longer needed.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.GitUtils;

import java.net.URISyntaxException;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Repository;

/**
 * A {@link BranchNameDependentRevisionInterpretationBase} capable of interpreting git commit IDs. Looks up the
 * timestamp of the given revision in a local (file url) Git repository.
 */
public final class GitRevisionInterpretation extends BranchNameDependentRevisionInterpretationBase {

	private final Repository repository;

	public GitRevisionInterpretation(ExternalCredentials credentials) throws RepositoryException {
		// A non-file URL is rejected before the URI is parsed or any repository is touched.
		if (GitUtils.getProtocolFromUrl(credentials.uri) != EGitProtocol.FILE) {
			throw new RepositoryException(
					"Only local (file url) git repositories supported for timestamp lookup!");
		}
		try {
			repository = GitUtils.getExistingLocalRepository(UrlUtils.parseUri(credentials.uri));
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Optional<CommitDescriptor> interpretRevisionWithBranchName(String revision, @NonNull String branchName) {
		// When GitUtils finds no timestamp the result stays empty; otherwise the timestamp is
		// converted to a long and combined with the branch name.
		return GitUtils.getTimestampFromRevision(repository, revision)
				.map(timestamp -> new CommitDescriptor(branchName, timestamp.longValue()));
	}

	@Override
	public void close() {
		repository.close();
	}
}
