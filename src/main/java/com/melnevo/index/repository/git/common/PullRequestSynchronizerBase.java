package com.melnevo.index.repository.git.common;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Processor base class for all Bitbucket and GitHub cloud repositories. It is
 * responsible to synchronize pull/merge requests (PR) found in the repository
 * with the MergeRequestIndex.
 */
public abstract class PullRequestSynchronizerBase extends SolmeRioProcessorBase {
	/**
	 * The store with global information such as file contents, credentials, etc.
	 */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/**
	 * The merge request index, which maps head commit hashes to pull request
	 * information.
	 */
	@ASolmeRioFieldParameter(parameter = "merge-requests", attribute = "rw-index")
	public MergeRequestIndex mergeRequestIndex;

	/**
	 * The revision index, used to detect the latest revision for a given commit
	 * hash or for a corresponding source branch.
	 */
	@ASolmeRioFieldParameter(parameter = "revisions", attribute = "rw-index")
	public RepositoryRevisionIndex revisionIndex;

	/** The external credentials index. */
	@ASolmeRioFieldParameter(parameter = "external-credentials", attribute = "r-global", description = "The external credentials index", optional = false)
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** Returns external credentials by the given account name. */
	protected ExternalCredentials getExternalCredentials(String accountIdentifier) throws RepositoryException {
		// The account identifier is looked up among the stored external credentials.
		ExternalCredentials externalCredentials = AccountBasedRepositoryConnectorBase
				.getExternalCredentials(accountIdentifier, externalCredentialsIndex);
		// A missing account is turned into a repository error with the identifier, instead of
		// returning null.
		if (externalCredentials == null) {
			throw new RepositoryException("Account doesn't exist: " + accountIdentifier);
		}
		return externalCredentials;
	}

}
