package com.melnevo.index.repository.git.common;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for triggers which post voting results to a version control system (GitHub, GitLab, ...).
 */
public abstract class CommitVotingTriggerBase extends PostRevisionAnalysisTriggerBase {

	/** @see #openIndexes(CommitDescriptor) */
	protected MetaIndex metaIndex;

	/** @see #openIndexes(CommitDescriptor) */
	protected RepositoryLogIndex repositoryLogIndex;

	/** @see #openIndexes(CommitDescriptor) */
	private ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;

	/**
	 * The timestamp of the newest content upload (to {@link TokenElementIndex}) that happened prior to the
	 * scheduling commit. This is populated lazily only if external uploads should be waited for. This might be
	 * {@link OptionalLong#empty()} if the repository is not a code repository and thus only contains external
	 * uploads.
	 */
	private OptionalLong latestCodeTimestamp;

	@Override
	public void execute() throws StorageException {
		// In shadow mode nothing is posted to the version control system.
		if (ShadowModeOption.isShadowModeEnabled(IndexUtils.getGlobalPartition(rootStorageSystemProvider))) {
			return;
		}

		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// Indexes are opened before the early returns because isRelevantCommit in subclasses may
		// read them.
		openIndexes(schedulingCommit);

		if (Scheduler.isOnIgnoredBranch(schedulingCommit) || PreCommitUtils.isPrecommitCommit(schedulingCommit)
				|| !isRelevantCommit(schedulingCommit)) {
			return;
		}

		Map<String, Pair<CommitDescriptor, RepositoryLogEntry>> latestCommitForRepositoryIdentifier =
				getLatestViableCommitOnBranchByRepository(schedulingCommit.getBranchName(), repositoryLogIndex);
		// No relevant log entry on the branch means no connector can be matched.
		if (latestCommitForRepositoryIdentifier.isEmpty()) {
			logMissingConnector(schedulingCommit);
			return;
		}

		for (Pair<CommitDescriptor, RepositoryLogEntry> commitAndLog : latestCommitForRepositoryIdentifier.values()) {
			CommitDescriptor analysisCommit = commitAndLog.getFirst();
			RepositoryLogEntry repositoryLogEntry = commitAndLog.getSecond();

			ConnectorConfiguration connector = getConnector(repositoryLogEntry.getRepositoryIdentifier());
			// The upload check runs only for connectors with voting or line comments on, so the
			// code timestamp is not loaded otherwise.
			if (isVotingOrDetailedLineCommentsEnabled(connector) && areExternalUploadsReady(schedulingCommit,
					connector)) {
				performVoting(schedulingCommit, analysisCommit, repositoryLogEntry, connector);
			}
		}
	}

	/** Should be called when a specific commit/repository could not be associated with a connector configuration. */
	protected void logMissingConnector(CommitDescriptor commit) {
		getLogger().error("Could not find matching connector for commit (or any of its parents): " + commit);
	}

	/** Opens all indexes this trigger needs. */
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		lastUpdateIndex = openIndexInProject(ExternalResultsPartitionLastUpdateIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp()));
	}

	/** Returns true if the given commit is for one that is relevant for voting. */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	/**
	 * Returns the commit and corresponding {@link RepositoryLogEntry} for each source control repository supported
	 * by this trigger for the HEAD commit on the given branch. So if the given branch has commits on repository A
	 * and B, then both of those will be returned however if it has commits only on A, then only A will be returned,
	 * since the last (newest) commit on that branch only made modifications to repository A.
	 */
	private Map<String, Pair<CommitDescriptor, RepositoryLogEntry>> getLatestViableCommitOnBranchByRepository(
			String branchName, RepositoryLogIndex repositoryLogIndex
	)
			throws StorageException {
		Map<String, Pair<CommitDescriptor, RepositoryLogEntry>> repositoryIdentifierToCommitAndLog = new HashMap<>();
		List<ParentedCommitDescriptor> commitsForBranch =
				openIndexInProject(CommitDescriptorIndex.class).getCommitsForBranch(branchName);

		// Walks from the newest commit back; putIfAbsent then keeps the newest relevant commit per
		// repository, e.g. with commits A1, B1, A2 the result is A2 and B1.
		for (int i = commitsForBranch.size() - 1; i >= 0; i--) {
			ParentedCommitDescriptor commit = commitsForBranch.get(i);
			RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			if (repositoryLogEntry == null || !isRelevantLogEntry(repositoryLogEntry)) {
				continue;
			}

			repositoryIdentifierToCommitAndLog
					.putIfAbsent(repositoryLogEntry.getRepositoryIdentifier(),
							Pair.createPair(commit, repositoryLogEntry));
		}

		return repositoryIdentifierToCommitAndLog;
	}

	/**
	 * Returns whether to consider the given log entry in
	 * {@link #getLatestViableCommitOnBranchByRepository(String, RepositoryLogIndex)}.
	 */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntry logEntry) throws StorageException;

	/**
	 * Returns true if either no external partitions need to be checked, or in case some are to be checked, all
	 * partitions are ready. In the latter case, it could still happen that some partitions have data not yet
	 * uploaded if threads were stuck for a long time immediately before or after this method is called.
	 */
	private boolean areExternalUploadsReady(CommitDescriptor schedulingCommit, ConnectorConfiguration connector)
			throws StorageException {
		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");
		// A null or blank option gives no partitions; " a, ,b " becomes ["a", "b"].
		List<String> partitions = Arrays.stream(StringUtils.emptyIfNull(partitionsValue).split(","))
				.map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
		if (partitions.isEmpty()) {
			return true;
		}

		initializeLatestCodeTimestamp(schedulingCommit);
		if (!latestCodeTimestamp.isPresent()) {
			// If the repository is not a code repository, then there will be no code uploads to wait for.
			return true;
		}

		// The values are read by position, so lastUpdate.get(i) belongs to partitions.get(i).
		List<Long> lastUpdate = lastUpdateIndex.getValues(partitions);
		List<String> missingPartitions = new ArrayList<>();
		for (int i = 0; i < lastUpdate.size(); i++) {
			// A partition counts as ready only if its last upload is at least as new as the newest
			// code upload; a partition never uploaded to (null) is always missing.
			if (lastUpdate.get(i) == null || lastUpdate.get(i) < latestCodeTimestamp.getAsLong()) {
				missingPartitions.add(partitions.get(i));
			}
		}

		if (!missingPartitions.isEmpty()) {
			getLogger().info("Still need to wait on following partitions before voting: " +
					missingPartitions.stream().sorted().collect(Collectors.joining(", ")));
			// Returning false skips voting for this connector in this run; no retry is scheduled
			// here.
			return false;
		}
		return true;
	}

	/** See {@link #latestCodeTimestamp}. */
	private void initializeLatestCodeTimestamp(CommitDescriptor schedulingCommit) throws StorageException {
		// Cached per trigger instance, so the timestamp is computed from the first scheduling
		// commit it sees.
		if (latestCodeTimestamp != null) {
			return;
		}

		// The raw "content" store of the token element index is used only to find which branch
		// commits changed code.
		IStore rawTokenElementIndex = openRawStoreInProject("content",
				TokenElementIndex.class);
		BranchCommitInfo newestCodeCommit =
				BranchedStoreUtils.getNewestCommitBeforeOrAt(schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp(), rawTokenElementIndex);

		if (newestCodeCommit == null) {
			latestCodeTimestamp = OptionalLong.empty();
		} else {
			// The second element of the parsed commit name is taken as the commit timestamp.
			latestCodeTimestamp = OptionalLong
					.of(BranchedStoreUtils.parseCommitName(newestCodeCommit.getCommitName()).getSecond());
		}
	}

	/**
	 * Performs the actual voting by querying Melnevo and posting to the VCS system.
	 *
	 * @param schedulingCommit The commit the voting was scheduled for. This is the post-commit job descriptor.
	 * @param logEntry         The repository log entry from which to take the actual code changes. Might be pointing to
	 *                         a pre-commit.
	 * @param connector        The VCS connector configuration.
	 */
	protected abstract void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
										  RepositoryLogEntry logEntry, ConnectorConfiguration connector)
			throws StorageException;

	/**
	 * Returns whether at least one of votes or detailed line commented are enabled.
	 */
	public static boolean isVotingOrDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isVotingEnabled(connector) || isDetailedLineCommentsEnabled(connector);
	}

	/**
	 * Returns whether voting is enabled via the given VCS connector configuration enabled.
	 */
	public static boolean isVotingEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Voting", true, connector);
	}

	/** Returns whether detailed line comments are enabled via the given VCS connector configuration. */
	protected static boolean isDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Detailed Line Comments", true, connector);
	}

	/**
	 * Returns whether yellow findings (in contrast to red ones) should be ignored when determining the voting result.
	 */
	protected static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	/**
	 * Returns whether yellow findings (in contrast to red ones) should be only show a orange icon in their comments.
	 */
	protected static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/**
	 * Returns the value of a boolean option. Uses <code>defaultValue</code> if null.
	 */
	private static boolean isOptionEnabled(String optionName, boolean defaultValue,
										   ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}

		// Any value other than "true" (case ignored) counts as false, so a typo turns an option
		// off even if its default is true.
		return Boolean.valueOf(optionValue);
	}

	/** Returns the {@link ConnectorConfiguration} with the given repository identifier */
	protected abstract ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException;

	/**
	 * Returns the base URL of the Melnevo server used for creating links to specific findings. Returns an empty
	 * Optional if the base URL not configured.
	 */
	protected Optional<String> getMelnevoBaseUrl() throws StorageException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		return Optional.ofNullable(BaseUrlOption.getBaseUrl(globalPartition));
	}

	/**
	 * Returns the alias under which the current project was declared in its configuration or null if no such alias
	 * is specified.
	 */
	protected String getProjectAlias() throws StorageException {
		String projectName = jobDescriptor.getProjectName();
		return ProjectUtils.resolveProjectAlias(projectName, IndexUtils.getGlobalPartition(rootStorageSystemProvider));
	}

}
