/*
 * Annotates pull/merge requests with analysis results, building on the voting flow of
 * CommitVotingTriggerBase. A commit is eligible only if its log entry's revision is a head commit
 * recorded in MergeRequestIndex. For that commit, findings added relative to the latest commit of
 * the request's target branch are computed from their merge base, and blacklisted findings are
 * removed. The count goes to createCommitStatus and the findings go to addInlineComments, both
 * supplied by subclasses along with the connector type.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.index.repository.git.common.MergeRequestIndex.MergeRequestInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base trigger processor for all Bitbucket and Github cloud repositories. See
 * {@link CommitVotingTriggerBase} for more details.
 */
public abstract class PullRequestAnnotationTriggerBase extends CommitVotingTriggerBase {

	/**
	 * Filled by openIndexes at the start of execute and used to map a log entry's revision to its
	 * merge request info; it stays null until then.
	 */
	private MergeRequestIndex mergeRequestIndex;
	private CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Calls super first so metaIndex and repositoryLogIndex are open before the merge request and
	 * commit indexes are added.
	 */
	@Override
	protected void openIndexes() throws StorageException {
		super.openIndexes();
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
	}

	@Override
	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {
		// Unwrapped without a check because analysisCommit was chosen only where
		// isRelevantLogEntry found merge request info for this same revision.
		MergeRequestInfo mergeRequestInfo = mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision())
				.get();
		Optional<ParentedCommitDescriptor> targetCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequestInfo.getTargetBranch());
		// When the target branch has no commits in the index, no status is created and no comments
		// are posted.
		if (!targetCommit.isPresent()) {
			return;
		}

		try {
			List<TrackedFinding> addedFindings = determineAddedFindings(analysisCommit, targetCommit.get());

			// The status is created before the comments, so a ServiceCallException from
			// createCommitStatus skips the comments as well.
			createCommitStatus(getAddedFindingsCountForVoting(connector, addedFindings), analysisCommit,
					targetCommit.get(), mergeRequestInfo, repositoryLogEntry, connector);
			annotatePullRequestWithComments(connector, addedFindings, mergeRequestInfo, analysisCommit);
		} catch (ServiceException | ServiceCallException e) {
			// Service failures are logged and end this run without rethrowing; StorageException is
			// not caught and propagates to the caller.
			getLogger().error("Failed to determine added findings: " + e.getMessage(), e);
		}

	}

	/** Determines the added findings for the given merge/pull request. */
	private List<TrackedFinding> determineAddedFindings(CommitDescriptor analysisCommit, CommitDescriptor targetCommit)
			throws StorageException, ServiceException {
		String projectName = jobDescriptor.getProjectName();
		// This project storage system is shared by calculationInfo and the commit index that is
		// used to resolve the merge base.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(projectName));
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(projectName, projectStorageSystem,
				rootStorageSystemProvider, getLogger());

		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(analysisCommit,
				targetCommit, commitIndex);

		// With no common ancestor, no delta can be computed, so the request is aborted instead of
		// voting on an empty result.
		if (!resolvedMergeParentInfo.isPresent()) {
			throw new BadRequestException(
					"Could not find a common ancestor commit for " + analysisCommit + " and " + targetCommit
							+ ". Maybe the analyzed history is too short?");
		}

		// Default FindingsFilterSettings are used, so no extra filter is configured here before
		// blacklisting.
		FindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(analysisCommit,
				targetCommit, new FindingsFilterSettings(), calculationInfo, resolvedMergeParentInfo.get());

		List<TrackedFinding> addedFindings = findingDelta.getAddedFindings();

		return applyBlacklisting(analysisCommit, addedFindings);
	}

	/**
	 * Removes findings which have been blacklisted against their external ids.
	 */
	private List<TrackedFinding> applyBlacklisting(CommitDescriptor analysisCommit, List<TrackedFinding> addedFindings)
			throws StorageException {
		// The blacklist is read at the head of the analysis commit's branch, so blacklisting done
		// on that branch applies.
		FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(analysisCommit.getBranchName()));
		List<FindingBlacklistInfo> blacklistInfos;
		// Looks up one value per added finding id. Null entries, meaning ids with no blacklist
		// info, are dropped below. For example, ids a, b, c with infos null, info(b), null give
		// the set {b}, and findings a and c are returned.
		blacklistInfos = blacklistIndex.getValues(CollectionUtils.map(addedFindings, TrackedFinding::getId));

		Set<String> blacklistedIds = new HashSet<>(
				CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull, FindingBlacklistInfo::getFindingId));
		return CollectionUtils.filter(addedFindings, finding -> !blacklistedIds.contains(finding.getId()));
	}

	/**
	 * Returns the number of added findings that should be considered for voting.
	 * This is dependent on whether yellow findings should be included.
	 */
	private static int getAddedFindingsCountForVoting(ConnectorConfiguration connector,
			List<TrackedFinding> addedFindings) {
		// The option defaults to false. With 3 red and 2 yellow added findings, the count is 3
		// when the option is enabled and 5 when it is not.
		if (isIgnoreYellowFindingsForVotesEnabled(connector)) {
			return (int) addedFindings.stream().filter(finding -> finding.getAssessment() == ETrafficLightColor.RED)
					.count();
		}
		return addedFindings.size();
	}

	/**
	 * Checks configuration options and delegates to
	 * {@link #addInlineComments(ConnectorConfiguration, List, MergeRequestInfo, CommitDescriptor)}
	 * to annotate the pull request with detailed comments, if appropriate.
	 */
	protected void annotatePullRequestWithComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
			MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit) throws ServiceCallException {
		// Detailed line comments default to enabled when the option is absent.
		if (!isDetailedLineCommentsEnabled(connector)) {
			return;
		}

		if (isIgnoreYellowFindingsForCommentsEnabled(connector)) {
			// Only the local list is replaced, so the caller's list, already used for the vote
			// count, is unchanged.
			addedFindings = CollectionUtils.filter(addedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}

		addInlineComments(connector, addedFindings, mergeRequestInfo, analysisCommit);
	}

	/**
	 * Adds inline comments to the provided pull request.
	 */
	protected abstract void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
			MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit) throws ServiceCallException;

	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// Takes the connectors of this subclass's type by readable name and picks the one whose
		// identifier matches. When none matches, Optional.get throws NoSuchElementException rather
		// than returning null.
		return metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(getRepositoryConnector().getReadableName()).stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier)).findAny().get();
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// Called by the base class while walking branch commits from newest to oldest, so the
		// newest commit that heads a known merge request is chosen.
		return mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision()).isPresent();
	}

	/** Provides the repository connector. */
	protected abstract ERepositoryConnector getRepositoryConnector();

	/**
	 * Creates a commit status on the given target commit about the commits quality
	 * gate.
	 */
	protected abstract void createCommitStatus(int addedFindingsCount, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, MergeRequestInfo mergeRequestInfo, RepositoryLogEntry repositoryLogEntry,
			ConnectorConfiguration connector) throws StorageException, ServiceCallException;

	/**
	 * Returns the name of the repository that is configured by the given connector
	 * configuration.
	 */
	protected static String getRepositoryName(ConnectorConfiguration connectorConfiguration) {
		// Returns the raw option value, which is null when the connector has no repository name
		// set.
		return connectorConfiguration.getOptionValue(GitRepositoryManagementConnectorDescriptorBase.REPOSITORY_NAME_OPTION_NAME);
	}

	/**
	 * The base calls this when no viable commit or connector is found; here those cases end the
	 * run silently.
	 */
	@Override
	protected void logMissingConnector(CommitDescriptor commit) {
		// missing connectors are not logged
	}
}
