package com.melnevo.index.metrics.assessment.context;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import com.melnevo.index.external.update.ExternalMetricsLastUpdateIndex;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Classifies how a metric's partitions were updated between a baseline commit and the current
 * commit, deciding whether a non-code metric value is comparable.
 */
public enum PartitionUpdateType {
	/** No partition was directly updated in the baseline or the current commit. */
	NO_UPDATES,
	/** At least one partition has data at the current commit that was not updated directly in the current commit. */
	BRANCH_HEAD_OUTDATED,
	/** At least one partition updated in the current commit was not updated in the baseline commit. */
	BASELINE_INCOMPLETE,
	/** All partitions updated in the current commit were also updated in the baseline commit. */
	BOTH_COMPLETE;

	public static PartitionUpdateType computePartitionUpdateType(ProjectStorageSystem projectStorageSystem,
																 HistoryAccessOption baselineHistoryAccessOption,
																 HistoryAccessOption currentHistoryAccessOption,
																 String metricId, UniformPath thresholdSubPath)
			throws StorageException {
		// The current option is replaced by the last code or upload commit, so later reads of the
		// end index and timestamp use that commit rather than the requested one.
		currentHistoryAccessOption = determineRelevantCommitHistoryAccessOption(projectStorageSystem,
				currentHistoryAccessOption);

		ExternalMetricsLastUpdateIndex startExternalMetricsLastUpdateIndex = projectStorageSystem
				.openProjectIndex(ExternalMetricsLastUpdateIndex.class, baselineHistoryAccessOption);
		ExternalMetricsLastUpdateIndex endExternalMetricsLastUpdateIndex = projectStorageSystem
				.openProjectIndex(ExternalMetricsLastUpdateIndex.class, currentHistoryAccessOption);

		long currentReadTimestamp = getCurrentReadTimestamp(projectStorageSystem, currentHistoryAccessOption);

		Set<ExternalMetricsLastUpdateIndex.PartitionUpdateEntry> startPartitionUpdates = startExternalMetricsLastUpdateIndex
				.getLastPartitionUpdates(metricId, thresholdSubPath);
		Set<ExternalMetricsLastUpdateIndex.PartitionUpdateEntry> endPartitionUpdates = endExternalMetricsLastUpdateIndex
				.getLastPartitionUpdates(metricId, thresholdSubPath);
		PartitionUpdateResults results = getUpdatedAndOutdatedPartitions(startPartitionUpdates, endPartitionUpdates,
				currentReadTimestamp, baselineHistoryAccessOption.getTimestamp());
		return getPartitionUpdateType(results);
	}

	/**
	 * Finds which partitions were updated and which partitions have outdated data at the current commit.
	 *
	 * Outdated means that the last update of the partition is not from the current read commit.
	 */
	private static PartitionUpdateResults getUpdatedAndOutdatedPartitions(
			Set<ExternalMetricsLastUpdateIndex.PartitionUpdateEntry> startPartitionUpdates,
			Set<ExternalMetricsLastUpdateIndex.PartitionUpdateEntry> endPartitionUpdates,
			long currentReadTimestamp, long baselineTimestamp) {
		Set<String> partitionsDirectlyUpdatedInEndCommit = new HashSet<>();
		Set<String> partitionsWithOutdatedData = new HashSet<>();
		for (ExternalMetricsLastUpdateIndex.PartitionUpdateEntry endPartitionUpdate : endPartitionUpdates) {
			// Only an entry stamped exactly with the read commit's timestamp counts as a direct
			// update; any older one marks the partition outdated at that commit.
			if (endPartitionUpdate.timestamp() == currentReadTimestamp) {
				partitionsDirectlyUpdatedInEndCommit.add(endPartitionUpdate.partition());
			} else {
				partitionsWithOutdatedData.add(endPartitionUpdate.partition());
			}
		}
		Set<String> partitionsDirectlyUpdatedInStartCommit = new HashSet<>();
		for (ExternalMetricsLastUpdateIndex.PartitionUpdateEntry startPartitionUpdate : startPartitionUpdates) {
			// Start entries older than the baseline are ignored, not counted as outdated; only the
			// end side can make the result BRANCH_HEAD_OUTDATED.
			if (startPartitionUpdate.timestamp() == baselineTimestamp) {
				partitionsDirectlyUpdatedInStartCommit.add(startPartitionUpdate.partition());
			}
		}
		return new PartitionUpdateResults(partitionsDirectlyUpdatedInStartCommit, partitionsDirectlyUpdatedInEndCommit,
				partitionsWithOutdatedData);
	}

	private static @NonNull PartitionUpdateType getPartitionUpdateType(PartitionUpdateResults results) {
		// Checked first, so a partition with only outdated data and no direct updates on either
		// side yields NO_UPDATES, not BRANCH_HEAD_OUTDATED.
		if (results.partitionsDirectlyUpdatedInStartCommit.isEmpty()
				&& results.partitionsDirectlyUpdatedInEndCommit.isEmpty()) {
			return NO_UPDATES;
		}
		if (!results.partitionsWithOutdatedData.isEmpty()) {
			return BRANCH_HEAD_OUTDATED;
		}
		// Partitions updated only at the baseline do not matter; for example end {a} and start {a,
		// b} give BOTH_COMPLETE, while end {a, c} and start {a} give BASELINE_INCOMPLETE.
		if (SetUtils.difference(results.partitionsDirectlyUpdatedInEndCommit,
				results.partitionsDirectlyUpdatedInStartCommit).isEmpty()) {
			return BOTH_COMPLETE;
		}
		return BASELINE_INCOMPLETE;
	}

	/**
	 * Determines the relevant commit to read data from: the last code or external upload commit at or before the
	 * current read commit, or the current read commit itself if there is none.
	 */
	private static HistoryAccessOption determineRelevantCommitHistoryAccessOption(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption currentHistoryAccessOption)
			throws StorageException {
		// Opened with a null access option, unlike the per-commit indexes below.
		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		long currentReadTimestamp = getCurrentReadTimestamp(projectStorageSystem, currentHistoryAccessOption);
		CommitDescriptor currentCommit = new CommitDescriptor(currentHistoryAccessOption.getBranchName(),
				currentReadTimestamp);

		Optional<CommitDescriptor> lastCodeOrUploadCommit = RepositoryLastChangeUtils
				.findLastCommitOfType(currentCommit, Set.of(ECommitType.CODE_COMMIT, ECommitType.EXTERNAL_ANALYSIS),
						logIndex, commitDescriptorIndex);
		if (lastCodeOrUploadCommit.isPresent()) {
			return HistoryAccessOption.readCommit(lastCodeOrUploadCommit.get());
		}
		// Captures branches with no code/upload changes before the read head commit.
		return HistoryAccessOption.readCommit(currentCommit);
	}

	private static long getCurrentReadTimestamp(ProjectStorageSystem projectStorageSystem,
												HistoryAccessOption historyAccessOption)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// A head read on a named branch resolves to the branch's latest commit timestamp; without
		// a name or a known head, the option's own timestamp is used.
		if (historyAccessOption.isReadHead() && !StringUtils.isEmpty(historyAccessOption.getBranchName())) {
			Optional<ParentedCommitDescriptor> branchHead = commitDescriptorIndex
					.getLatestCommitForBranch(historyAccessOption.getBranchName());
			if (branchHead.isPresent()) {
				return branchHead.get().getTimestamp();
			}
		}
		return historyAccessOption.getTimestamp();
	}

	private record PartitionUpdateResults(Set<String> partitionsDirectlyUpdatedInStartCommit,
										  Set<String> partitionsDirectlyUpdatedInEndCommit,
										  Set<String> partitionsWithOutdatedData) {
	}
}
