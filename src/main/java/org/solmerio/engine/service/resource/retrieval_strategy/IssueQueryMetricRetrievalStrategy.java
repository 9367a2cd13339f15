/*
 * Computes metric directory entries for stored issue queries. getMetricDirectoryEntry opens the
 * project's issue index and issue history index and passes them to getIssueIds of the stored-query
 * base class, together with a query preprocessor context built from the storage systems and
 * current user. It then turns the returned issue ids into an entry. The remaining overrides supply
 * the metric name, the query path prefixes, and the query and history indexes that the base class
 * works with.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;

import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link IMetricRetrievalStrategy} for stored issue queries. The method {@link #getMetricDirectoryEntry} returns an
 * entry containing the result of the query for the given query path or <tt>null</tt>.
 */
public class IssueQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	public IssueQueryMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Both indexes are opened project-wide with a null second argument. The key source is
		// passed as a method reference, so it is only evaluated if getIssueIds calls it.
		IssueIndex issueIndex = (IssueIndex) projectStorageSystem
				.openProjectIndex(IssueIndex.class, null);
		IssueHistoryIndex historyIndex = (IssueHistoryIndex) projectStorageSystem
				.openProjectIndex(IssueHistoryIndex.class, null);
		// The query is evaluated at the option's timestamp, or at the current time when it has
		// none. The option must be non-null, because it is dereferenced here.
		List<String> issueIds = super.getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(),
				issueIndex::getAllKeysAsString, historyIndex,
				QueryableEntityUtils.QueryPreprocessorContext.of(projectStorageSystem, globalStorageSystem,
						currentUser, IssueQueryIndex.class));
		// A null id list becomes a null entry, which the interface uses to mean that the path has
		// no entry.
		if (issueIds == null) {
			return null;
		}
		// Delegates to the base class overload that builds the entry from the id list for this
		// path.
		return getMetricDirectoryEntry(issueIds, uniformPath, 1);
	}

	@Override
	protected String getBasicMetricName() {
		// Returned to the stored-query base class as the basic metric name.
		return "Issues";
	}

	@Override
	protected String getPathPrefix() {
		return IssueQueryIndex.ISSUE_QUERY_PATH_PREFIX;
	}

	@Override
	protected String getPathPrefixWithSeparator() {
		return IssueQueryIndex.ISSUE_QUERY_PATH_PREFIX_WITH_SEPARATOR;
	}

	@Override
	protected SerializationBasedValueIndexBase<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException {
		return (SerializationBasedValueIndexBase<StoredQueryDescriptor>) projectStorageSystem
				.openProjectIndex(IssueQueryIndex.class, null);
	}

	@Override
	protected IssueHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
		// The commit is ignored: the same project-wide history index is returned for every commit.
		return (IssueHistoryIndex) projectStorageSystem
				.openProjectIndex(IssueHistoryIndex.class, null);
	}
}
