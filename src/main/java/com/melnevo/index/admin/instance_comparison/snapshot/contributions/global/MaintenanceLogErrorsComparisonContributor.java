/*
 * Reads the error and fatal entries of the global worker log, from timestamp 0 up to the context's
 * end timestamp, and hands them to the contribution. The contribution counts them per trigger name
 * and keeps the individual entries only when the context asks for detail.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import org.solmerio.engine.index.core.LogIndexBase;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects all error and fatal entries of the global worker log up to the end
 * timestamp. These log entries are counted by their trigger names.
 */
public class MaintenanceLogErrorsComparisonContributor extends GlobalComparisonContributorBase {

	/**
	 * Used as the contributor name, which the contribution also passes as the accepted-deviation
	 * key for every per-trigger value.
	 */
	public static final String MAINTENANCE_WORKER_LOG_CONTRIBUTOR = "Maintenance Worker Log Errors";

	private static final List<LogIndexBase.EIndexLogLevel> LOG_LEVELS = List.of(LogIndexBase.EIndexLogLevel.ERROR,
			LogIndexBase.EIndexLogLevel.FATAL);

	public MaintenanceLogErrorsComparisonContributor(IComparisonContributorContext.GlobalContext context) {
		super(context);
	}

	@Override
	public MaintenanceLogErrorsComparisonContribution createComparisonInput() throws StorageException {
		GlobalWorkerLogIndex globalWorkerLogIndex = getGlobalStorageSystem().openGlobalIndex(GlobalWorkerLogIndex.class);
		List<ShortWorkerLog> workerLogErrors = new ArrayList<>();
		// Queries once per level and concatenates the results, so the list holds all error entries
		// before all fatal ones.
		for (LogIndexBase.EIndexLogLevel logLevel : LOG_LEVELS) {
			workerLogErrors.addAll(globalWorkerLogIndex.getEntries(logLevel, 0, context.endTimestamp()));
		}

		return new MaintenanceLogErrorsComparisonContribution(MAINTENANCE_WORKER_LOG_CONTRIBUTOR, workerLogErrors,
				context.detailed());
	}
}
