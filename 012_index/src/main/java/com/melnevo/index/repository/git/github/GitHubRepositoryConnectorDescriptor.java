/*
 * Configures a GitHub repository connector for a project. It exposes the server URL, a status
 * context identifier and metric badge options, and adds GitHub-specific analysis steps, triggers
 * and a check-run index to the shared app-based Git base. Credentials come from the GitHub App
 * installation: the first resolution looks up the installation, confirms the installation can see
 * the repository, obtains a token, then checks collaborator status and server version. The result
 * is memoized for each descriptor instance. Trigger setup passes the server URL and context
 * identifier as parameters that the connector and reporter read back.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfiguration;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

@ConnectorDescriptor
public class GitHubRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Constant account identifier, returned by getAccountIdentifier and placed in every resolved
     * credential. Access itself relies on the installation token.
     */
    private static final String ACCOUNT_IDENTIFIER = "unused-dummy";
    public static final String CONTEXT_IDENTIFIER_OPTION_NAME = "Context identifier";
    public static final String CONTEXT_IDENTIFIER_DEFAULT = "Melnevo";
    /**
     * Default server base. Note that it ends with a slash, while the connector's derived server
     * URL does not.
     */
    public static final String DEFAULT_GITHUB_URL = "https://github.com/";
    public static final String GITHUB_SERVER_URL_FIELD_NAME = "gitHubServerUrl";

    @ConfigExposed(name = "GitHub Server URL", description = "The URL the GitHub instance is reachable at.")
    private GitHubRepositoryConnectorUrl gitHubServerUrl;
    /**
     * Holds the raw user input. Status consumers go through computeContextIdentifier, but
     * getOverlapCriteria appends this raw value.
     */
    @ConfigExposed(name = CONTEXT_IDENTIFIER_OPTION_NAME, description = "Optional context identifier used for uploading the status to GitHub." +
            " The status always begins with 'Melnevo', but an additional identifier can be set here if multiple" +
            " projects should vote for the same GitHub repository." +
            " The resulting status will be displayed as 'Melnevo (_context identifier_)'",
            visibility = ConfigExposed.EConfigVisibility.EXPERT)
    private String contextIdentifier;
    /**
     * Changing this option does not trigger a re-analysis, so badge settings take effect without
     * reprocessing history.
     */
    @ConfigExposed(name = "Badges for Metrics", visibility = ConfigExposed.EConfigVisibility.EXPERT,
            changeRequiresReAnalysis = false,
            description = "Metrics which should be tracked in merge requests via badges.")
    protected MetricBadgesConfiguration metricThresholdBadges = new MetricBadgesConfiguration();
    /**
     * As with metricThresholdBadges, changing this option needs no re-analysis.
     */
    @ConfigExposed(name = "Badges for Metric Groups", visibility = ConfigExposed.EConfigVisibility.EXPERT,
            changeRequiresReAnalysis = false,
            description = "Metrics which should be included in a summarized badge for their group in merge requests.")
    protected MetricBadgesConfiguration metricThresholdGroupBadges = new MetricBadgesConfiguration();

    /** Cache lazily handling the external credentials request. */
    private final SupplierWithException<ExternalCredentials, ConnectorValidationException> resolvedExternalCredentials = SupplierWithException.memoize(this::doResolveExternalCredentials);

    /** Trigger parameter name for the GitHub server URL. */
    public static final String GITHUB_SERVER_URL_PARAMETER = "github-url";
    /** Trigger parameter name for the context identifier. */
    public static final String CONTEXT_IDENTIFIER_PARAMETER = "context-identifier";

    public GitHubRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.GITHUB);
        autoExpose();
    }

    @Override
    protected void configureIndices(IIndexCreator indexCreator) {
        // The base indices are created first. Then the project-level check-run index that the
        // pending check-run reporter opens is added.
        super.configureIndices(indexCreator);
        indexCreator.createProjectIndex(GitHubCheckRunIndex.class);
    }

    @Override
    protected String getCommitLinkTemplate() throws ConnectorValidationException {
        // Joins the server URL, the repository name and the commit path. The {commitId}
        // placeholder stays in the template for later substitution.
        return concatenateNonEmptyWithSlash(gitHubServerUrl.url(), repositoryName,
                "commit/{commitId}");
    }

    @Override
    protected String getCommitInMergeRequestLinkTemplate() {
        // Like the commit link, but it points at a commit inside a pull request, so it carries
        // both the {mergeRequestId} and {commitId} placeholders.
        return concatenateNonEmptyWithSlash(gitHubServerUrl.url(), repositoryName,
                "pull/{mergeRequestId}/commits/{commitId}");
    }

    /**
     * @return The {@link #CONTEXT_IDENTIFIER_DEFAULT} if no context identifier is configured, otherwise a
     * concatenation of the default and the configured context identifier.
     */
    public String getContextIdentifier() {
        return computeContextIdentifier(contextIdentifier);
    }

    @Override
    public String getAccountIdentifier() {
        return ACCOUNT_IDENTIFIER;
    }

    @Override
    protected ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException {
        // The first call runs doResolveExternalCredentials, which makes network calls. Later calls
        // on the same descriptor reuse the stored result.
        return resolvedExternalCredentials.get();
    }

    private ExternalCredentials doResolveExternalCredentials() throws ConnectorValidationException {
        // Parsing the repository name first means a malformed name fails before any storage or
        // network access.
        PlatformRepositoryIdentifier repositoryId = PlatformRepositoryIdentifier.fromRepositoryName(repositoryName,
                ConnectorValidationException::new);

        try {
            GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> repositoryAccessHelper =
                    new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl.url(),
                            repositoryName,
                            this.getContext().getGlobalStorageSystem(),
                            ConnectorValidationException::new,
                            LOGGER);
            // Looks up the installation, the app description and the client through one helper, so
            // all three use the same server URL and repository.
            long installationId = repositoryAccessHelper.getInstallationId();
            GitHubApplicationDescription applicationDescription = repositoryAccessHelper.getApplicationDescription();
            GitHubAppClient client = repositoryAccessHelper.getAppClient();
            return prepareRepositoryInfoAndValidateUser(applicationDescription, client, repositoryId, installationId);

        } catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
            // Storage, service and configuration failures are all reported as validation errors of
            // this connector.
            throw new ConnectorValidationException(e);
        }
    }

    private ExternalCredentials prepareRepositoryInfoAndValidateUser(GitHubApplicationDescription applicationDescription, GitHubAppClient client,
                                                                     PlatformRepositoryIdentifier repositoryId,
                                                                     Long installationId) throws ConnectorValidationException,
            ServiceCallException, StorageException {
        // Only repositories visible to the installation are searched, matched by full name. A
        // repository that is missing or not granted to the app causes validation to fail here.
        InstallationRepository repository =
                client.getInstallationRepositories(installationId).getRepositoryByFullName(this.repositoryName).orElseThrow(() ->
                        new ConnectorValidationException("Repository " + repositoryId + " not found. This either does not exist or the installation is not allowed to access the repository."));

        // The token is reused or created for the installation. It becomes the password, and the
        // clone URL reported by GitHub becomes the repository address.
        ExternalCredentials credentials =
                new ExternalCredentials(ACCOUNT_IDENTIFIER, repository.getCloneUrl(), "x-access-token", client.getOrCreateInstallationToken(installationId));
        // Use the token to validate the user and repository.
        AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription, credentials.password, repositoryId, this.getContext(), LOGGER);
        // The token is checked before returning, so a server too old for this connector rejects
        // the configuration at validation time.
        AppBasedGithubConnectorValidationUtils.checkServerVersion(applicationDescription, credentials.password, GitRepositoryManagementConnectorDescriptorBase::isOutdatedServerVersion, LOGGER);

        return credentials;
    }

    public GitHubRepositoryConnectorUrl getGitHubServerUrl() {
        return gitHubServerUrl;
    }

    public void setGitHubServerUrl(GitHubRepositoryConnectorUrl gitHubServerUrl) {
        this.gitHubServerUrl = gitHubServerUrl;
    }

    /**
     * Includes the context string in the "overlap criteria".
     */
    @Override
    protected String getOverlapCriteria() throws ConnectorValidationException {
        // Because the raw field is appended, a null identifier gives "contextIdentifier: null" and
        // an empty one gives "contextIdentifier: ". These two cases therefore produce different
        // criteria.
        return super.getOverlapCriteria() + "\n" +
                "contextIdentifier: " +
                contextIdentifier;
    }

    @Override
    protected void setCommonParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
            throws ProjectConfigurationException {
        super.setCommonParameters(triggerBuilder, triggerCreator);
        // This parameter name matches the @StepParameter on
        // GitHubRepositoryConnector.repositoryPath. That is how the blank connector receives its
        // repository URI.
        triggerBuilder.setTriggerParameter("repository-path",
                getRepositoryUri().toString());
        triggerBuilder.setTriggerParameter(GITHUB_SERVER_URL_PARAMETER, gitHubServerUrl.url());
    }

    @Override
    protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger)
            throws ProjectConfigurationException {
        // The computed identifier is passed instead of the raw one, so synchronizer steps receive,
        // for example, "Melnevo (backend)" directly.
        trigger.setTriggerParameter(GITHUB_SERVER_URL_PARAMETER, gitHubServerUrl.url());
        trigger.setTriggerParameter(CONTEXT_IDENTIFIER_PARAMETER, computeContextIdentifier(contextIdentifier));
        super.setPullRequestSynchronizerParameters(trigger);
    }

    @Override
    protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
        return GitHubContentUpdater.class;
    }

    @Override
    protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
        return GitHubChangeRetriever.class;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
        // The double cast through raw Class satisfies the declared return type. The suppression
        // covers the unchecked conversion this cast produces.
        return (Class<? extends AnalysisStepBase>) (Class) GitHubMergeRequestSynchronizer.class;
    }

    @Override
    public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
        return GitHubMergeRequestAnnotationTrigger.class;
    }

    @Override
    protected boolean requiresBuildCompleteness() {
        return true;
    }

    @Override
    protected boolean supportsTestRelatedVoting() {
        return true;
    }

    /**
     * Null or empty input yields "Melnevo"; for example "backend" yields "Melnevo (backend)".
     */
    public static String computeContextIdentifier(String contextIdentifier) {
        if (StringUtils.isEmpty(contextIdentifier)) {
            return CONTEXT_IDENTIFIER_DEFAULT;
        }
        return "%s (%s)".formatted(CONTEXT_IDENTIFIER_DEFAULT, contextIdentifier);
    }

}
