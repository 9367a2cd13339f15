/*
 * Posts analysis results for a pull request to GitHub as a check run, in two steps that share
 * state through the instance fields. createCommitStatus first creates the GitHub client and builds
 * a completed check run, with a conclusion and summary output but no annotations.
 * annotatePullRequestWithComments later either posts that check run as built, or adds per-finding
 * annotations through addInlineComments and then posts it. Both later methods need
 * createCommitStatus to have run first on the same instance. If the check run could not be built,
 * they post nothing.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunUtils;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * Votes on GitHub pull requests by creating check runs
 * 
 */
public class GitHubPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * Set in createCommitStatus and used by callCheckRunCreationService to send the check run.
	 */
	private GitHubClient client;

	/**
	 * Holds the repository name used as the target when the check run is posted.
	 */
	private GitHubClientHelper clientHelper;

	/**
	 * The check run built in createCommitStatus and posted later, or null if building it failed;
	 * both posting paths return early on null.
	 */
	private CheckRun checkRun;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createCommitStatus(List<TrackedFinding> addedFindingsForVoting, int addedFindings,
			int inChangedCodeFindings, int removedFindings, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws StorageException, ServiceCallException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		// The helper gets the connector's repository name and the installation index, which it
		// needs in order to create the client below.
		clientHelper = new GitHubClientHelper(getRepositoryName(connector),
				globalPartition.openGlobalIndex(GitHubInstallationIndex.class, null));

		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		AccessTokenIndex accessTokenIndex = globalPartition.openGlobalIndex(AccessTokenIndex.class, null);

		String contextIdentifier = connector.getOptionValue(GitHubRepositoryConnectorDescriptor.CONTEXT_IDENTIFIER_OPTION_NAME);
		// An unset or empty option falls back to "melnevo", which also forms the check run name
		// prefix.
		contextIdentifier = StringUtils.defaultIfNullOrEmpty(contextIdentifier, "melnevo");
		// Failures here are only logged and clear checkRun, so the annotation step then posts
		// nothing.
		try {
			client = clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex, RepositoryException::new);
			// The check run is attached to the revision of the analyzed log entry, and the
			// connector's voting flag decides its conclusion.
			checkRun = buildCheckRun(isVotingEnabled(connector), contextIdentifier, addedFindingsForVoting,
					repositoryLogEntry.getRevision(), sourceCommit, targetCommit, serverOptionIndex);
		} catch (RepositoryException | ServiceCallException e) {
			checkRun = null;
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds a completed check run named "<context>-findings" on the analyzed revision, e.g.
	 * "melnevo-findings".
	 */
	private CheckRun buildCheckRun(boolean isVotingEnabled, String contextIdentifier,
			List<TrackedFinding> addedFindingsForVoting, String commitHash, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, ServerOptionIndex serverOptionIndex) throws StorageException {
		CheckRun checkRun = new CheckRun(contextIdentifier + "-findings", commitHash);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		String projectAlias = getProjectAlias();
		// Without a configured base URL the check run has no details link.
		if (baseUrl != null) {
			checkRun.setDetailsUrl(LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, sourceCommit, targetCommit,
					projectAlias, true));
		}

		// The conclusion follows from the voting flag and the number of added findings: with
		// voting disabled it is always neutral, with zero added findings it is success, and with,
		// e.g., 3 added findings it is action_required.
		if (!isVotingEnabled) {
			checkRun.setConclusion("neutral");
		} else if (addedFindingsForVoting.size() == 0) {
			checkRun.setConclusion("success");
		} else {
			checkRun.setConclusion("action_required");
		}

		// Annotations are left out here; addInlineComments adds them only when detailed line
		// comments are enabled.
		CheckRun.Output checkRunOutput = CheckRunUtils.createCheckRunOutputWithoutAnnotations(isVotingEnabled,
				addedFindingsForVoting, sourceCommit, baseUrl, projectAlias);
		checkRun.setOutput(checkRunOutput);

		// Uses local server time formatted with the shared ISO 8601 pattern; addInlineComments
		// sets it again before posting.
		checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));
		checkRun.setStatus("completed");
		return checkRun;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void annotatePullRequestWithComments(ConnectorConfiguration connector,
			List<TrackedFinding> addedFindings, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			CommitDescriptor analysisCommit) throws ServiceCallException {
		// With line comments disabled, the check run is posted exactly as createCommitStatus built
		// it, with no annotations.
		if (!isDetailedLineCommentsEnabled(connector)) {
			callCheckRunCreationService();
			return;
		}

		if (isIgnoreYellowFindingsForCommentsEnabled(connector)) {
			// Keeps only RED findings, so YELLOW findings get no annotation.
			addedFindings = CollectionUtils.filter(addedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}

		addInlineComments(connector, addedFindings, mergeRequestInfo, analysisCommit);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor sourceCommit) {
		if (checkRun == null) {
			return;
		}
		// Each added finding becomes one annotation, which replaces the output's annotation array.
		List<CheckRun.CheckRunAnnotation> annotations = CheckRunUtils.createAnnotations(addedFindings);
		checkRun.getOutput().setAnnotations(CollectionUtils.toArray(annotations, CheckRun.CheckRunAnnotation.class));
		// The completion time is refreshed because time has passed since the check run was built.
		checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));
		callCheckRunCreationService();
	}

	private void callCheckRunCreationService() {
		if (checkRun == null) {
			return;
		}
		try {
			// The repository id is built from the helper's repository name. An IOException is
			// logged rather than rethrown, so a failed upload does not fail the trigger.
			new GitHubCheckRunService(client).createCheckRun(RepositoryId.createFromId(clientHelper.repositoryName),
					checkRun);
		} catch (IOException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean shouldVoteOnPullRequest(ConnectorConfiguration connector) {
		// A check run is created in any case; with voting disabled its conclusion is neutral
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITHUB;
	}

}
