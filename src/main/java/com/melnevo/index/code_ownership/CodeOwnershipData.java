package com.melnevo.index.code_ownership;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The authors who changed a file: for each author the time of the latest commit they authored, separately for regular
 * commits and merge commits. Stored per file in the {@link CodeOwnershipIndex}.
 */
public class CodeOwnershipData implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The time of the latest regular commit of each author. */
	private final Map<String, Long> latestCommitByCommitter = new HashMap<>();

	/** The time of the latest merge commit of each author. */
	private final Map<String, Long> latestMergeByMerger = new HashMap<>();

	/** Records a commit of the author at the given time that changed the file. */
	public void addCommit(String author, long timestamp, boolean isMergeCommit) {
		Map<String, Long> latestByAuthor = latestCommitByCommitter;
		if (isMergeCommit) {
			latestByAuthor = latestMergeByMerger;
		}
		latestByAuthor.merge(author, timestamp, Math::max);
	}

	/** Forgets the authors whose latest (regular or merge) commit lies before the given time. */
	public void removeAuthorsCommittedBefore(long timestamp) {
		latestCommitByCommitter.values().removeIf(latest -> latest < timestamp);
		latestMergeByMerger.values().removeIf(latest -> latest < timestamp);
	}

	/** Returns (a new set of) the authors of regular commits. */
	public Set<String> getCommitters() {
		return new HashSet<>(latestCommitByCommitter.keySet());
	}

	/** Returns (a new set of) the authors of regular and merge commits. */
	public Set<String> getCommittersAndMergers() {
		Set<String> result = getCommitters();
		result.addAll(latestMergeByMerger.keySet());
		return result;
	}
}
