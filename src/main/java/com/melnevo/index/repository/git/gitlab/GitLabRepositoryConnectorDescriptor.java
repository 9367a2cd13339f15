/*
 * Configures a GitLab repository connector that works through the GitLab API and web hooks. The
 * constructor hides two comment-related options. init runs the base setup, builds a client from
 * the configured url and password, and fetches the project. It then replaces the username with a
 * fixed token user and the url with the project's HTTPS clone URL. The client field is set only in
 * init, so ensureHookIsConfigured depends on init having run first.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * The repository connector descriptor of the GitLab git repository connector.
 */
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** GitLab Hook end point. */
	public static final String GITLAB_HOOK_END_POINT = "gitlab-hook";

	/** Username for cloning private repositories over HTTPS. */
	static final String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

	private GitLabClient client;

	public GitLabRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITLAB);

		hideOption("Enable Detailed Line Comments");
		hideOption("Ignore Yellow Findings For Comments");
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// The client must be created before url is overwritten below, so the API calls use the
		// address the user configured rather than the clone URL.
		client = new GitLabClient(url, password);

		GitLabClient.GitLabProject project;
		try {
			project = client.getProject(getRepositoryName());
			username = GITLAB_TOKEN_USER_NAME;
			// Use HTTPS for cloning, even if the user provided a SSH url
			url = project.getHttpUrlToRepo();
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException {
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;

		List<GitLabClient.GitLabHook> hooks = client.listProjectHooks(getRepositoryName());
		// A hook matches only with the exact URL and both push and merge request events enabled; a
		// hook with the same URL but one event missing does not match, so a further hook is
		// created next to it.
		boolean hasMatchingHook = hooks.stream()
				.anyMatch(hook -> expectedUrl.equals(hook.getUrl()) && hook.signalsPushEvents()
						&& hook.signalsMergeRequestEvents());
		if (hasMatchingHook) {
			return;
		}

		// create a new hook
		client.createProjectHook(getRepositoryName(), expectedUrl);
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitLabContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitLabChangeRetriever.class.getName();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		return (Class<? extends ISolmeRioProcessor>) (Class) GitLabMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}
}
