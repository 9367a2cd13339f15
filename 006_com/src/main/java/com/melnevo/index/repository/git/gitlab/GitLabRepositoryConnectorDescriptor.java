/*
 * Describes the GitLab repository connector: it hides one inherited option, builds commit and
 * merge request link templates, and points the connector at the project's HTTP clone URL. validate
 * checks that the configured user can manage web hooks. ensureHookIsConfigured makes sure exactly
 * one suitable project hook exists, migrating a legacy hook if one is found. The remaining
 * overrides name the GitLab classes that fetch changes, synchronize merge requests and annotate
 * them.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Defines what settings to let the user configure, in order to abstract which GitLab repository to use and how to
 * authenticate to GitLab for a certain Melnevo project. Also handles creating the hooks and finalizing the
 * configuration.
 */
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

    /** Part of the legacy WebHook endpoint. */
    public static final String LEGACY_GITLAB_HOOK_END_POINT = "gitlab-hook";

    /** Part of the WebHook endpoint. */
    public static final String GITLAB_HOOK_END_POINT = "api/gitlab/web-hook";

    /** User name used for token-based access to the repository. */
    static final String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

    private GitLabClient client;

    public GitLabRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.GITLAB);

        // The option is hidden by its display label, so the string must match the label used in
        // the base class.
        hideOption("Enable Voting for Findings");

        autoExpose();
    }

    @Override
    public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
        super.init(context);

        // The client is created from the configured server url before url is overwritten below.
        client = new GitLabClient(url, password);

        commitInMergeRequestLinkTemplate = StringUtils.ensureEndsWith(url, "/")
                + repositoryName + "/merge_requests/{mergeRequestId}/diffs?commit_id={commitId}";
        commitLinkTemplate = StringUtils.ensureEndsWith(url, "/")
                + repositoryName + "/commit/{commitId}";
        try {
            // Looking up the project both confirms that it is reachable and supplies the clone
            // URL. Any ServiceCallException is rethrown as a ProjectConfigurationException.
            GitLabProject project = client.getProject(getRepositoryName());
            // Token-based access uses a fixed user name together with the configured password.
            username = GITLAB_TOKEN_USER_NAME;
            url = project.getHttpUrlToRepo();
        } catch (ServiceCallException e) {
            throw new ProjectConfigurationException(e);
        }
    }

    @Override
    public void validate() throws ConnectorValidationException {
        super.validate();

        // The access-level check only applies when web hooks are created automatically. With
        // automatic creation disabled, no API call is made.
        if (!disableAutomaticWebhookCreation) {
            try {
                // 40 is GitLab's 'maintainer' access level
                if (client.getProjectAccessLevel(getRepositoryName()) < 40) {
                    throw new ConnectorValidationException(
                            "The configured Gitlab user must have at least 'maintainer' access level to configure the web hooks.");
                }
            } catch (ServiceCallException e) {
                // A failed lookup rejects the configuration as well, so validation cannot pass
                // without a successful check.
                throw new ConnectorValidationException("Could not check project access level: " + e.getMessage());
            }
        }
    }

    @Override
    protected void ensureHookIsConfigured()
            throws StorageException, ServiceCallException, UnsupportedEncodingException {
        // Both URLs are the server base URL followed by an endpoint path, and a hook counts as
        // matching only on exact string equality.
        String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_GITLAB_HOOK_END_POINT;
        String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;

        List<GitLabHook> hooks = client.listProjectHooks(getRepositoryName());

        // A hook qualifies only if it also signals both push and merge request events. Only the
        // first qualifying legacy hook is migrated.
        Optional<GitLabHook> legacyMatchingHook = hooks.stream()
                .filter(hook -> legacyUrl.equals(hook.getUrl())
                        && hook.signalsPushEvents()
                        && hook.signalsMergeRequestEvents()).findFirst();
        if (legacyMatchingHook.isPresent()) {
            // migrate the hook from the legacy endpoint to the current one
            client.updateProjectHook(legacyMatchingHook.get().getId(), getRepositoryName(), expectedUrl);
            return;
        }

        // A hook with the expected URL but a missing event flag does not count, so a further hook
        // is created below.
        boolean hasMatchingHook = hooks.stream().anyMatch(hook -> expectedUrl.equals(hook.getUrl())
                && hook.signalsPushEvents()
                && hook.signalsMergeRequestEvents());
        if (hasMatchingHook) {
            // everything fine
            return;
        }

        client.createProjectHook(getRepositoryName(), expectedUrl);
    }

    @Override
    protected String getContentUpdaterBlockName() {
        // The content updater and change retriever are referenced by class name, while the
        // synchronizer and trigger are referenced by class object.
        return GitLabContentUpdater.class.getName();
    }

    @Override
    protected String getChangeRetrieverBlockName() {
        return GitLabChangeRetriever.class.getName();
    }

    @Override
    protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
        return GitLabMergeRequestSynchronizer.class;
    }

    @Override
    protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
        return GitLabMergeRequestAnnotationTrigger.class;
    }
}
