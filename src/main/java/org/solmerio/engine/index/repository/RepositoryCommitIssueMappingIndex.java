package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that maps between repository commits and issue tracker issues, using either
 * their IDs or their CommitDescriptor.
 */
@Index(name = RepositoryCommitIssueMappingIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK })
public class RepositoryCommitIssueMappingIndex extends RepositoryCommitMappingIndexBase
		implements IProjectIndex {

	/** The name of this index */
	public static final String INDEX_NAME = "repository-commit-by-issue";

	/** The prefix used by first/last-commit entries */
	private static final byte[] FIRST_LAST_COMMIT_KEY_PREFIX = { 'f' };

	/** Construct a new index. */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/*
	 * ID KEYS
	 */

	/** Makes the key used in the issue commit mapping. */
	private static byte[] makeFirstLastCommitKey(String id) {
		// The 'f' prefix keeps first/last-commit keys apart from the id keys written by the base
		// class in the same store.
		return ByteArrayUtils.concat(
				new byte[][] { FIRST_LAST_COMMIT_KEY_PREFIX, StringUtils.stringToBytes(id) });
	}

	/*
	 * PUBLIC API
	 */

	/** Returns the commits for the given issue. */
	public List<CommitDescriptor> getCommitsForIssue(String issue) throws StorageException {
		return getCommitsForId(issue);
	}

	/** Returns the commits for the given issues. */
	public SetMap<String, CommitDescriptor> getCommitsForIssues(List<String> issues)
			throws StorageException {
		return getCommitsForIds(issues);
	}

	/** Returns the issues for the given commit. */
	public List<String> getIssuesForCommit(CommitDescriptor commit) throws StorageException {
		return getIdsForCommit(commit);
	}

	/** Returns the issues for each of the given commits. */
	public List<List<String>> getIssuesForCommits(List<CommitDescriptor> commits)
			throws StorageException {
		return getIdsForCommits(commits);
	}

	/** Stores the first and last commit for each of the given issues. */
	public void storeFirstAndLastCommitForIssues(Map<String, FirstLastCommit> issueCommitMap)
			throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();

		for (Map.Entry<String, FirstLastCommit> entry : issueCommitMap
				.entrySet()) {
			values.add(makeFirstLastCommitKey(entry.getKey()),
					StorageUtils.serialize(entry.getValue()));
		}

		// All entries are written in one store call; an existing entry for the same issue is
		// replaced.
		this.store.put(values);
	}

	/** Returns the first and last commit for the given issue, if stored. */
	public Optional<FirstLastCommit> getFirstAndLastCommitForIssue(String issueId)
			throws StorageException {
		// Looks up a single issue; a missing entry gives an empty Optional.
		return Optional.ofNullable(
				getFirstAndLastCommitsForIssues(Collections.singletonList(issueId)).get(0));
	}

	/** Returns the first and last commit for each of the given issues. */
	public List<FirstLastCommit> getFirstAndLastCommitsForIssues(List<String> issueIds)
			throws StorageException {
		List<byte[]> keys = CollectionUtils.map(issueIds,
				RepositoryCommitIssueMappingIndex::makeFirstLastCommitKey);
		List<byte[]> rawValues = this.store.get(keys);
		List<FirstLastCommit> firstAndLastCommits = new ArrayList<>();

		for (byte[] value : rawValues) {
			// The result list keeps the order of issueIds, one element per issue.
			firstAndLastCommits.add(StorageUtils.deserialize(value));
		}

		return firstAndLastCommits;
	}
}
