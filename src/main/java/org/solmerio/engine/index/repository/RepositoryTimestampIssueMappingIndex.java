package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that maps a changes to a certain issue in an issue tracker (e.g.
 * JIRA).
 * 
 */
public class RepositoryTimestampIssueMappingIndex extends RepositoryTimestampMappingIndexBase {

	/** The index name. */
	public static final String INDEX_NAME = "repository-timestamp-by-issue";

	/** Prefix for keys of issue records. */
	private static final String ISSUE_KEY_PREFIX = "i";

	/** Public constructor. */
	public RepositoryTimestampIssueMappingIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected String getGroupIdPrefix() {
		// "i" keeps issue keys apart from the "t" timestamp keys of the base class and from other
		// subclasses' prefixes.
		return ISSUE_KEY_PREFIX;
	}

	/** Obtains all timestamps for a given issue. */
	public List<Long> getTimestampsForIssue(String issue) throws StorageException {
		// An unknown issue yields an empty list, not null.
		return getTimestampsForGroupId(issue);
	}

	/** Obtains all issues for a given timestamp. */
	public List<String> getIssuesForTimestamp(long timestamp) throws StorageException {
		// The result is the first element of the batch lookup for a single timestamp.
		return getGroupIdsForTimestamp(timestamp);
	}

	/** Obtains all issues for given timestamps. */
	public List<List<String>> getIssuesForTimestamps(List<Long> timestamps) throws StorageException {
		// The result list is parallel to the given timestamps, one entry per timestamp.
		return getGroupIdsForTimestamps(timestamps);
	}

}
