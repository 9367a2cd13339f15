package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utils regarding the execution of custom {@link IssueMetricDescriptor}.
 */
public class IssueMetricQueryUtils {

	/**
	 * Get the history of a custom issue metric as supplied by the client, i.e. by
	 * the UniformPath.
	 * 
	 * @param uniformPath
	 *            the path.
	 * @param start
	 *            the earliest timestamp.
	 * @param end
	 *            the latest timestamp.
	 * @param projectStorageSystem
	 *            of the project.
	 * @param globalStorageSystem
	 *            (will be used to determine group containment to find the user in
	 *            certain groups).
	 * @param currentUser
	 *            (will be used to be inserted in the query).
	 * @return a history (timestamp to metric value).
	 */
	public static List<TrendEntry<Object[]>> getIssueMetricHistory(UniformPath uniformPath, long start, long end,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException, BadRequestException {
		// Non-issue paths and unknown metrics fail with a BadRequestException before any query
		// runs.
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, projectStorageSystem);
		return convertIssueTrend(getIssueTrend(projectStorageSystem, globalStorageSystem, metricDescriptor.getQuery(),
				start, end, currentUser));
	}

	/**
	 * Get the metric descriptor for a path.
	 * 
	 * @param uniformPath
	 *            the path.
	 * @param projectStorageSystem
	 *            of the project.
	 * @return the descriptor.
	 * @throws BadRequestException
	 *             if the metric does not exist or the {@link UniformPath} has an
	 *             invalid format.
	 */
	private static IssueMetricDescriptor getMetricDescriptorForPath(UniformPath uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) throws BadRequestException, StorageException {
		// Only issue paths name a custom metric; anything else is treated as a client error.
		if (!uniformPath.isIssuePath()) {
			throw new BadRequestException("Invalid issue metric path: " + uniformPath);
		}
		// Descriptors are looked up by the path without the issue metric prefix.
		String queryPath = StringUtils.stripPrefix(uniformPath.toString(),
				IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);
		IssueMetricIndex issueMetricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		IssueMetricDescriptor metricDescriptor = issueMetricIndex.getValue(queryPath);
		// A missing descriptor becomes a BadRequestException, so callers never receive null.
		if (metricDescriptor == null) {
			throw new BadRequestException("Unknown issue metric: " + uniformPath);
		}
		return metricDescriptor;
	}

	/**
	 * Get the history of an issue metric as defined by a client query, i.e. by the
	 * query itself.
	 * 
	 * @param projectStorageSystem
	 *            of the project.
	 * @param globalStorageSystem
	 *            (will be used to determine group containment to find the user in
	 *            certain groups).
	 * @param queryString
	 *            the query.
	 * @param start
	 *            the earliest timestamp.
	 * @param end
	 *            the latest timestamp.
	 * @param currentUser
	 *            (will be used to be inserted in the query).
	 * @return a history (timestamp to metric value).
	 */
	public static PairList<Long, Double> getIssueTrend(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, String queryString, long start, long end, User currentUser)
			throws StorageException, BadRequestException {
		// The end is clamped to the current time, so the trend is never extended into the future.
		// For example, a requested end one day ahead becomes now.
		end = Math.min(end, System.currentTimeMillis());
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		try {
			PairList<Long, Double> trend = QueryEngine.selectTrend(issueHistoryIndex, queryString, start, end,
					getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser));
			/*
			 * Extend the trend up to the end timestamp with the last known value.
			 */
			int lastIndex = trend.size() - 1;
			// For an empty trend lastIndex is -1, so the isEmpty check must come first. An empty
			// trend is returned unchanged, and no point is added when the last one already lies at
			// or after the end.
			if (!trend.isEmpty() && trend.getFirst(lastIndex) < end) {
				// The last value is repeated at the end. For example, with a last entry of (1000,
				// 5.0) and an end of 2000, (2000, 5.0) is appended, so the trend runs flat to the
				// end.
				trend.add(end, trend.getSecond(lastIndex));
			}
			return trend;
		} catch (QueryCompilationException | QueryParsingException e) {
			// Compilation and parsing failures come from the client's query, so they are reported
			// as a bad request that keeps the cause.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/** Convert primitive PairList to correct TrendEntry objects. */
	private static List<TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
		List<TrendEntry<Object[]>> result = new ArrayList<>();
		for (int i = 0; i < trend.size(); i++) {
			// Each value is wrapped in a one-element array, the single-value form of TrendEntry.
			TrendEntry<Object[]> trendEntry = new TrendEntry<>(trend.getFirst(i), new Object[] { trend.getSecond(i) });
			result.add(trendEntry);
		}
		return result;
	}

	/**
	 * Get the directory entry for a custom issue metric as supplied by the client,
	 * i.e. by the UniformPath.
	 * 
	 * @param uniformPath
	 *            the path (as a string).
	 * @param projectStorageSystem
	 *            of the project.
	 * @param globalStorageSystem
	 *            (will be used to determine group containment to find the user in
	 *            certain groups).
	 * @param currentUser
	 *            (will be used to be inserted in the query).
	 * @return the entry (with one metric value at position 0).
	 */
	public static MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws BadRequestException, StorageException {
		// The string is converted to a UniformPath only for validation and lookup; the entry keeps
		// the path string as given.
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(
				UniformPathCompatibilityUtil.convert(uniformPath), projectStorageSystem);
		try {
			return convertIssueValue(uniformPath, getIssueCount(metricDescriptor.getQuery(), timestamp,
					projectStorageSystem, globalStorageSystem, currentUser));
		} catch (QueryParsingException e) {
			// Parsing errors surface here; compilation errors are already turned into a
			// BadRequestException inside getIssueCount.
			throw new BadRequestException("Could not generate query: " + e.getMessage(), e);
		}
	}

	/**
	 * Convert an issue count to a {@link MetricDirectoryEntry}.
	 * 
	 * @param uniformPath
	 *            the path of the entry.
	 * @param issueCount
	 *            the number of issues.
	 * @return The created {@link MetricDirectoryEntry}.
	 */
	private static MetricDirectoryEntry convertIssueValue(String uniformPath, double issueCount) {
		// The entry is created with room for exactly one value, which is set at index 0.
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, 1);
		entry.setValue(0, issueCount);
		return entry;
	}

	/**
	 * @param query
	 *            what issues to find.
	 * @param timestamp
	 *            the latest timestamp.
	 * @param projectStorageSystem
	 *            of the project.
	 * @param globalStorageSystem
	 *            (will be used to determine group containment to find the user in
	 *            certain groups).
	 * @param currentUser
	 *            (will be used to be inserted in the query).
	 * @return the number of matching issues.
	 */
	private static double getIssueCount(String query, long timestamp, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws BadRequestException, StorageException, QueryParsingException {
		try {
			// The count is the number of matching IDs, widened to double for the metric entry.
			return runIssueQuery(query, timestamp, projectStorageSystem, globalStorageSystem, currentUser).size();
		} catch (QueryCompilationException e) {
			throw new BadRequestException("Could not process query. " + e.getMessage(), e);
		}
	}

	/**
	 * Run a {@link IssueHistoryIndex} query in the past as defined by a client
	 * query, i.e. by the query itself.
	 * 
	 * @param query
	 *            what issues to find.
	 * @param timestamp
	 *            the latest timestamp.
	 * @param projectStorageSystem
	 *            of the project.
	 * @param globalStorageSystem
	 *            (will be used to determine group containment to find the user in
	 *            certain groups).
	 * @param currentUser
	 *            (will be used to be inserted in the query).
	 * @return the list of ids of the entities that match the given query.
	 */
	private static List<String> runIssueQuery(String query, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException, QueryParsingException, QueryCompilationException {
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		return QueryEngine.selectIds(issueHistoryIndex, query, timestamp,
				getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser));
	}

	/**
	 * Run a {@link IssueHistoryIndex} query for the current timestamp and return the
	 * list of ids of the matching entities.
	 * 
	 * @param query
	 *            what issues to find.
	 * @param projectStorageSystem
	 *            of the project.
	 * @param globalStorageSystem
	 *            (will be used to determine group containment to find the user in
	 *            certain groups).
	 * @param currentUser
	 *            (will be used to be inserted in the query).
	 * @return the list of ids of the entities that match the given query.
	 */
	public static List<String> runIssueQueryNow(String query, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException, QueryParsingException, QueryCompilationException {
		// The query is evaluated at the wall-clock time of the call.
		return runIssueQuery(query, System.currentTimeMillis(), projectStorageSystem, globalStorageSystem, currentUser);
	}

	/** Get all preprocessors for querying in {@link IssueHistoryIndex}. */
	private static List<IQueryPreprocessor> getPreprocessors(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, User currentUser) {
		// Trend and point queries use the same preprocessor list, so group, current user and
		// baseline references resolve the same way in both. Group expansion reads the global
		// storage, the baseline preprocessor the project storage.
		List<IQueryPreprocessor> preprocessors = new ArrayList<>();
		preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem));
		preprocessors.add(new CurrentUserPreprocessor(currentUser));
		preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
		return preprocessors;
	}

}
