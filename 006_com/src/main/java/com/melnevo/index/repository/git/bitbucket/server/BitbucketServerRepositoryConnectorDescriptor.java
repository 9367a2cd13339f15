package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerWebHooks;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

/**
 * The main configuration for a single Bitbucket Server repository. It is also responsible for configuring the web hook
 * for this connector.
 */
public class BitbucketServerRepositoryConnectorDescriptor
		extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * Disables the deletion of comments with replies. By default those cannot be deleted, because that would also delete all
	 * of its replies. To disable that peculiar behaviour of the Bitbucket Server, you must create the system property
	 * <code>com.melnevo.mergerequest.bitbucket.server.disable-comment-with-reply-deletion</code>.
	 */
	public static final boolean DISABLE_COMMENT_WITH_REPLY_DELETION = Boolean
			.getBoolean("com.melnevo.mergerequest.bitbucket.server.disable-comment-with-reply-deletion");

	/** The option name for whether to enable review comments */
	public static final String ENABLE_REVIEW_OPTION_NAME = "Enable pull request review";

	/**
	 * Default for the "Enable pull request review" option, so reviews stay off unless a user turns
	 * them on.
	 */
	public static final boolean ENABLE_REVIEW_DEFAULT = false;

	/** The option name for whether to vote on findings with build status */
	public static final String VOTE_AS_BUILD_STATUS_OPTION_NAME = "Vote as build status";

	/**
	 * Default for the "Vote as build status" option. Off by default, so findings do not fail the
	 * pull request build status unless enabled.
	 */
	public static final boolean VOTE_AS_BUILD_STATUS_DEFAULT = false;

	/**
	 * For Bitbucket Server this flag alone is not enough to vote on findings; the option
	 * description says it also needs the expert option "Vote as build status".
	 */
	@ConfigExposed(name = "Enable Voting for Findings", visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the merge request based on the findings being present. "
					+ "Please note that for Bitbucket Server, this also requires the expert option \""
					+ VOTE_AS_BUILD_STATUS_OPTION_NAME + "\" to be enabled.")
	protected boolean findingsVotingEnabled = true;

	/**
	 * Expert option. When set, added findings turn the build status to FAILED, which the server's
	 * merge checks may treat as a blocker.
	 */
	@ConfigExposed(name = VOTE_AS_BUILD_STATUS_OPTION_NAME, visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the pull request by updating the build status. "
					+ "Please note that if this option is enabled and there are findings added to the pull request, "
					+ "the build status will be updated to 'FAILED' and the pull request might not be merged depending "
					+ "on the set Bitbucket merge checks.")
	protected boolean voteAsBuildStatus = VOTE_AS_BUILD_STATUS_DEFAULT;

	/**
	 * Expert option. Enabling it adds Melnevo as a reviewer on pull requests.
	 */
	@ConfigExposed(name = ENABLE_REVIEW_OPTION_NAME, visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the pull request by posting a review, in addition to "
					+ "adding the findings badge to the pull request description. By enabling this option, "
					+ "Melnevo will be added as a reviewer to the pull requests.")
	protected boolean enablePullRequestReview = ENABLE_REVIEW_DEFAULT;

	/** The legacy end point of the web hook, replaced by {@link #BITBUCKET_HOOK_END_POINT}. */
	public static final String LEGACY_BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/**
	 * Current web hook end point, relative to the configured base URL. Hooks still on the legacy
	 * end point are moved to this one in ensureHookIsConfigured.
	 */
	public static final String BITBUCKET_HOOK_END_POINT = "api/bitbucket-server/web-hook";

	/**
	 * Created in init from url, username and password. It is null until init has run, so the hook
	 * methods must not be called before init.
	 */
	private BitbucketServerClient client;

	public BitbucketServerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET_SERVER);
		// Exposes the annotated fields above as configuration options.
		autoExpose();
	}

	public String getName() {
		return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Override to handle url, username and password inside the connector
		super.init(context);
		// Validates the repository name format and turns any failure into a
		// ProjectConfigurationException. The result is not used.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName,
				ProjectConfigurationException::new);
		// The client must be built here, while url still holds the configured server URL. Further
		// down, url is replaced by the clone URL.
		client = new BitbucketServerClient(url, username, password);

		// Turns "PROJECT/repo" into the REST path form "project/repos/repo". Every slash is
		// replaced and the result is lower-cased. All later uses of repositoryName rely on this
		// form.
		repositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();
		commitLinkTemplate = StringUtils.ensureEndsWith(url, "/") + "projects/" + repositoryName
				+ "/commits/{commitId}";
		commitInMergeRequestLinkTemplate = StringUtils
				.ensureEndsWith(url, "/") + "projects/" + repositoryName + "/pull-requests/{mergeRequestId}/commits"
						+ "/{commitId}";

		// Replacing the URL and checking the server version both call the server. Any call failure
		// is reported as a configuration error.
		try {
			// we have to set the RepositoryDescriptor's URL to the HTTP URL
			// to satisfy all interfaces that analyze HTTP URLs.
			url = BitbucketUtils.getCloneUrlFromResponse(client.getBitbucketRepository(getRepositoryName()));
			// Runs after the repository lookup. An unreachable repository fails first, before the
			// version check.
			checkServerVersion();
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Rejects servers older than 5.15. The error message names the version the server reported.
	 */
	private void checkServerVersion() throws ServiceCallException, ProjectConfigurationException {
		String currentVersion = client.getServerVersion();
		Version minimumVersion = new Version(5, 15);
		if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
			throw new ProjectConfigurationException(
					"Minimum required Bitbucket Server version is 5.15.0. " + "Please update your server from version "
							+ currentVersion + " to be able to use this connector.");
		}
	}

	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException, IOException {
		// Both URLs are built from the same base URL. A legacy hook therefore differs from the
		// current one only in its end point.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_BITBUCKET_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
		String[] expectedEvents = { "repo:refs_changed", "pr:opened", "pr:modified", "pr:merged", "pr:declined",
				"pr:deleted" };

		// update if we have an existing web hook with the legacy url
		List<BitbucketServerWebHooks.WebHook> webHooks = client.getRepositoryWebHooks(repositoryName);
		// A legacy hook counts only if it is active and already subscribes to every expected
		// event. Extra events are allowed. Inactive or incomplete legacy hooks are left alone, and
		// a new hook is created instead.
		Optional<BitbucketServerWebHooks.WebHook> legacyMatchingHook = webHooks.stream().filter(hook -> hook.isActive()
				&& legacyUrl.equals(hook.getUrl())
				&& CollectionUtils.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents)))
				.findFirst();
		// Updating the legacy hook in place, instead of creating a new one, avoids two active
		// hooks sending the same events.
		if (legacyMatchingHook.isPresent()) {
			// Update the existing webhook to use the current expected URL
			client.updateRepositoryWebHook(legacyMatchingHook.get().getId(), getRepositoryName(), expectedUrl,
					expectedEvents);
			// The updated hook now matches, so there is nothing left to check or create.
			return;
		}

		// Check if we already have an active web hook that matches
		boolean hasMatchingHook = webHooks.stream()
				.anyMatch(hook -> hook.isActive() && expectedUrl.equals(hook.getUrl())
						&& CollectionUtils.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents)));
		// An existing active hook with the expected URL and all expected events is kept as it is.
		// No duplicate is created.
		if (hasMatchingHook) {
			return;
		}

		// Reached only when no suitable hook exists, whether current or legacy.
		client.createRepositoryWebHook(getRepositoryName(), expectedUrl, expectedEvents);
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		// Trigger class that posts annotations and votes on Bitbucket Server pull requests.
		return BitbucketServerMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// Analysis step that keeps Bitbucket Server pull requests in sync.
		return BitbucketServerMergeRequestSynchronizer.class;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// Change retrieval and content updating are referenced by class name rather than by class
		// object.
		return BitbucketServerChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return BitbucketServerContentUpdater.class.getName();
	}

	@Override
	protected boolean enableIgnoreWebhooksFromUserOption() {
		// Turns on the option to ignore web hooks caused by a given user.
		return true;
	}
}
