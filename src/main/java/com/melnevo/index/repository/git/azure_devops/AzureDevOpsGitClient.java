/*
 * Gives one Azure DevOps repository access to its webhook subscriptions and pull requests over two
 * HTTP connections. The constructor splits the combined repository name into project and
 * repository parts and builds both connections. Project-scoped calls, covering repository lookup,
 * pull requests, threads, statuses and descriptions, use the connection whose base URL ends in the
 * project name. Hook subscription calls use the bare server URL. Every call builds a fresh REST
 * client from a connection. Webhook and pull request writes go through
 * MergeRequestUtils.performServiceCallWithLogging with a label, the server address and an
 * identifier, while reads call RestClientUtils.execute directly.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.IRepositoryRestClient;
import com.melnevo.core.tfs.ISubscriptionRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import okhttp3.ResponseBody;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A client facade to provide operations specific for Azure DevOps git repositories.
 */
public class AzureDevOpsGitClient {

	/**
	 * Base URL is the server URL, a slash and the project name. Used for every project-scoped
	 * endpoint.
	 */
	private final TfsHttpConnection clientWithProjectInUrl;
	/**
	 * Base URL is the unmodified server URL. Used only for the hook subscription endpoints.
	 */
	private final TfsHttpConnection clientWithoutProjectInUrl;
	private final String projectName;
	private final String repositoryName;

	/** Constructor. */
	public <T extends Exception> AzureDevOpsGitClient(String url, String username, String password, String repositoryName,
			TimeoutRetryPolicy retryPolicy, Function<String, T> exceptionFactory) throws T {
		// The exception factory lets the split report failures in the caller's own exception type
		// T.
		Pair<String, String> projectAndRepo = GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName,
				exceptionFactory);
		this.projectName = projectAndRepo.getFirst();
		this.repositoryName = projectAndRepo.getSecond();
		// ensureEndsWith keeps exactly one separator: for url server/coll and project P the base
		// is server/coll/P, and server/coll/ gives the same result.
		this.clientWithProjectInUrl = new TfsHttpConnection(StringUtils.ensureEndsWith(url, "/") + projectName, username,
				password, retryPolicy);
		this.clientWithoutProjectInUrl = new TfsHttpConnection(url, username, password, retryPolicy);
	}

	/** Constructor. */
	public <T extends Exception> AzureDevOpsGitClient(ExternalCredentials credentials, String repositoryName,
			TimeoutRetryPolicy retryPolicy, Function<String, T> exceptionFactory) throws T {
		// Delegates with the credential's uri, username and password fields.
		this(credentials.uri, credentials.username, credentials.password, repositoryName, retryPolicy, exceptionFactory);
	}

	/** The Azure Devops project name */
	public String getProjectName() {
		return projectName;
	}

	/** The Azure Devops repository name */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Returns the repository with the given name
	 */
	public IRepositoryRestClient.Repository getRepository(String repositoryName) throws ServiceCallException {
		// Looks up the name passed in, not this client's repositoryName field.
		return RestClientUtils.execute(
				clientWithProjectInUrl.createRepositoryRestClient().getRepository(repositoryName));
	}

	/**
	 * Returns the list of hook subscriptions
	 */
	public List<ISubscriptionRestClient.Subscription> getHookSubscriptions() throws ServiceCallException {
		// Reads the server-wide subscription list and unwraps it with getValues. Nothing here
		// narrows it to this repository.
		return RestClientUtils.execute(clientWithoutProjectInUrl.createSubscriptionRestClient().getSubscriptions())
				.getValues();
	}

	/**
	 * Creates webhooks subscriptions for the given list of events.
	 */
	public void createRepositoryWebHooks(String repositoryId, String projectId, String url, Set<String> events)
			throws ServiceCallException {
		ISubscriptionRestClient subscriptionRestClient = clientWithoutProjectInUrl.createSubscriptionRestClient();

		// Sends one subscription request per event, so an empty set makes no call.
		for (String event : events) {
			final ISubscriptionRestClient.Subscription subscription = createWebHookSubscription(repositoryId, projectId,
					url, event);

			MergeRequestUtils.performServiceCallWithLogging(
					"create webhook", clientWithoutProjectInUrl.getServerAddress(), projectId,
					() -> RestClientUtils.execute(subscriptionRestClient.createSubscription(subscription)));
		}
	}

	/** Replaces the repository web hook for the given subscription ID */
	public void replaceRepositoryWebHook(
			String subscriptionId, String repositoryId, String projectId, String url, String event)
			throws ServiceCallException {
		ISubscriptionRestClient subscriptionRestClient = clientWithoutProjectInUrl.createSubscriptionRestClient();
		final ISubscriptionRestClient.Subscription subscription = createWebHookSubscription(repositoryId, projectId,
				url, event);

		// The subscription ID is the log identifier, and the existing subscription is replaced
		// rather than a second one created.
		MergeRequestUtils.performServiceCallWithLogging("replace webhook", clientWithoutProjectInUrl.getServerAddress(),
				subscriptionId, () ->
				RestClientUtils.execute(subscriptionRestClient.replaceSubscription(subscriptionId, subscription)));
	}

	private static ISubscriptionRestClient.Subscription createWebHookSubscription(
			String repositoryId, String projectId, String url, String event
	) {
		// Fills in fixed status, publisher, version, consumer and action values. The publisher
		// inputs tie the hook to the repository and project, and the consumer inputs carry the
		// target URL.
		return new ISubscriptionRestClient.Subscription("enabled", "tfs", event, "1.0-preview.1", "webHooks",
				"httpRequest", new ISubscriptionRestClient.PublisherInputs(repositoryId, projectId),
				new ISubscriptionRestClient.ConsumerInputs(url));
	}

	/**
	 * Gets the Pull Requests of a repository on Azure Devops
	 */
	public List<IPullRequestRestClient.PullRequest> getActivePullRequests() throws ServiceCallException {
		// getRepositoryName returns the repository part of the split name, so this reads pull
		// requests of this client's repository. No status filter is passed from here.
		return RestClientUtils.execute(
				clientWithProjectInUrl.createPullRequestRestClient().getPullRequests(getRepositoryName())).getValues();
	}

	/**
	 * Retrieves the pull request with the specified id
	 */
	public IPullRequestRestClient.PullRequest getPullRequest(long pullRequestId) throws ServiceCallException {
		return RestClientUtils.execute(
				clientWithProjectInUrl.createPullRequestRestClient().getPullRequest(pullRequestId));
	}

	/**
	 * Constructs the API URL for the given pull request ID
	 */
	public String getPullRequestApiUrl(long pullRequestId) {
		// Builds the call without executing it, only to read the URL it would address, so no
		// request is sent.
		return clientWithProjectInUrl.createPullRequestRestClient().getPullRequest(pullRequestId).request().url().toString();
	}

	/**
	 * Constructs the URL of a pull request in the TFS client
	 */
	public String getPullRequestUrl(long pullRequestId) {
		// Joins the web path onto the project-scoped base, e.g. base server/coll/P, repository R
		// and ID 7 give server/coll/P/_git/R/pullRequest/7.
		return clientWithProjectInUrl.getServerAddress() + "/_git/" + repositoryName + "/pullRequest/" + pullRequestId;
	}

	/**
	 * Gets the names of all changed files within the pull request.
	 */
	public List<String> getPullRequestFiles(String repositoryName, long pullRequestId) throws ServiceCallException {
		// The first request only counts iterations. That count is then passed as the iteration to
		// read, so with 3 iterations the changes of iteration 3 are fetched.
		int pullRequestIterationsCount = RestClientUtils.execute(
				clientWithProjectInUrl.createPullRequestRestClient().getPullRequestIterations(repositoryName, pullRequestId))
				.getCount();
		List<IPullRequestRestClient.ChangeEntry> changeEntries = RestClientUtils.execute(
				clientWithProjectInUrl.createPullRequestRestClient().getPullRequestIterationChanges(repositoryName,
						pullRequestId, pullRequestIterationsCount)).getChangeEntries();
		// Drops entries whose change type is "delete" and keeps the item path of all others.
		return CollectionUtils.filterAndMap(changeEntries,
				changeEntry -> !"delete".equals(changeEntry.getChangeType()),
				changeEntry -> changeEntry.getChangeItem().getPath());
	}

	/**
	 * Creates a new status for the given pull request.
	 */
	public void createPullRequestStatus(
			String repositoryName, int pullRequestId, IPullRequestRestClient.PullRequestStatus pullRequestStatus)
			throws ServiceCallException {
		RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient().createPullRequestStatus(repositoryName,
				pullRequestId, pullRequestStatus));
	}

	/**
	 * Updates the description of the given pull request.
	 */
	public void updatePullRequestDescription(
			String repositoryName, int pullRequestId, IPullRequestRestClient.PullRequestDescription pullRequestDescription)
			throws ServiceCallException {
		// The log label carries the new description text.
		MergeRequestUtils.performServiceCallWithLogging(
				"update pull request description: " + pullRequestDescription.description,
				clientWithProjectInUrl.getServerAddress(), pullRequestId,
				() -> RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient().updatePullRequest(repositoryName,
						pullRequestId, pullRequestDescription)));
	}

	/**
	 * Gets a mapping from thread IDs to the comments of all non-deleted threads with a thread context that contain a
	 * Melnevo findings comment.
	 */
	public ListMap<Integer, IPullRequestRestClient.ThreadComment> getMelnevoThreadToCommentsMap(
			String repositoryName, int pullRequestId) throws ServiceCallException {
		List<IPullRequestRestClient.PullRequestThread> threads = RestClientUtils.execute(
				clientWithProjectInUrl.createPullRequestRestClient()
						.getPullRequestThreads(repositoryName, pullRequestId))
				.getValues();
		// Keeps a thread only if it is not deleted, has a thread context, and has at least one
		// comment recognised as a findings comment.
		threads = CollectionUtils.filter(threads,
				thread -> !thread.isDeleted() && thread.getThreadContext() != null && containsMelnevoComment(
						thread.getComments()));
		ListMap<Integer, IPullRequestRestClient.ThreadComment> threadCommentsMap = new ListMap<>();
		// map is used only for its side effect. Each kept thread's ID gets all of its comments,
		// including those that are not findings comments.
		CollectionUtils.map(threads, thread -> threadCommentsMap.addAll(thread.getId(), thread.getComments()));
		return threadCommentsMap;
	}

	private static boolean containsMelnevoComment(List<IPullRequestRestClient.ThreadComment> threadComments) {
		return CollectionUtils.anyMatch(threadComments,
				threadComment -> MergeRequestAnnotationTriggerBase.isMelnevoFindingsComment(threadComment.getContent()));
	}

	/**
	 * Deletes the given comment from a thread of the pull request.
	 */
	public void deletePullRequestComment(String repositoryName, int pullRequestId, int threadId, int commentId)
			throws ServiceCallException {
		// The comment ID, not the pull request ID, is the log identifier.
		MergeRequestUtils.performServiceCallWithLogging(
				"delete pull request comment", clientWithProjectInUrl.getServerAddress(), commentId,
				() -> RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient()
						.deletePullRequestComment(repositoryName, pullRequestId, threadId, commentId)));
	}

	/**
	 * Creates a new thread on the given pull request.
	 */
	public void createPullRequestThread(
			String repositoryName, int pullRequestId, IPullRequestRestClient.PullRequestThread thread)
			throws ServiceCallException {
		// The pull request ID is the log identifier, and the thread object is sent as given.
		MergeRequestUtils.performServiceCallWithLogging(
				"create pull request thread", clientWithProjectInUrl.getServerAddress(), pullRequestId,
				() -> RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient()
						.createPullRequestThread(repositoryName, pullRequestId, thread)));
	}

}
