package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Synchronizes from a log entry index to an index mapping from issue id to commits. */
@ASolmeRioProcessor(description = "Synchronizes from a log entry index to an index mapping from issue id to commits.")
public class RepositoryCommitIssueMappingSynchronizer extends RepositoryCommitMappingSynchronizerBase {

	/** The change by change request index. */
	@ASolmeRioFieldParameter(parameter = "repository-commit-by-issue", attribute = "rw-index", description = "The index for mapping CRs to log entries.")
	public RepositoryCommitIssueMappingIndex changeByIssueIndex;

	/** The commit descriptor index. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "Index containing detailed information about commits")
	public CommitDescriptorIndex commitIndex;

	/** The pattern used for matching issues. */
	private Pattern issuePattern;

	/** List of rename rules for issue IDs. */
	private final PairList<Pattern, String> issueIdRenameRules = new PairList<>();

	/** Description of the issue ID pattern parameter. */
	public static final String ISSUE_ID_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a commit message. This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). Each capturing group matched in a commit message will be considered an issue linked to that commit. An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. Use '(?:...)' to write non-capturing groups. Leave this empty to deactivate the mapping feature.";

	/** Pattern setter method. */
	@ASolmeRioParameter(name = "issue-pattern", description = "", maxOccurrences = 1, minOccurrences = 1)
	public void setIssuePattern(
			@ASolmeRioAttribute(name = "regex", description = ISSUE_ID_PATTERN_DESCRIPTION) String regex) {
		this.issuePattern = Pattern.compile(regex);
	}

	/** Parameter setter method. */
	@ASolmeRioParameter(name = "issue-id-rename", description = "Pattern for renaming issue ids.")
	public void addIssueIdRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {
		// Rules are kept in insertion order and applied in that order by transform.
		issueIdRenameRules.add(CommonUtils.compilePattern(regex), replacement);
	}

	/** {@inheritDoc}. Issue index-specific method that keeps the first & last commit for each issue for quick access. */
	@Override
	protected void processMapping(SetMap<CommitDescriptor, String> newCommitsToIds) throws StorageException {
		// The first and last commits are computed before the base call writes the new mappings, so
		// this step sees only previously stored data plus the new commits.
		storeFirstAndLastCommitForIssues(newCommitsToIds);
		super.processMapping(newCommitsToIds);
	}

	/**
	 * Stores the first commit (= the oldest) and last commit (= the newest) in the {@link #changeByIssueIndex}.
	 * <p>
	 * The timestamps of the new commits of an issue are compared with the stored ones to determine whether
	 * we have to update the first/last commit.
	 */
	/* package */ void storeFirstAndLastCommitForIssues(SetMap<CommitDescriptor, String> newCommitsToIds)
			throws StorageException {
		// Inverting gives, per issue ID, the new commits that mention it; the loop below reads
		// these by issue ID.
		SetMap<String, CommitDescriptor> newIdsToCommits = newCommitsToIds.invert();
		List<String> allIssueIds = new ArrayList<>(newCommitsToIds.getValues());
		// Assumes the index returns one entry per requested ID in the same order, since zip pairs
		// them by position; an ID never stored before maps to null.
		Map<String, FirstLastCommit> idsAndCommits = PairList
				.zip(allIssueIds, changeByIssueIndex.getFirstAndLastCommitsForIssues(allIssueIds)).toMap();

		Map<String, FirstLastCommit> newValuesToStore = new HashMap<>();
		Set<CommitDescriptor> knownMergesCache = new HashSet<>();
		for (Map.Entry<String, FirstLastCommit> idAndCommit : idsAndCommits.entrySet()) {
			// An ID absent from the new commits yields an empty collection here, which makes the
			// extracted first/last null.
			Set<CommitDescriptor> newCommitsForIssue = newIdsToCommits.getCollection(idAndCommit.getKey());
			FirstLastCommit existingFirstLast = idAndCommit.getValue();
			FirstLastCommit newFirstLastCommit = FirstLastCommit.extractFromList(newCommitsForIssue);
			if (newFirstLastCommit == null) {
				// No new commits for this issue ID
				continue;
			}

			// With no stored entry, the new range is stored as is and no merge check is made.
			if (existingFirstLast == null) {
				// The issue didn't exist before -> We use the first and last commits from the current update
				newValuesToStore.put(idAndCommit.getKey(), newFirstLastCommit);
				continue;
			}

			// The cache is shared across all issues of this update, so a merge commit referenced
			// by several issues is looked up in the commit index at most once.
			Optional<FirstLastCommit> firstLastCommitToStore = determineFirstLastCommit(existingFirstLast,
					newFirstLastCommit, knownMergesCache);

			// If not empty, firstAndLast contains values to update
			firstLastCommitToStore.ifPresent(firstLastCommit -> {
				FirstLastCommit commit = newValuesToStore.put(idAndCommit.getKey(), firstLastCommit);
			});
		}
		// Only changed or newly seen issues are written; issues whose range did not move are left
		// untouched.
		changeByIssueIndex.storeFirstAndLastCommitForIssues(newValuesToStore);
	}

	/**
	 * Checks for each issue Id, whether there were changes to the earliest/last commits, and if so returns them.
	 * <p>
	 * Because we have to account for the possibility of merge commits, we need to verify whether the last commit
	 * is a merge one. If so, we keep the branch of the existing last commit and only take over the new timestamp.
	 *
	 * @param knownMergeCommits
	 * 		A cache of merge-commits that were previously encountered (to reduce inefficiency of reaching out to {@link #commitIndex})
	 */
	private Optional<FirstLastCommit> determineFirstLastCommit(FirstLastCommit existingFirstLast, FirstLastCommit newFirstLastCommit, Set<CommitDescriptor> knownMergeCommits) throws StorageException {
		// A new first commit is older than the existing one, a new last commit is at least as new as the existing one
		boolean hasNewFirstCommit = newFirstLastCommit.firstCommit.getTimestamp() < existingFirstLast.firstCommit.getTimestamp();
		// Ties on the last commit count as new (>=), while ties on the first commit do not (<), so
		// an equal-timestamp last commit replaces the stored one.
		boolean hasNewLastCommit = newFirstLastCommit.lastCommit.getTimestamp() >= existingFirstLast.lastCommit.getTimestamp();

		// Returning empty tells the caller to skip the write for this issue.
		if (!hasNewFirstCommit && !hasNewLastCommit) {
			// Nothing to update here
			return Optional.empty();
		}

		// Update the commits with the newer values, then perform condition checks
		CommitDescriptor newFirstCommit = existingFirstLast.firstCommit;
		if (hasNewFirstCommit) {
			newFirstCommit = newFirstLastCommit.firstCommit;
		}

		CommitDescriptor newLastCommit = existingFirstLast.lastCommit;
		// A new last commit can be a merge, which would move the issue onto the target branch; the
		// check below keeps the stored branch instead.
		if (hasNewLastCommit) {
			newLastCommit = newFirstLastCommit.lastCommit;

			// Do not attempt to contact the index for every commit - merge commits are rare, so most of the time it is
			// inefficient to contact the index.
			if (knownMergeCommits.contains(newFirstLastCommit.lastCommit) ||
					commitIndex.getCommit(newFirstLastCommit.lastCommit).isMergeCommit()) {
				// Mark merge commits so that we can quickly skip the index request next time
				knownMergeCommits.add(newFirstLastCommit.lastCommit);
				// Keep the branch of the existing last commit, but use the timestamp of the merge commit
				newLastCommit = new CommitDescriptor(existingFirstLast.lastCommit.getBranchName(), newLastCommit.getTimestamp());
			}
		}

		// Example: stored first=100, last=200 and new first=150, last=250 gives first=100,
		// last=250.
		return Optional.of(new FirstLastCommit(newFirstCommit, newLastCommit));
	}

	/** {@inheritDoc} */
	@Override
	protected RepositoryCommitMappingIndexBase getIndex() {
		return changeByIssueIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern getPattern() {
		return issuePattern;
	}

	/** Applies the replacements to the CR. */
	@Override
	protected String transform(String id) {
		// Each rename rule is applied in the order it was added, so a later rule sees the output
		// of earlier ones.
		return StringUtils.applyAllReplacements(id, issueIdRenameRules);
	}
}
