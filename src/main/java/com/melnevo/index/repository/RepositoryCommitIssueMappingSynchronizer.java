package com.melnevo.index.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import com.melnevo.index.issue_reference.CodeToReferenceMappingSynchronizerBase;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

public class RepositoryCommitIssueMappingSynchronizer
		extends RepositoryCommitMappingSynchronizerBase {

	/**
	 * The name of the parameter that defines the Pattern used to find issue ids
	 * in commit messages.
	 */
	public static final String ISSUE_IN_COMMIT_PATTERN_PARAMETER = "issue-in-commit-pattern";

	/**
	 * The name of the parameter that defines the Pattern used to find issue
	 * ids in a branch name.
	 */
	public static final String ISSUE_IN_BRANCH_PATTERN_PARAMETER = "issue-in-branch-pattern";

	/**
	 * The name of the parameter that defines rules to rename issue ids found in
	 * commit messages before storing them.
	 */
	public static final String ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER = "issue-id-commit-rename-rule";

	/**
	 * The name of the parameter that defines rules to rename issue ids found in
	 * branch names before storing them.
	 */
	public static final String ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER = "issue-id-branch-rename-rule";

	/**
	 * The name of the parameter that defines the ID of the connector.
	 */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** The index containing all change/issue-mappings. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryCommitIssueMappingIndex changeByIssueIndex;

	/** The index containing the commit descriptors. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** The ID of the connector the located issues belong to. */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** The pattern used to find issue ids in commit messages. */
	@StepParameter(value = ISSUE_IN_COMMIT_PATTERN_PARAMETER, optional = true)
	private String issueInCommitPattern;

	/** The pattern used to find issue ids in a branch name. */
	@StepParameter(value = ISSUE_IN_BRANCH_PATTERN_PARAMETER, optional = true)
	private String issueInBranchPattern;

	/**
	 * Pair of String that defines rules to rename issue ids before storing them
	 * (Occurrences of first in the issue id get replaced by second).
	 */
	@StepParameter(value = ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER, optional = true)
	private final PairList<String, String> issueIdCommitRenameRules = new PairList<>();

	/**
	 * Cached renamerules after compilation.
	 */
	private PairList<Pattern, String> compiledIssueIdCommitRenameRules;

	/**
	 * Pair of String that defines rules to rename issue ids before storing them
	 * (Occurrences of first in a branch name get replaced by second).
	 */
	@StepParameter(value = ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER, optional = true)
	private final PairList<String, String> issueIdBranchRenameRules = new PairList<>();

	/**
	 * Cached renamerules after compilation.
	 */
	private PairList<Pattern, String> compiledIssueIdBranchRenameRules;

	@Override
	protected void storeMapping(SetMap<CommitDescriptor, String> newCommitsToIds) throws StorageException {

		// Raw ids are qualified with the connector so equal ids from different connectors stay
		// distinct.
		SetMap<CommitDescriptor, MelnevoIssueId> entries = newCommitsToIds
				.mapValues(issueId -> new MelnevoIssueId(connectorId, issueId));

		// First/last commits are computed before the new relations are added, so the comparison is
		// made against the previously stored state only.
		storeFirstAndLastCommitForIssues(entries, changeByIssueIndex, commitDescriptorIndex);
		changeByIssueIndex.addRelations(entries);

	}

	@VisibleForTesting
	static void storeFirstAndLastCommitForIssues(SetMap<CommitDescriptor, MelnevoIssueId> newCommitsToIds,
			RepositoryCommitIssueMappingIndex changeByIssueIndex, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {

		SetMap<MelnevoIssueId, CommitDescriptor> newIdsToCommits = newCommitsToIds.invert();
		List<MelnevoIssueId> allIssueIds = new ArrayList<>(newCommitsToIds.getValues());
		// Pairs each issue id with its stored first/last commit by position, so the index must
		// return results in the same order as the list passed in; a null value means the issue has
		// no stored entry yet.
		Map<MelnevoIssueId, FirstLastCommit> idsAndCommits = PairList.zip(allIssueIds,
				changeByIssueIndex.getFirstAndLastCommitsForIssues(allIssueIds)).toMap();
		Map<MelnevoIssueId, FirstLastCommit> newValuesToStore = new HashMap<>();
		Set<CommitDescriptor> knownMergesCache = new HashSet<>();

		for (Map.Entry<MelnevoIssueId, FirstLastCommit> idAndCommit : idsAndCommits.entrySet()) {

			Set<CommitDescriptor> newCommitsForIssue = newIdsToCommits.getCollection(idAndCommit.getKey());
			FirstLastCommit existingFirstLast = idAndCommit.getValue();
			FirstLastCommit newFirstLastCommit = FirstLastCommit.extractFromList(newCommitsForIssue);

			// Skips issues whose new commits yield no first/last commit, for example an empty
			// commit set.
			if (newFirstLastCommit == null) {
				continue;
			}
			if (existingFirstLast == null) {
				newValuesToStore.put(idAndCommit.getKey(), newFirstLastCommit);
			} else {
				Optional<FirstLastCommit> firstLastCommitToStore = determineFirstLastCommit(existingFirstLast,
						newFirstLastCommit, knownMergesCache, commitDescriptorIndex);
				firstLastCommitToStore
						.ifPresent(firstLastCommit -> newValuesToStore.put(idAndCommit.getKey(), firstLastCommit));
			}
		}

		changeByIssueIndex.storeFirstAndLastCommitForIssues(newValuesToStore);
	}

	private static Optional<FirstLastCommit> determineFirstLastCommit(FirstLastCommit existingFirstLast,
			FirstLastCommit newFirstLastCommit, Set<CommitDescriptor> knownMergeCommits,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {

		// The first commit moves only on a strictly earlier timestamp, while the last commit moves
		// on an equal or later one, so a later run with the same timestamp replaces the stored
		// last commit.
		boolean hasNewFirstCommit = newFirstLastCommit.firstCommit.getTimestamp() < existingFirstLast.firstCommit
				.getTimestamp();
		boolean hasNewLastCommit = newFirstLastCommit.lastCommit.getTimestamp() >= existingFirstLast.lastCommit
				.getTimestamp();

		// Nothing to update: returning empty keeps the stored value untouched and avoids a
		// needless write.
		if (!hasNewFirstCommit && !hasNewLastCommit) {
			return Optional.empty();
		}

		CommitDescriptor newFirstCommit = existingFirstLast.firstCommit;
		if (hasNewFirstCommit) {
			newFirstCommit = newFirstLastCommit.firstCommit;
		}

		CommitDescriptor newLastCommit = existingFirstLast.lastCommit;
		if (hasNewLastCommit) {
			newLastCommit = newFirstLastCommit.lastCommit;

			// A last commit that is a merge keeps its timestamp but takes the branch of the
			// previous last commit, so merging an issue's work into another branch does not move
			// the issue onto that branch. Merge results are cached per run to avoid repeated index
			// lookups.
			if (knownMergeCommits.contains(newFirstLastCommit.lastCommit) || commitDescriptorIndex
					.getCommit(newFirstLastCommit.lastCommit).isMergeCommit()) {
				knownMergeCommits.add(newFirstLastCommit.lastCommit);
				newLastCommit = new CommitDescriptor(existingFirstLast.lastCommit.getBranchName(),
						newLastCommit.getTimestamp());
			}
		}

		return Optional.of(new FirstLastCommit(newFirstCommit, newLastCommit));
	}

	@Override
	protected String transform(String id) {
		// Rename rules are compiled lazily once and reused; changing the rule parameters after the
		// first call has no effect.
		if (compiledIssueIdCommitRenameRules == null) {
			compiledIssueIdCommitRenameRules = issueIdCommitRenameRules.mapFirst(Pattern::compile);
		}

		return super.transform(StringUtils.replaceAll(id, compiledIssueIdCommitRenameRules));
	}

	private String transformInBranchName(String id) {
		if (compiledIssueIdBranchRenameRules == null) {
			compiledIssueIdBranchRenameRules = issueIdBranchRenameRules.mapFirst(Pattern::compile);
		}

		return StringUtils.replaceAll(id, compiledIssueIdBranchRenameRules);
	}

	@Override
	public SetMap<CommitDescriptor, String> processLogEntries(List<RepositoryLogEntryAggregate> logEntries)
			throws SolmeRioException {

		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();

		if (!StringUtils.isEmpty(issueInCommitPattern)) {
			// Commit messages are matched case-insensitively, branch names case-sensitively.
			// Results of both are merged, so a commit can map to ids from both sources.
			commitsToIds.addAll(mapCommitsToIssueIds(logEntries, Pattern.compile(issueInCommitPattern, Pattern.CASE_INSENSITIVE)));
		}
		if (!StringUtils.isEmpty(issueInBranchPattern)) {
			commitsToIds.addAll(mapCommitsToIssueIdsUsingBranchName(logEntries, Pattern.compile(issueInBranchPattern)));
		}

		return commitsToIds;
	}

	private SetMap<CommitDescriptor, String> mapCommitsToIssueIdsUsingBranchName(
			Collection<RepositoryLogEntryAggregate> logEntries, Pattern pattern) throws SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		for (RepositoryLogEntryAggregate entry : logEntries) {
			String branchName = entry.getCommit().getBranchName();
			// Commits without a branch name contribute no ids.
			if (StringUtils.isEmpty(branchName)) {
				continue;
			}

			Matcher matcher = pattern.matcher(branchName);
			// Branch-derived ids go only through the branch rename rules, not through the commit
			// rename rules or the base class transform.
			CodeToReferenceMappingSynchronizerBase.getGroupMatches(matcher).keySet().stream()
					.map(this::transformInBranchName)
					.forEach(issueId -> commitsToIds.add(entry.getCommit(), issueId));
		}

		return commitsToIds;
	}
}
