/*
 * Votes on and comments pull requests whose head commit was recorded in MergeRequestIndex.
 * isRelevantLogEntry admits only revisions that are such heads; performVoting then reads the
 * stored merge request info and takes the latest indexed commits of the source and target
 * branches. It computes their finding delta against the merge base and drops blacklisted findings.
 * The result goes to the subclass hooks createCommitStatus and addInlineComments. openIndexes must
 * run first, since both methods read the index fields it sets.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.index.utils.LinkCreationUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Trigger for voting on pull requests of a registered pull-request based
 * repository connector.
 */
public abstract class PullRequestAnnotationTriggerBase extends CommitVotingTriggerBase {

	/**
	 * Assigned in openIndexes; isRelevantLogEntry and performVoting read it unchecked, so it must
	 * be opened before either runs.
	 */
	private MergeRequestIndex mergeRequestIndex;
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		super.openIndexes(schedulingCommit);
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
	}

	/**
	 * The unchecked get relies on isRelevantLogEntry having accepted this log entry; for a
	 * revision with no stored merge request info it throws NoSuchElementException.
	 */
	@Override
	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {
		// As we already know that the given commit is the head of a pull request, we
		// retrieve additional information
		MergeRequestIndex.MergeRequestInfo mergeRequestInfo = mergeRequestIndex
				.getMergeRequestInfo(repositoryLogEntry.getRevision()).get();

		// The delta is computed between the current heads of both branches as stored in the commit
		// index, not at analysisCommit itself; the target branch comes from the stored merge
		// request info.
		Optional<ParentedCommitDescriptor> targetCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequestInfo.getTargetBranch());
		Optional<ParentedCommitDescriptor> sourceCommit = commitDescriptorIndex
				.getLatestCommitForBranch(analysisCommit.getBranchName());

		// If either branch has no indexed commit yet, the method returns without voting or
		// commenting.
		if (targetCommit.isEmpty() || sourceCommit.isEmpty()) {
			return;
		}

		try {
			// All three lists are filtered against the blacklist at the source branch head, and
			// the counts passed on are taken after that filtering.
			FindingDelta findingDelta = determineFindingDelta(sourceCommit.get(), targetCommit.get());

			List<TrackedFinding> addedFindings = applyBlacklisting(sourceCommit.get(), findingDelta.getAddedFindings());
			List<TrackedFinding> inChangedCodeFindings = applyBlacklisting(sourceCommit.get(),
					findingDelta.getFindingsInChangedCode());
			List<TrackedFinding> removedFindings = applyBlacklisting(sourceCommit.get(),
					findingDelta.getRemovedFindings());

			// Only the list used for voting may lose yellow findings; addedFindings.size() still
			// counts them, and the comment step gets the full added list and filters it
			// separately.
			List<TrackedFinding> addedFindingsForVoting = getAddedFindingsForVoting(connector, addedFindings);
			addVoteToPullRequest(addedFindingsForVoting, addedFindings.size(), inChangedCodeFindings.size(),
					removedFindings.size(),
					sourceCommit.get(), targetCommit.get(), mergeRequestInfo, repositoryLogEntry, connector);
			annotatePullRequestWithComments(connector, addedFindings, mergeRequestInfo, sourceCommit.get());
		} catch (ServiceException | ServiceCallException e) {
			// Service failures, including a missing common ancestor, are logged and end this vote;
			// StorageException is not caught here and propagates to the caller.
			getLogger().error("Failed to determine added findings: " + e.getMessage(), e);
		}
	}

	/**
	 * Opens the project's storage system afresh by project name rather than using the trigger's
	 * own indexes, and builds the calculation info from it.
	 */
	private FindingDelta determineFindingDelta(CommitDescriptor sourceCommit, CommitDescriptor targetCommit)
			throws StorageException, ServiceException {
		String projectName = jobDescriptor.getProjectName();
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(projectName));

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(projectName, projectStorageSystem,
				rootStorageSystemProvider);
		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);

		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit,
				targetCommit, commitIndex);
		// Without a common ancestor no delta can be computed, for example when the analyzed
		// history does not reach back to where the branches diverged.
		if (resolvedMergeParentInfo.isEmpty()) {
			throw new BadRequestException("Could not find a common ancestor commit for " + sourceCommit + " and " +
					targetCommit + ". Maybe the analyzed history is too short?");
		}
		return MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
				new FindingsFilterSettings(), calculationInfo, resolvedMergeParentInfo.get());
	}

	/** Removes all findings that are blacklisted at the analyzed commit. */
	private List<TrackedFinding> applyBlacklisting(CommitDescriptor analysisCommit, List<TrackedFinding> findings)
			throws StorageException {
		// The blacklist is read at the head of the analysis commit's branch, so blacklisting done
		// on other branches does not apply.
		FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(analysisCommit.getBranchName()));
		List<FindingBlacklistInfo> blacklistInfos = blacklistIndex
				.getValues(CollectionUtils.map(findings, TrackedFinding::getId));
		// Null results are skipped, so only ids with a blacklist entry are removed. Example:
		// findings A, B, C with only B blacklisted leave A and C, in their original order.
		Set<String> blacklistedIds = new HashSet<>(CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull,
				FindingBlacklistInfo::getFindingId));
		return CollectionUtils.filter(findings, finding -> !blacklistedIds.contains(finding.getId()));
	}

	private static List<TrackedFinding> getAddedFindingsForVoting(ConnectorConfiguration connector,
			List<TrackedFinding> addedFindings) {
		// Example: with the option enabled, one red and one yellow added finding give a single
		// finding for the vote while the added count passed on stays 2.
		if (isIgnoreYellowFindingsForVotesEnabled(connector)) {
			return CollectionUtils.filter(addedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}
		return addedFindings;
	}

	private void addVoteToPullRequest(List<TrackedFinding> addedFindingsForVoting, int addedFindingsCount,
			int inChangedCodeFindingsCount, int removedFindingsCount, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws ServiceCallException, StorageException {
		// shouldVoteOnPullRequest is an overridable hook; by default it follows the connector's
		// voting option, independently of the inline comment option.
		if (!shouldVoteOnPullRequest(connector)) {
			return;
		}

		createCommitStatus(addedFindingsForVoting, addedFindingsCount, inChangedCodeFindingsCount,
				removedFindingsCount, sourceCommit, targetCommit, mergeRequestInfo, repositoryLogEntry, connector);
	}

	/**
	 * Checks whether we should vote on the pull request with the given connector.
	 *
	 * @return True if we should vote, false otherwise.
	 */
	protected boolean shouldVoteOnPullRequest(ConnectorConfiguration connector) {
		return isVotingEnabled(connector);
	}

	/**
	 * Adds inline comments to the pull request with the given connector.
	 */
	protected void annotatePullRequestWithComments(ConnectorConfiguration connector,
			List<TrackedFinding> addedFindings,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit)
			throws ServiceCallException {
		// Comments depend on their own connector options, so they can be posted even when no vote
		// is cast.
		if (!isDetailedLineCommentsEnabled(connector)) {
			return;
		}

		if (isIgnoreYellowFindingsForCommentsEnabled(connector)) {
			addedFindings = CollectionUtils.filter(addedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}
		addInlineComments(connector, addedFindings, mergeRequestInfo, analysisCommit);
	}

	/**
	 * Adds inline comments to the pull request with the given connector.
	 */
	protected abstract void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit)
			throws ServiceCallException;

	/**
	 * Picks the connector of this trigger's connector type whose identifier matches; if none
	 * matches, findAny().get() throws NoSuchElementException.
	 */
	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		return metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(getRepositoryConnector().getReadableName()).stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier)).findAny().get();
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// A log entry counts only when its revision is stored as the head commit of a merge
		// request.
		return mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision()).isPresent();
	}

	/** Returns the {@link ERepositoryConnector} of the pull request repo manager. */
	protected abstract ERepositoryConnector getRepositoryConnector();

	/**
	 * Creates a commit status for the given parameters.
	 */
	protected abstract void createCommitStatus(List<TrackedFinding> addedFindingsForVoting,
			int addedFindingsCount, int inChangedCodeFindingsCount, int removedFindingsCount,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			MergeRequestIndex.MergeRequestInfo mergeRequestInfo, RepositoryLogEntry repositoryLogEntry,
			ConnectorConfiguration connector)
			throws StorageException, ServiceCallException;

	/** Returns the name of the repository. */
	protected static String getRepositoryName(ConnectorConfiguration connectorConfiguration) {
		// Reads the option under the same name the descriptor base exposes, so renaming that
		// constant changes both sides.
		return connectorConfiguration
				.getOptionValue(GitRepositoryManagementConnectorDescriptorBase.REPOSITORY_NAME_OPTION_NAME);
	}

	@Override
	protected void logMissingConnector(CommitDescriptor commit) {
		// intentionally empty
	}

	/**
	 * Updates the pull/merge request description by prepending the Melnevo slug
	 * enclosed in the given markers and removing a previously added slug. The
	 * update is only sent if the description changed.
	 *
	 * @param oldDescription      The previous description of the pull request.
	 * @param melnevoSlug       The slug text specific for the pull request (without markers).
	 * @param startMarker         Marker to indicate start of slug inside old description.
	 * @param endMarker           Marker to indicate end of slug inside old description.
	 * @param updateDescription   The function that initiates the actual sending of the updated pull request descriptions.
	 */
	protected static void updateDescription(String oldDescription, String melnevoSlug, String startMarker, String endMarker, CollectionUtils.ConsumerWithException<String, ServiceCallException> updateDescription) throws ServiceCallException {
		// Example: markers "<S>" and "<E>", slug "X", old description "<S>old<E>\n\nBody". The
		// pattern removes "<S>old<E>" plus the whitespace after it, leaving "Body", and the new
		// description becomes "<S>X<E>\n\nBody".
		String newDescription = startMarker + melnevoSlug + endMarker + "\n\n";

		// Markers are trimmed before quoting, so whitespace around them need not appear in the old
		// text. DOTALL together with the greedy ".*" makes one match span lines, running from the
		// first start marker to the last end marker.
		Pattern pattern = Pattern.compile(
				Pattern.quote(startMarker.trim()) + ".*" + Pattern.quote(endMarker.trim()) + "\\s*", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(oldDescription);

		newDescription += matcher.replaceAll("");

		// The comparison ignores leading and trailing whitespace, so an unchanged slug sends no
		// update.
		if (!newDescription.trim().equals(oldDescription.trim())) {
			updateDescription.accept(newDescription);
		}
	}

	/** Builds a badge in Markdown syntax showing findings data. */
	protected static String buildMarkdownPullRequestFindingsBadge(String baseUrl, String projectAlias,
			int addedFindingsCount,
			int inChangedCodeFindingsCount, int removedFindingsCount, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit) {
		// The image links to the delta perspective between analysis and target commit. The badge
		// image URL and the alt text carry the same three counts.
		return String.format("Melnevo findings: <a href=\"%s\"><img alt=\"%s\" src=\"%s\" height=\"32px\"></a>",
				LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit, projectAlias, true),
				getAltText(addedFindingsCount, inChangedCodeFindingsCount, removedFindingsCount),
				LinkCreationUtils.createStaticFindingsBadgeUrl(baseUrl, addedFindingsCount, inChangedCodeFindingsCount,
						removedFindingsCount));
	}

	private static String getAltText(int addedFindingsCount, int inChangedCodeFindingsCount,
			int removedFindingsCount) {
		// Example: counts 3, 1 and 0 give "3 added, 1 in changed code, 0 removed".
		return String.format("%d added, %d in changed code, %d removed", addedFindingsCount,
				inChangedCodeFindingsCount, removedFindingsCount);
	}

}
