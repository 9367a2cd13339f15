package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Every time a blacklisting commit is processed on a Gerrit branch, this processor uploads the analysis results to the
 * review in Gerrit in which any finding was un-/blacklisted.
 */
@ASolmeRioProcessor(description = "Triggered on every (un-)blacklisting commit for a Gerrit project")
public class GerritFindingBlacklistTrigger extends GerritTriggerBase {

	/** The error message to report in case of a problem. */
	private static final String ERROR_MESSAGE = "There was a problem notifying Gerrit about the blacklist update";

	/** The finding blacklist delta. */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-commit-tree", attribute = "delta", description = "The delta for changes retrieved from the repository")
	public KeyDelta commitTreeDelta;

	/** The current commit descriptor. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor currentCommit;

	/** The raw store of the finding blacklist index to get the meta data. */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "raw-store", description = "The finding blacklist staging index")
	public IStore findingBlacklistRawStore;

	/** The project meta index, for checking whether the project uses gerrit. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index", description = "The meta index")
	public MetaIndex projectMetaIndex;

	/** The server option index. To get the shadow mode from */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index.")
	public ServerOptionIndex serverOptionIndex;

	/** The project repository change index. */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "r-index", description = "The project repository change index")
	public ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/** The timestamp adjustment index to map adjusted timestamps to original timestamps. */
	@ASolmeRioFieldParameter(parameter = "timestamp-adjustments", attribute = "r-index")
	public TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {

		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
			return null;
		}

		// Projects without a Gerrit connector are skipped without error.
		if (projectHasGerritConnector()) {
			if (analysisProgressIndex.getAnalysisState() != EAnalysisState.LIVE_ANALYSIS) {
				// We don't want to communicate with Gerrit if we are in any other state than LIVE_ANALYSIS
				return null;
			}
			if (!GerritRepositoryConnection.isGerritBranch(currentCommit.getBranchName())) {
				// not a Gerrit branch commit - no way to have a Gerrit blacklisting
				return null;
			}
			// The staging index is keyed by the commit's original timestamp, so an adjusted
			// timestamp is mapped back first; if no adjustment is recorded, the current timestamp
			// is used.
			OptionalLong originalTimestamp = timestampAdjustmentIndex
					.getOriginalTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp());
			CommitDescriptor commitToRead = new CommitDescriptor(currentCommit.getBranchName(),
					originalTimestamp.orElse(currentCommit.getTimestamp()));
			FindingBlacklistCommit findingBlacklistCommit = openFindingBlacklistStagingIndex(commitToRead,
					findingBlacklistRawStore ).getCommitInfo();
			if (findingBlacklistCommit == null) {
				// Every processed blacklisting commit on a Gerrit branch is expected to have
				// staged commit info, so a missing entry is an error.
				throw new SolmeRioException("No blacklist commit found for commit " + commitToRead);
			}
			processBlacklistCommit(findingBlacklistCommit);
		}
		return null;
	}

	/**
	 * Inspects the given {@link FindingBlacklistCommit}, and if it is voting relevant, uploads the analysis results to
	 * Gerrit. This is done by the {@link GerritAnalysisResultUploader}.
	 */
	private void processBlacklistCommit(FindingBlacklistCommit findingBlacklistCommit)
			throws StorageException, SolmeRioException {
		Collection<FindingBlacklistEvent> votingRelevantBlacklistEvents = retainVotingRelevantEvents(
				findingBlacklistCommit);
		// The branch name is the same for every event, so this set lets only the first
		// voting-relevant event trigger an upload; the later events are skipped.
		Set<String> scheduledBranches = new HashSet<>();
		String branchName = findingBlacklistCommit.getCommit().getBranchName();
		for (FindingBlacklistEvent findingBlacklistEvent : votingRelevantBlacklistEvents) {
			if (!scheduledBranches.add(branchName)) {
				continue;
			}
			Optional<ParentedCommitDescriptor> schedulingCommit = GerritUtils.getLastCommitOnBranch(
					commitDescriptorIndex.getCommitsForBranch(branchName), repositoryLogIndex);
			// Without a usable commit on the branch there is nothing to attach the results to; the
			// error is logged and processing continues.
			if (!schedulingCommit.isPresent()) {
				getLogger().error("Could not find viable commit on branch of: " + branchName);
				continue;
			}

			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					/* isIgnoreYellowFindingsForVotesEnabled */this.isIgnoreYellowFindingsForVotesEnabled,
					/* isIgnoreYellowFindingsForCommentsEnabled */ this.isIgnoreYellowFindingsForCommentsEnabled,
					/* isDetailedLineCommentsEnabled */ this.isDetailedLineCommentsEnabled);
			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
					/* commit */schedulingCommit.get(),
					/* projectName */projectName,
					/* activeFindingBlacklistEvent */findingBlacklistEvent.serialize(),
					/* reviewLabel */ this.reviewLabel,
					/* restClientAuthenticationModeName */ ERestClientAuthenticationMode
							.fromId(this.restClientAuthenticationModeName),
					/* commitDescriptorIndex */ this.commitDescriptorIndex,
					/* repositoryLogIndex */ this.repositoryLogIndex,
					/* repositoryFileLogIndex */ this.repositoryLogFileIndex,
					/* trackedFindingsById */ getTrackedFindingsByIdIndex(branchName),
					/* findingChurnListIndex */ this.findingChurnListIndex,
					/* findingBlacklistIndex */ this.findingBlacklistIndex,
					/* rawElementHistoryStore */ this.rawElementHistoryStore,
					/* gerritConfigurationParameters */gerritConfigurationParameters,
					/* baseUrl */ Optional.ofNullable(BaseUrlOption.getBaseUrl(serverOptionIndex)),
					/* gerritCredentials */ getAccountCredentials(),
					/* voteIncludeSupport */ this.voteIncludeSupport,
					/* gerritRepositorIdentifier */ GerritEmptyCommitResultUploadTrigger
							.getGerritRepositoryConnectorId(projectMetaIndex),
					/* logger */ getLogger());
			gerritAnalysisResultUploader.execute();
		}
	}

	/**
	 * Retains those {@link FindingBlacklistEvent}s from the given {@link FindingBlacklistCommit} that are relevant for
	 * gerrit voting. If yellow findings are ignored for votes, these are the events for findings that have an
	 * assessment of RED, otherwise all events.
	 */
	private Collection<FindingBlacklistEvent> retainVotingRelevantEvents(FindingBlacklistCommit commit) {
		// When yellow findings count for votes, every blacklist event matters.
		if (!isIgnoreYellowFindingsForVotesEnabled) {
			return commit.getBlacklistEvents();
		}

		String branchName = commit.getCommit().getBranchName();
		return CollectionUtils.filterToSet(commit.getBlacklistEvents(), findingBlacklistEvent -> {
			// The get() throws if the finding is missing or its index lookup failed, since the
			// helper then returns empty.
			TrackedFinding finding = getFindingOnBranch(findingBlacklistEvent.getFindingId(), branchName).get();
			return finding.getAssessment() == ETrafficLightColor.RED;
		});
	}

	/** Opens the {@link FindingBlacklistStagingIndex} for the given {@link CommitDescriptor}. */
	private static FindingBlacklistStagingIndex openFindingBlacklistStagingIndex(CommitDescriptor currentCommit,
			IStore findingBlacklistRawStore) throws StorageException {
		String branch = currentCommit.getBranchName();
		long timestamp = currentCommit.getTimestamp();
		// The commit name combines branch and timestamp to address the single staged commit inside
		// the branched store.
		byte[] commitName = BranchedStoreUtils.createCommitName(branch, timestamp);
		return new FindingBlacklistStagingIndex(new BranchCommitReadingStore(findingBlacklistRawStore, commitName));
	}

	/**
	 * Checks if the current Gerrit commit has a related gerrit project set up to it (via connectors).
	 */
	private boolean projectHasGerritConnector() throws StorageException {
		List<ConnectorConfiguration> gerritConnectors = GerritAnalysisResultUploadTrigger
				.getAllGerritConnectors(projectMetaIndex);
		return !gerritConnectors.isEmpty();
	}

	/**
	 * Gets the related finding for the branch from {@link TrackedFindingsByIdIndex}.
	 */
	private Optional<TrackedFinding> getFindingOnBranch(String findingId, String changeId) {
		try {
			TrackedFindingsByIdIndex trackedFindingsByIdIndex = getTrackedFindingsByIdIndex(changeId);
			return Optional.ofNullable(trackedFindingsByIdIndex.getValue(findingId));
		} catch (StorageException e) {
			// Storage failures are logged and reported as an absent finding instead of being
			// thrown.
			getLogger().error(ERROR_MESSAGE, e);
			return Optional.empty();
		}
	}
}
