package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketWebHooks;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.version.Version;

/**
 * Repository connector descriptor for Bitbucket Server.
 *
 */
public class BitbucketServerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** The hook end point for the Bitbucket Server connector. */
	public static final String BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/** The Bitbucket Server client. */
	private BitbucketServerClient client;

	/**
	 * Constructor.
	 */
	public BitbucketServerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET_SERVER);
	}

	/** Returns the readable name of the Bitbucket Server connector. */
	public String getName() {
		return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// Check whether the repository name is valid
		GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);

		// The client is built from the configured URL before it is replaced below by the clone
		// URL.
		client = new BitbucketServerClient(url, username, password);

		// Turns "project/repo" into "project/repos/repo", the path form the Bitbucket Server REST
		// API expects, lowercased for consistent matching. The validation above must run on the
		// unconverted name.
		repositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();

		try {
			// Extract the proper clone URL from the Bitbucket repository response and store
			// it in the url field
			this.url = BitbucketUtils.getCloneUrlFromResponse(client.getBitbucketRepository(getRepositoryName()));

			// Confirm that the server version can support the required API endpoints
			this.checkServerVersion();
		} catch (ServiceCallException e) {
			// Server errors during setup surface as configuration errors so the connector cannot
			// be created.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Check that the Bitbucket Server version is at least the minimum version required.
	 *
	 * @throws ServiceCallException            If the version can't be retrieved from the server.
	 * @throws ProjectConfigurationException   If the server version is too old to provide the required endpoints.
	 */
	private void checkServerVersion() throws ServiceCallException, ProjectConfigurationException {
		String currentVersion = this.client.getServerVersion();

		// Versions older than 5.10 lack REST endpoints this connector calls.
		Version minimumVersion = new Version(5, 10);
		if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
			throw new ProjectConfigurationException(
					"Minimum required Bitbucket Server version is 5.10.0. Please update your server from version "
							+ currentVersion + " to be able to use this connector.");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void ensureHookIsConfigured()
			throws StorageException, ServiceCallException, UnsupportedEncodingException {
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
		// These events cover both branch pushes and every pull request lifecycle change the
		// triggers react to.
		String[] expectedEvents = new String[]{"repo:refs_changed", "pr:opened", "pr:modified", "pr:merged",
				"pr:declined", "pr:deleted"};
		List<BitbucketWebHooks.WebHook> webHooks = client.getRepositoryWebHooks(repositoryName);

		// Skip if there is already a web hook with the same URL and events
		boolean hasMatchingHook = webHooks.stream()
				.anyMatch(hook -> hook.isActive() && expectedUrl.equals(hook.getUrl()) &&
								  CollectionUtils.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents)));
		if (hasMatchingHook) {
			return;
		}

		// If no hook matches, a new one is created, even when an inactive or partial hook with the
		// same URL already exists.
		client.createRepositoryWebHook(getRepositoryName(), expectedUrl, expectedEvents);
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		return BitbucketServerPullRequestAnnotationTrigger.class;
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		// The double cast through the raw Class type is needed because the synchronizer's class
		// literal cannot be cast directly to the bounded wildcard type.
		return (Class<? extends ISolmeRioProcessor>) (Class) BitbucketServerPullRequestSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketServerChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return BitbucketServerContentUpdater.class.getName();
	}

}
