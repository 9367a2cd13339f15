package com.melnevo.index.issues.melnevo;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitMappingIndexBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Derives issues from the issue IDs found in commit messages (by the {@link RepositoryCommitIssueMappingIndex}) and
 * keeps them in the issue indexes. An issue seen for the first time is created from the oldest commit mentioning it:
 * its creation time, its author and, as subject, the first line of the commit message. A known issue gets the time of
 * the newest commit mentioning it as update time.
 */
@ASolmeRioProcessor(description = "Synchronizes the issues referenced in commit messages into the issue indexes.")
public class CommitMessageIssueSynchronizer extends SolmeRioProcessorBase {

	/** The commit log, for author and message of the commits. */
	@ASolmeRioFieldParameter(parameter = RepositoryLogIndex.INDEX_NAME, attribute = "r-index", description = "The repository log.")
	public RepositoryLogIndex repositoryLogIndex;

	/** The index of the current issues. */
	@ASolmeRioFieldParameter(parameter = IssueIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the current issues.")
	public IssueIndex issueIndex;

	/** The index of the issue states over time. */
	@ASolmeRioFieldParameter(parameter = IssueHistoryIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the issue states over time.")
	public IssueHistoryIndex issueHistoryIndex;

	/** The mapping from issue IDs to the commits mentioning them. */
	private RepositoryCommitIssueMappingIndex issueMappingIndex;

	/** The changes of {@link #issueMappingIndex} since the last run. */
	private KeyDelta issueMappingDelta;

	/** Sets the mapping from issue IDs to commits and its delta. */
	@ASolmeRioParameter(name = RepositoryCommitIssueMappingIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The mapping from issue IDs to commits.")
	public void setIssueMappingIndex(@ASolmeRioAttribute(name = "r-index") RepositoryCommitIssueMappingIndex index,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.issueMappingIndex = index;
		this.issueMappingDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> issueIds = getChangedIssueIds();
		if (issueIds.isEmpty()) {
			return null;
		}

		try {
			List<MelnevoIssue> storedIssues = issueIndex.getValues(issueIds);
			List<FirstLastCommit> commits = issueMappingIndex.getFirstAndLastCommitsForIssues(issueIds);

			PairList<String, MelnevoIssue> issuesToStore = new PairList<>();
			PairList<Long, MelnevoIssue> history = new PairList<>();
			for (int i = 0; i < issueIds.size(); i++) {
				FirstLastCommit firstLastCommit = commits.get(i);
				if (firstLastCommit == null) {
					continue;
				}
				MelnevoIssue issue = storedIssues.get(i);
				if (issue == null) {
					issue = createIssue(issueIds.get(i), firstLastCommit.firstCommit);
				}
				issue.setUpdated(firstLastCommit.lastCommit.getTimestamp());
				issuesToStore.add(issue.getId(), issue);
				history.add(issue.getUpdated(), issue);
			}

			issueIndex.setValues(issuesToStore);
			issueHistoryIndex.store(history);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}

	/** Returns the issue IDs whose commit mapping changed since the last run. */
	private List<String> getChangedIssueIds() {
		if (issueMappingDelta == null) {
			return Collections.emptyList();
		}
		String idKeyPrefix = StringUtils.bytesToString(RepositoryCommitMappingIndexBase.ID_KEY_PREFIX);
		List<String> issueIds = new ArrayList<>();
		for (String key : issueMappingDelta.getAddedOrChangedKeysAsStrings()) {
			if (key.startsWith(idKeyPrefix)) {
				issueIds.add(StringUtils.stripPrefix(key, idKeyPrefix));
			}
		}
		return issueIds;
	}

	/** Creates an issue from the oldest commit mentioning it. */
	private MelnevoIssue createIssue(String issueId, CommitDescriptor oldestCommit) throws StorageException {
		MelnevoIssue issue = new MelnevoIssue(issueId, oldestCommit.getTimestamp());
		RepositoryLogEntry logEntry = repositoryLogIndex.getEntry(oldestCommit);
		if (logEntry != null) {
			issue.setAuthor(logEntry.getAuthor());
			issue.setSubject(StringUtils.getFirstLine(StringUtils.emptyIfNull(logEntry.getMessage())));
		}
		return issue;
	}
}
