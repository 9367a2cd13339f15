/*
 * Configures a Bitbucket Server repository connector on top of the web-hook based Git connector
 * base. init validates the configured repository name, creates the REST client from the configured
 * server URL and credentials, and rewrites the name into the "project/repos/repo" path form. It
 * then replaces the URL with the repository's clone URL and rejects servers older than 5.10.
 * ensureHookIsConfigured keeps an active repository web hook pointing at this server's Bitbucket
 * endpoint, and the remaining overrides name the trigger, synchronizer, change retriever and
 * content updater classes for this connector.
 */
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
 * Bitbucket Server implementation of a repository
 * connector (aka. the support for SolmeRio to download the Git repository from
 * the specified remote server).
 *
 * Inheriting from {@link WebHookBasedGitRepositoryConnectorDescriptorBase}
 * provides the Git specific options and functionality.
 */
public class BitbucketServerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * End point to connect bitbucket notifications
	 */
	public static final String BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/**
	 * Client to query bitbucket
	 */
	private BitbucketServerClient client;

	public BitbucketServerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET_SERVER);
	}

	@Override
	public String getName() {
		return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// The helper receives ProjectConfigurationException's constructor to build any error it
		// raises; the returned split is discarded.
		GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);


		// The client is built before url is overwritten below, so it keeps using the configured
		// server URL rather than the clone URL.
		client = new BitbucketServerClient(url, username, password);

		// Every slash is replaced, so "PRJ/App" becomes "prj/repos/app".
		repositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();
		try {
			url = BitbucketUtils.getCloneUrlFromResponse(client.getBitbucketRepository(getRepositoryName()));
			checkServerVersion();
		} catch (ServiceCallException e) {
			// Failures while querying the server during init surface as configuration errors.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Only major and minor are compared: "5.16.2" gives 5.16 and passes, while "5.9.1" gives 5.9,
	 * which is below 5.10 and fails. The dot is escaped because split takes a regular expression.
	 */
	private void checkServerVersion() throws ServiceCallException, ProjectConfigurationException {
		String version = client.getServerVersion();
		Version minimumVersion = new Version(5, 10);
		String[] splitVersion = version.split("\\.");
		Version serverVersion = new Version(Integer.parseInt(splitVersion[0]), Integer.parseInt(splitVersion[1]));

		if (minimumVersion.compareTo(serverVersion) > 0) {
			throw new ProjectConfigurationException("Minimum required Bitbucket Server version is 5.10.0. Please update your server from version " + version + " to be able to use this connector.");
		}
	}

	/**
	 * Ensures that an active web hook notifying us about repository and pull
	 * request events exists, and creates it otherwise.
	 */
	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException, UnsupportedEncodingException {
		// The endpoint is appended directly to the base URL; no separator is inserted.
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
		String[] expectedEvents = {"repo:refs_changed", "pr:opened", "pr:modified", "pr:merged", "pr:declined",
				"pr:deleted"};

		List<BitbucketWebHooks.WebHook> webHooks = client.getRepositoryWebHooks(repositoryName);
		// A hook matches only if it is active, has exactly the expected URL and subscribes to at
		// least all six events; extra events are allowed.
		boolean hasMatchingHook = webHooks.stream().anyMatch(
				hook -> hook.isActive() &&
						expectedUrl.equals(hook.getUrl()) &&
						CollectionUtils.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents))
		);

		if (hasMatchingHook) {
			return;
		}
		// Without a match a new hook is created and no existing hook is changed, so inactive or
		// incomplete hooks stay in place.
		client.createRepositoryWebHook(getRepositoryName(), expectedUrl, expectedEvents);
	}

	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		return BitbucketServerPullRequestAnnotationTrigger.class;
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		return BitbucketServerPullRequestSynchronizer.class;
	}

	/**
	 * Block names are given as fully qualified class names.
	 */
	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketServerChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return BitbucketServerContentUpdater.class.getName();
	}

}
