package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Maintains the mapping of (key: issueId, value: timestamp of commit on which the method was last changed for this issue id)
 */
public class MethodIssueMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, Long> issueToLastCommitTimestampMapping;

	public MethodIssueMapping(MethodIssueMapping other) {
		// Copies the other mapping's map, so changes through either object are not seen by the other.
		this.issueToLastCommitTimestampMapping = new HashMap<>(other.issueToLastCommitTimestampMapping);
	}

	public MethodIssueMapping() {
		this.issueToLastCommitTimestampMapping = new HashMap<>();
	}

	public PairList<String, Long> getAllEntries() {
		// Returns a fresh pair list, so changing it does not alter this mapping.
		return new PairList<>(issueToLastCommitTimestampMapping);
	}

	public boolean containsAnyIssueOf(Collection<String> issueIds) {
		return issueIds.stream().anyMatch(issueToLastCommitTimestampMapping::containsKey);
	}

	public void setCommitTimestampForIssueIds(List<String> issueIds, long commitTimestamp) {
		issueIds.forEach(issueId -> issueToLastCommitTimestampMapping.put(issueId, commitTimestamp));
	}

	public PairList<String, Long> getIssuesAfterTimestamp(long timestamp) {
		return getAllEntries().stream()
				.filter(issue -> issue.getSecond() >= timestamp)
				.collect(PairList.toPairList());
	}

	public Long getTimestampForIssueId(String issueId) {
		return issueToLastCommitTimestampMapping.get(issueId);
	}

	/**
	 * Merges the current {@link MethodIssueMapping} with the other.
	 * Merging always chooses the entry in the mapping with the latest commit timestamp.
	 * When an issue id has two entries with a different commit timestamp the later entry is kept.
	 */
	public void mergeWith(MethodIssueMapping secondMapping) {
		secondMapping.issueToLastCommitTimestampMapping
				.forEach((issueId, lastCommitTimestamp) ->
						// In case of conflict take the value with the greatest timestamp
						issueToLastCommitTimestampMapping.merge(issueId, lastCommitTimestamp, Long::max));
	}

}
