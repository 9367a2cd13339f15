package com.melnevo.index.repository.git.bitbucket.cloud;

import java.io.UnsupportedEncodingException;

import com.melnevo.core.authenticate.bitbucket.BitbucketCloudClient;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Gives access to the pull requests and commits of one Bitbucket Cloud repository through the app installation of
 * the repository's workspace (found in the {@link BitbucketCloudInstallationIndex}). Used as parameter object of
 * processors, or created directly with its repository and indexes.
 */
public class BitbucketCloudClientHelper implements ISolmeRioParameterObject {

	/** The full name (workspace/repository) of the repository. */
	@ASolmeRioFieldParameter(parameter = "bitbucket-repository", attribute = "name")
	public String repositoryName;

	/** The installations of the app. */
	@ASolmeRioFieldParameter(parameter = BitbucketCloudInstallationIndex.NAME, attribute = "r-global")
	public BitbucketCloudInstallationIndex installationIndex;

	/** The access tokens of the installations. */
	@ASolmeRioFieldParameter(parameter = AccessTokenIndex.NAME, attribute = "rw-global")
	public AccessTokenIndex accessTokenIndex;

	/** Constructor for use as parameter object; the fields are set by the engine. */
	public BitbucketCloudClientHelper() {
		// fields are injected
	}

	/** Constructor. */
	public BitbucketCloudClientHelper(String repositoryName, BitbucketCloudInstallationIndex installationIndex,
			AccessTokenIndex accessTokenIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Returns the installation for the workspace of the repository (the part of the repository name before the
	 * first "/").
	 */
	public BitbucketCloudInstallationIndex.BitbucketInstallation getBitbucketInstallation()
			throws StorageException {
		String workspace = repositoryName.split("/", 2)[0];
		return installationIndex.getBitbucketInstallationForTeamOrUsername(workspace).orElseThrow(
				() -> new StorageException("No Bitbucket installation found for repository " + repositoryName));
	}

	/** Returns the open pull requests of the repository, read through the given installation. */
	public List<BitbucketPullRequest.PullRequest> getAllPullRequestsForInstallation(
			BitbucketCloudInstallationIndex.BitbucketInstallation installation)
			throws ServiceCallException, StorageException {
		return createClient(installation).getOpenPullRequests(repositoryName);
	}

	/** Returns the pull request of the repository with the given id. */
	public BitbucketPullRequest.PullRequest getPullRequest(long pullRequestId)
			throws ServiceCallException, StorageException {
		return createClient().getPullRequest(repositoryName, pullRequestId);
	}

	/** Returns the full hash of a (possibly shortened) commit hash of the repository. */
	public String getFullCommitHash(String shortenedHash) throws ServiceCallException, StorageException {
		return createClient().getFullCommitHash(repositoryName, shortenedHash);
	}

	/** Posts the build status for the commit of the repository. */
	public void postNewCommitStatus(CommitStatus status, String commit) throws ServiceCallException, StorageException,
			UnsupportedEncodingException {
		createClient().postCommitStatus(status, repositoryName, commit);
	}

	/** Creates a client acting as the installation of the repository's workspace. */
	public BitbucketCloudClient createClient() throws StorageException {
		return createClient(getBitbucketInstallation());
	}

	/** Creates a client acting as the given installation. */
	private BitbucketCloudClient createClient(BitbucketCloudInstallationIndex.BitbucketInstallation installation) {
		return new BitbucketCloudClient(installation.getInstallationUsername(), installation.getClientKey(),
				installation.getSharedSecret(), accessTokenIndex);
	}
}
