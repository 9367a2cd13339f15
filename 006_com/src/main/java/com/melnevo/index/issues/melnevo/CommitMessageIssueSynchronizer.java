package com.melnevo.index.issues.melnevo;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitMappingIndexBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts issue subjects from commit messages and synchronizes them in issue indices.
 */
public class CommitMessageIssueSynchronizer extends AnalysisStepBase {

	/** ID of the issue connector */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/**
	 * Regular expression used to extract the issue subject from the first commit message that references a new issue
	 * ID.
	 */
	public static final String SUBJECT_PATTERN_PARAMETER = "subject-pattern";

	/** Index that can be used to access commit metadata. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/** Index where the commit-id-issue mappings reside. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	/**
	 * Cache for delta
	 */
	@DeltaSource(RepositoryCommitIssueMappingIndex.class)
	private KeyDelta repositoryCommitIssueMappingDelta;

	/** Index where we store changes as issues. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/**
	 * Index that contains a history of all changes and mappings of {@link #issueIndex}.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/**
	 * ID of the issue connector. Only issue IDs belonging to this connector are synchronized.
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/**
	 * Regular expression used to extract the issue subject from the first commit message that references a new issue
	 * ID.
	 */
	@StepParameter(SUBJECT_PATTERN_PARAMETER)
	private String subjectPattern;

	/** Compiled form of the subject pattern. */
	private Pattern compiledSubjectPattern;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Only keys added or changed since the last run are considered, so issues whose commit
		// mappings did not change are not touched here.
		List<String> deltaKeys = repositoryCommitIssueMappingDelta.getAddedOrChangedKeysAsStrings();
		// break early if there is no delta
		if (deltaKeys.isEmpty()) {
			return;
		}

		// An empty or missing pattern leaves compiledSubjectPattern null, and new issues then get
		// an empty subject. Matching ignores case.
		if (!StringUtils.isEmpty(subjectPattern)) {
			compiledSubjectPattern = Pattern.compile(subjectPattern, Pattern.CASE_INSENSITIVE);
		}

		processDelta(deltaKeys);
	}

	/** Processes a delta of added or changed keys. */
	private void processDelta(List<String> deltaKeys) throws StorageException {
		// Keys outside the ID prefix or owned by another connector are dropped here, so the lists
		// below cover only this connector's issue IDs.
		List<MelnevoIssueId> issueIdKeys = getIssueIdsFromDeltaKeys(deltaKeys);

		// The loop pairs storedIssues and issueIdKeys by index, so getIssues must return one entry
		// per ID in the same order, with null for unknown IDs.
		List<MelnevoIssue> storedIssues = issueIndex.getIssues(issueIdKeys);
		SetMap<MelnevoIssueId, CommitDescriptor> issueIdToCommit = repositoryCommitIssueMappingIndex
				.getCommitsForIssues(issueIdKeys);

		Map<MelnevoIssueId, MelnevoIssue> issuesById = new HashMap<>();
		PairList<Long, MelnevoIssue> timestampAndIssues = new PairList<>();

		for (int i = 0; i < issueIdKeys.size(); i++) {
			MelnevoIssue issue = storedIssues.get(i);
			MelnevoIssueId issueId = issueIdKeys.get(i);

			// Commits are sorted so that the first element is the oldest and the last is the
			// newest. An ID from the delta is expected to have at least one mapped commit; an
			// empty list would make get fail.
			List<CommitDescriptor> sortedIssueCommits = CollectionUtils.sort(issueIdToCommit.getCollection(issueId));

			if (issue == null) {
				// first time we see this issue. Find the oldest commit that mentioned it, pull out needed information
				// and create the issue object from it
				CommitDescriptor oldestCommit = sortedIssueCommits.get(0);
				// A new issue takes its creation time, author and subject from the commit that
				// first mentioned it.
				issue = createIssue(issueId, oldestCommit);
			} else {
				// we know this issue already. Update the "updated" timestamp with the timestamp of the latest
				// commit that mentions the issue. We need to find the latest commit.
				CommitDescriptor latestCommit = sortedIssueCommits.get(sortedIssueCommits.size() - 1);
				// Only the updated timestamp changes for a known issue; its subject and author
				// stay as first stored.
				issue.setUpdated(latestCommit.getTimestamp());
			}

			issuesById.put(issueId, issue);
			// The history entry is keyed by the issue's updated time, which for a new issue is the
			// oldest commit's timestamp.
			timestampAndIssues.add(issue.getUpdated(), issue);
		}

		// Current issues are written before the history, so both indices reflect the same set of
		// issues from this delta.
		issueIndex.setIssues(issuesById.values());

		issueHistoryIndex.store(timestampAndIssues);
	}

	/**
	 * Create an issue using the info of the oldest commit that mentions it.
	 */
	private MelnevoIssue createIssue(MelnevoIssueId issueId, CommitDescriptor oldestCommit) throws StorageException {
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(oldestCommit);
		// Without a log entry for the commit, the issue is created with only its ID and timestamp,
		// leaving author and subject unset.
		if (repositoryLogEntry != null) {
			return new MelnevoIssue(issueId, oldestCommit.getTimestamp(), repositoryLogEntry.getAuthor(),
					extractIssueSubject(repositoryLogEntry.getMessage()));
		}
		return new MelnevoIssue(issueId, oldestCommit.getTimestamp());
	}

	/**
	 * Extract the subject from the given commit message.
	 * 
	 * @param commitMessage
	 *            The raw commit message.
	 */
	private String extractIssueSubject(String commitMessage) {
		// A null message or no configured pattern yields an empty subject instead of null.
		if (commitMessage == null || compiledSubjectPattern == null) {
			return "";
		}

		Matcher matcher = compiledSubjectPattern.matcher(commitMessage);
		// Only the first match and its first capturing group are used. For example, the pattern
		// 'CR#\d+ (.*)' on 'CR#42 Fix build' gives 'Fix build'. A group that takes part in no
		// match becomes an empty string.
		if (matcher.find()) {
			return StringUtils.emptyIfNull(matcher.group(1));
		}
		return "";
	}

	/** Extracts the {@link MelnevoIssueId} s from the {@code index keys} in the delta. */
	private List<MelnevoIssueId> getIssueIdsFromDeltaKeys(List<String> deltaKeys) {
		String idKeyPrefix = StringUtils.bytesToString(RepositoryCommitMappingIndexBase.ID_KEY_PREFIX);

		List<MelnevoIssueId> result = new ArrayList<>();

		for (String deltaKey : deltaKeys) {
			// Keys without the ID prefix are skipped, so only ID mapping keys are turned into
			// issue IDs.
			if (deltaKey.startsWith(idKeyPrefix)) {
				String internalId = StringUtils.stripPrefix(deltaKey, idKeyPrefix);
				MelnevoIssueId issueId = MelnevoIssueId.fromInternalId(internalId);
				// Issue IDs from other connectors share the mapping index and are skipped here.
				if (connectorId.equals(issueId.getConnectorId())) {
					result.add(issueId);
				}
			}
		}

		return result;
	}
}
