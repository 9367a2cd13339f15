package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;

import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Helper to handle pull request access at bitbucket.
 */
public class BitbucketCloudClientHelper {

    /** Used by Melnevo to creates its own report, so it does not conflict with the users' own reports. */
	public static final String REPORT_ID = "melnevo-insights";
    /**
     * The repository name for which the {@link BitbucketCloudClientHelper} shall use to request e.g. pull request data.
     */
	@StepParameter(value = "repository-name")
	private String repositoryName;
    /** Index for bitbucket installations, used to look up the installation for the repository's workspace. */
    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
    private BitbucketCloudInstallationIndex installationIndex;

    /** Index for the access tokens hold by the Melnevo instance */
    @GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
    private AccessTokenIndex accessTokenIndex;
	/**
	 * API url to request e.g. pull request data. Defaults to the standard url.
	 */
	private String apiUrl = null;

	/**
	 * Fields stay unset until the engine injects the step parameter and the indexes. Calls that
	 * need a client fail before that has happened.
	 */
	public BitbucketCloudClientHelper() {
		// Default constructor for registering the index through the engine.
	}

    /**
     * Creates the {@link BitbucketCloudClientHelper} with the given repository name, {@link AccessTokenIndex accessTokenIndex} and
     * {@link BitbucketCloudInstallationIndex installationIndex}.
     */
    public BitbucketCloudClientHelper(String repositoryName, BitbucketCloudInstallationIndex installationIndex,
                                      AccessTokenIndex accessTokenIndex) {
        this.repositoryName = repositoryName;
        this.installationIndex = installationIndex;
        this.accessTokenIndex = accessTokenIndex;
    }

	/**
     * Creates the {@link BitbucketCloudClientHelper} with the given {@link AccessTokenIndex accessTokenIndex} and
     * {@link BitbucketCloudInstallationIndex installationIndex}.
     * {@link BitbucketCloudClientHelper#apiUrl} allows to use a different root then https://api.bitbucket.org.
     */
    public BitbucketCloudClientHelper(String apiUrl, String repositoryName,
							   BitbucketCloudInstallationIndex installationIndex, AccessTokenIndex accessTokenIndex) {
		this(repositoryName, installationIndex, accessTokenIndex);
		this.apiUrl = apiUrl;
	}

	/**
	 * Return a single pull request for the repository name
	 *
	 * @param pullRequestId id of the pull request that shall get returned.
	 */
	public BitbucketCloudPullRequest getPullRequest(long pullRequestId) throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = createClient();
		return bitbucketClient.getPullRequest(repositoryName, pullRequestId);
	}

	/**
	 * Generates the default pull request url for the pull request id https://bitbucket.org/[workspaceuuid]/[repository]/pull-requests/[id]
	 *
	 * @param pullRequestId id for the pull request
	 * @return url of the pull request for the bitbucket ui
	 */
	public String getPullRequestUrl(long pullRequestId) throws StorageException {
		// Performs no installation lookup and no request. The link is built only from the
		// repository name and the id.
		return BitbucketCloudClient.getPullRequestUrl(repositoryName, pullRequestId);
	}

	/**
	 * Gets the open pull requests which will be available to us with the given access token.
	 *
	 * @return The open pull requests
	 */
	public List<BitbucketCloudPullRequest> getAllPullRequests() throws ServiceCallException, StorageException,
			JsonSerializationException {
		BitbucketCloudClient bitbucketClient = createClient();
		return bitbucketClient.getAllOpenPullRequests(repositoryName);
	}

	/**
	 * Fetch the full commit hash for a short one
	 *
	 * @apiNote the backend can be slow so don't take this call for granted when waiting for a report on bitbuckets' UI.
	 */
	public String getFullCommitHash(String shortenedHash) throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = createClient();
		return bitbucketClient.getFullCommitHash(repositoryName, shortenedHash);
	}

	/**
	 * Returns the {@link BitbucketCloudInstallationIndex.BitbucketInstallation} found for the workspace defined in the repository name.
	 */
	private BitbucketCloudInstallationIndex.BitbucketInstallation getBitbucketInstallation() throws StorageException {
		// The workspace is the text before the first "/", for example "ws" from "ws/repo". A name
		// with no slash uses the whole name. A null repositoryName throws NullPointerException
		// here.
		String[] parts = repositoryName.split("/");
		// When no installation is registered for the workspace, this is reported as a
		// StorageException naming the repository, not as an empty result.
		return installationIndex.getBitbucketInstallationForTeamOrUsername(parts[0])
				.orElseThrow(() -> new StorageException("No bitbucket installation found for repository: " + repositoryName));
	}

	/**
	 * POST a new status for the commit.
	 *
	 * @param commitStatus status to post, explaining it with the description may be useful. If no details element is
	 *            set then the api will add a default one with a link to adaptive reporting.
	 * @param commit commit name where the status will be posted too.
	 *
     * @see #postAnnotations(String, List)
     */
    public void postNewCommitStatus(CommitStatus commitStatus, String commit) throws StorageException,
            ServiceCallException {
        BitbucketCloudClient bitbucketClient = createClient();
        bitbucketClient.postCommitStatus(commitStatus, repositoryName, commit);
    }

    /**
     * Post annotations of the provided commit on bitbucket
     *
     * @param commit commit name where the annotations will be attached to
     * @param annotations list of annotations that should bet posted
     */
	public void postAnnotations(String commit, List<BitbucketCloudCommitReportAnnotation> annotations)
			throws StorageException, ServiceCallException {
        BitbucketCloudClient client = createClient();
        // Annotations are always attached to the report with REPORT_ID, so that report should
        // exist on the commit first.
        client.postReportAnnotations(REPORT_ID, repositoryName, commit, annotations);
    }

	/**
	 * @return the repository name which was set
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Create a client with a fetched installation
	 */
	private BitbucketCloudClient createClient() throws StorageException {
		// Each call does a fresh installation lookup and builds a new client, so changes in the
		// installation index take effect on the next call.
		BitbucketCloudInstallationIndex.BitbucketInstallation installation = getBitbucketInstallation();
		// A null apiUrl means the client's default API root is used. Only the four-argument
		// constructor sets apiUrl.
		if (apiUrl != null) {
			return new BitbucketCloudClient(apiUrl, installation, accessTokenIndex);
		}
		return new BitbucketCloudClient(installation, accessTokenIndex);
	}

	/**
	 * Creates or replaces the Melnevo report, under REPORT_ID, on the given commit.
	 */
	public BitbucketCloudCommitReport postCommitReport(String sourceHead, BitbucketCloudCommitReport report)
			throws ServiceCallException, StorageException {
		BitbucketCloudClient client = createClient();
		return client.postCommitReport(REPORT_ID, repositoryName, sourceHead, report);
	}

	public BitbucketCloudPullRequest putUpdatePullRequest(BitbucketCloudPullRequest pullRequest) throws StorageException, ServiceCallException {
		BitbucketCloudClient client = createClient();
		return client.putUpdatePullRequest(repositoryName, pullRequest);
	}

	public BitbucketCloudWorkspace getWorkspace(BitbucketCloudRepository repository) throws StorageException, ServiceCallException {
		// The workspace name is taken from the given repository, but the installation used to
		// authenticate still comes from this helper's own repositoryName. The two can refer to
		// different workspaces.
		String[] parts = repository.getFullName().split("/");
		return createClient().getWorkspace(parts[0]);
	}

	public void deleteReport(String commit) throws StorageException, ServiceCallException {
		// Removes the report with the fixed REPORT_ID, so only Melnevo's own report is deleted
		// on that commit.
		createClient().deleteReport(REPORT_ID, repositoryName, commit);
	}
}
