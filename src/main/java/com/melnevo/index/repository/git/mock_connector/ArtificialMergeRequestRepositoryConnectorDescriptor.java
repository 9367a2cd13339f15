/*
 * Configuration descriptor for the artificial merge-request connector. The constructor turns
 * branching on and the findings, test gap and commit alert integrations off, and hides their
 * options. validate then rejects any configuration that changes those settings or lists no branch.
 * When the trigger is built, the branch list, repository identifier, repository URL and default
 * branch are passed as block parameters to the synchronizer step. init fixes the commit link
 * templates.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.index.repository.git.GitChangeRetriever;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepBase;

/** Descriptor for {@link ArtificialMergeRequestProvider}. */
public class ArtificialMergeRequestRepositoryConnectorDescriptor
		extends GitRepositoryManagementConnectorDescriptorBase {

	/**
	 * Names of block parameters that the synchronizer step receives from
	 * setPullRequestSynchronizerParameters.
	 */
	public static final String BRANCHES_FOR_MERGE_REQUESTS_PARAMETER = "merge-request-branches";
	public static final String REPOSITORY_IDENTIFIER_PARAMETER = "repository-identifier";
	/**
	 * Display name of the branch option, which the voting trigger also uses to read the configured
	 * branch list back.
	 */
	public static final String BRANCHES_FOR_MERGE_REQUESTS_OPTION = "Branches for artificial merge requests";

	@ConfigExposed(name = BRANCHES_FOR_MERGE_REQUESTS_OPTION, description = "A list of branches, for which "
			+ "artificial merge requests will be created. One branch per line.", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	public List<String> branchesForMergeRequests = new ArrayList<>();

	public ArtificialMergeRequestRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST);

		// These defaults match the checks in validate, so a configuration left at its defaults
		// passes them.
		branchingEnabled = true;
		findingsIntegrationEnabled = false;
		testGapIntegrationEnabled = false;
		commitAlertsIntegrationEnabled = false;
		// Hides the options for the integrations switched off above, so users are not offered
		// them.
		hideOption("Enable Findings integration for merge requests");
		hideOption("Enable Test Gap integration for merge requests");
		hideOption("Enable Commit Alerts for merge requests");
		hideOption("Aggregate Findings in Single Comment");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The base checks run first, and the checks for this connector are added after them.
		super.validate();
		if (!branchingEnabled) {
			throw new ConnectorValidationException("Branching must be enabled for this connector");
		}

		if (findingsIntegrationEnabled) {
			throw new ConnectorValidationException("Findings integration is not supported for this connector");
		}
		if (testGapIntegrationEnabled) {
			throw new ConnectorValidationException("Test gap integration is not supported for this connector");
		}
		if (commitAlertsIntegrationEnabled) {
			throw new ConnectorValidationException("Commit alerts integration is not supported for this connector");
		}
		// Without branches the provider would have nothing to turn into merge requests.
		if (branchesForMergeRequests.isEmpty()) {
			throw new ConnectorValidationException("At least one branch for artificial merge requests is needed");
		}
	}

	@Override
	protected void handlePathSuffix() {
		// Sets the suffix to the repository name before the base handling runs, so that handling
		// works with this value.
		pathSuffix = repositoryName;

		super.handlePathSuffix();
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return ArtificialMergeRequestVotingTrigger.class;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return ArtificialMergeRequestSynchronizer.class;
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		super.setPullRequestSynchronizerParameters(trigger);

		// The branch list is passed as a multi-valued parameter, unlike the single values below.
		trigger.addBlockParameters(BRANCHES_FOR_MERGE_REQUESTS_PARAMETER, branchesForMergeRequests);

		trigger.addBlockParameter(REPOSITORY_IDENTIFIER_PARAMETER, repositoryIdentifier);
		// The repository URL is passed on as the repository path.
		trigger.addBlockParameter("repository-path", url);

		trigger.addBlockParameter("default-branch-name", defaultBranchName);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// Set after super.init, so these templates replace any set there. The {commitId} and
		// {mergeRequestId} placeholders are filled in per commit and per merge request.
		commitLinkTemplate = "https://vendor.example/link?c={commitId}";
		commitInMergeRequestLinkTemplate = "https://vendor.example/link?c={commitId}&m={mergeRequestId}";
	}
}
