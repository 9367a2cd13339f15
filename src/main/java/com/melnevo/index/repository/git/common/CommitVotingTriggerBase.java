package com.melnevo.index.repository.git.common;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.utils.ProjectUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base trigger processor which is responsible to vote on empty commits.
 */
public abstract class CommitVotingTriggerBase extends PostRevisionAnalysisTriggerBase {

	/**
	 * The index which is used to find all Melnevo projects using the revision's
	 * repository.
	 */
	protected MetaIndex metaIndex;

	/** The repository log index */
	protected RepositoryLogIndex repositoryLogIndex;

	public void execute() throws StorageException {
		// In shadow mode no vote is cast at all, and the indexes are not even opened.
		if (ShadowModeOption.isShadowModeEnabled(IndexUtils.getGlobalPartition(rootStorageSystemProvider))) {
			return;
		}

		// This must run before any index field is used below, including the one read by the
		// relevance hooks.
		openIndexes();
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();

		if (Scheduler.isOnIgnoredBranch(schedulingCommit)) {
			// ignore commits on the ignored branch
			return;
		}
		if (PreCommitUtils.isPrecommitCommit(schedulingCommit)) {
			// ignore precommits for the time being
			return;
		}

		{
			// Subclasses can veto a commit before the branch history is scanned; by default every
			// commit passes.
			boolean isNotRelevantCommit = !isRelevantCommit(schedulingCommit);
			if (isNotRelevantCommit) {
				return;
			}
		}

		// The vote goes to the newest relevant commit on the branch, which may differ from the
		// scheduling commit.
		Optional<CommitDescriptor> latestCommitOnBranch = getLatestViableCommitOnBranch(
				schedulingCommit.getBranchName(), repositoryLogIndex);
		if (!latestCommitOnBranch.isPresent()) {
			logMissingConnector(schedulingCommit);
			return;
		}
		// The analysis commit is taken from the branch history, while votes are still reported
		// against the scheduling commit.
		CommitDescriptor analysisCommit = latestCommitOnBranch.get();
		RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(analysisCommit);
		// Implementations may return null here, in which case no vote is cast.
		ConnectorConfiguration connector = getConnector(repositoryLogEntry.getRepositoryIdentifier());
		if (connector == null) {
			logMissingConnector(schedulingCommit);
			return;
		}
		if (!isVotingEnabled(connector)) {
			return;
		}

		// Voting runs only after shadow mode, the ignored branch, precommit, relevance, connector
		// and enabled checks have all passed.
		performVoting(schedulingCommit, analysisCommit, repositoryLogEntry, connector);
	}

	/**
	 * Logs an error message if no connector base has been found for the given
	 * commit.
	 */
	protected void logMissingConnector(CommitDescriptor commit) {
		getLogger().error("Could not find matching connector for commit (or any of its parents): " + commit);
	}

	/**
	 * Opens and stores required indexes.
	 */
	protected void openIndexes() throws StorageException {
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
	}

	/**
	 * Whether this commit is relevant to scheduling.
	 */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true; // default is to consider every commit relevant
	}

	/**
	 * Find the latest commit on the branch which is viable for voting. If it has no
	 * entry in the supplied {@link RepositoryLogIndex}, then we assume that it is a
	 * precommit (and continue searching).
	 */
	private Optional<CommitDescriptor> getLatestViableCommitOnBranch(String branchName,
			RepositoryLogIndex repositoryLogIndex) throws StorageException {
		// This scans the whole branch history, walking from the newest commit to the oldest.
		CommitDescriptorIndex commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
		List<ParentedCommitDescriptor> commits = commitDescriptorIndex.getCommitsForBranch(branchName);
		for (int i = commits.size() - 1; i >= 0; i--) {
			ParentedCommitDescriptor commit = commits.get(i);
			RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			// Commits without a log entry are treated as precommits and skipped, and so are
			// entries the subclass rejects.
			if (repositoryLogEntry == null || !isRelevantLogEntry(repositoryLogEntry)) {
				continue;
			}
			return Optional.of(commit);
		}
		return Optional.empty();
	}

	/**
	 * Is this log entry relevant?
	 */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException;

	/**
	 * Executes the voting for the given scheduling commit.
	 */
	protected abstract void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException;

	/**
	 * Returns <code>true</code> if the repository supports the Melnevo voting
	 * integration.
	 */
	public static boolean isVotingEnabled(ConnectorConfiguration connector) {
		// Voting is on unless the connector sets the option explicitly.
		return isOptionEnabled("Enable Voting", true, connector);
	}

	/**
	 * Returns <code>true</code> if detailed inline info for each violation should
	 * be provided for a pull/merge request.
	 */
	protected static boolean isDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		// Detailed line comments are on by default.
		return isOptionEnabled("Enable Detailed Line Comments", true, connector);
	}

	/**
	 * Returns {@code true} if yellow findings should be ignored for vote creation.
	 */
	protected static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		// Yellow findings count toward votes by default.
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	/**
	 * Returns {@code true} if yellow findings should be ignored for comment
	 * creation.
	 */
	protected static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		// Yellow findings get comments by default.
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/**
	 * Returns the value of the given options and defaults to the supplied
	 * defaultValue if the option is absent.
	 */
	private static boolean isOptionEnabled(String optionName, boolean defaultValue,
			ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		// Any value other than a case-insensitive "true" gives false, including typos such as
		// "yes".
		return Boolean.valueOf(optionValue);
	}

	/**
	 * Retrieves the connector base for the given repository identifier.
	 * Implementations may optionally return {@code null} in the case where no
	 * connector can be found.
	 */
	protected abstract ConnectorConfiguration getConnector(String repositoryIdentifier)
			throws StorageException;

	/**
	 * Returns the base URL of the current Melnevo instance or an empty
	 * {@link Optional} if it is unconfigured.
	 */
	protected Optional<String> getMelnevoBaseUrl() throws StorageException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		// Empty when no base URL option is stored in the global partition.
		return Optional.ofNullable(BaseUrlOption.getBaseUrl(globalPartition));
	}

	/**
	 * Returns the alias of the current project (given by
	 * {@link org.solmerio.engine.index.run.JobDescriptor#getProjectName()}).
	 */
	protected String getProjectAlias() throws StorageException {
		String projectName = jobDescriptor.getProjectName();
		return ProjectUtils.resolveProjectAlias(projectName,
				IndexUtils.getGlobalPartition(rootStorageSystemProvider));
	}
}
