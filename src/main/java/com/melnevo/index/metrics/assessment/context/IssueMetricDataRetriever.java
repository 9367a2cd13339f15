/*
 * Serves issue metric values by handing each directory entry lookup to the issue query utilities,
 * together with the project storage, the global storage and the requesting user. The schema is the
 * fixed issue metric schema, so the inherited getMetricValue resolves the metric's position
 * against it once this class has supplied the entry. Every schema entry request yields the same
 * number-of-issues entry.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/** Class for retrieving metric values from the issue index. */
class IssueMetricDataRetriever extends MetricDataRetrieverBase {

	/**
	 * Storage for data that is not project specific; it is passed to every issue query.
	 */
	private final SchemaAwareStorageSystem globalStorageSystem;
	private User currentUser;

	/**
	 * Creates a data retriever with an issue metric schema.
	 *
	 * @param projectStorageSystem
	 *            the storage system for the current project
	 * @param globalStorageSystem
	 *            the storage system for the global (i.e. not project-specific)
	 *            data.
	 */
	public IssueMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem,
									SchemaAwareStorageSystem globalStorageSystem, ILogger logger, User currentUser) {
		super(projectStorageSystem, IssueMetricIndex.createMetricSchema(), logger);
		this.globalStorageSystem = globalStorageSystem;
        this.currentUser = currentUser;
    }

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) {
		// The metric name is ignored: every lookup returns the number-of-issues schema entry.
		return Optional.of(IssueMetricIndex.getNumberOfIssuesDirectorySchemaEntry(metricSchema));
	}

	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		try {
			// The access option is dereferenced here, so it must not be null; its
			// getTimestampOrNow result picks the point in time the issue entry is computed for.
			return Optional.ofNullable(IssueMetricQueryUtils.getIssueMetricEntry(uniformPath,
					historyAccessOption.getTimestampOrNow(), projectStorageSystem, globalStorageSystem, currentUser));
		} catch (BadRequestException e) {
			// A rejected query yields no entry rather than an error, while a StorageException
			// still propagates to the caller.
			return Optional.empty();
		}
	}
}
