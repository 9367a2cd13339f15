/*
 * Resolves an issue-metric path to its stored query and evaluates that query against the project's
 * issue history index, either as a trend over a time range or as a single issue count at one
 * timestamp. Both paths first look up the metric descriptor in the issue metric index, then hand
 * the query to the query engine together with a fresh list of preprocessors built from the global
 * and project storage and the user. Query parsing and compilation failures are turned into
 * bad-request errors. The class keeps no state; every call reopens the indexes it needs.
 */
package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine.IQueryContext;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utilities to process issue-metric queries. */
public class IssueMetricQueryUtils {

	/** Return the history for the issue metric at the requested path. */
	public static List<TrendEntry<Object[]>> getIssueMetricHistory(UniformPath path, long startTimestamp,
			long endTimestamp, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User user) throws StorageException, BadRequestException {
		// Fails with a bad request for non-issue paths or unknown metrics before any query is run.
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(path, projectStorageSystem);
		// The end timestamp is clamped to the current time inside getIssueTrend, so a future end
		// never appears in the result.
		PairList<Long, Double> trend = getIssueTrend(projectStorageSystem, globalStorageSystem,
				metricDescriptor.getQuery(), startTimestamp, endTimestamp, user);

		// Each (timestamp, value) pair becomes a trend entry whose value array holds that single
		// number.
		return convertIssueTrend(trend);
	}

	/** Returns the metric descriptor for the provided uniform path. */
	private static IssueMetricDescriptor getMetricDescriptorForPath(UniformPath path,
			SchemaAwareStorageSystem projectStorageSystem) throws BadRequestException, StorageException {
		if (!path.isIssuePath()) {
			throw new BadRequestException("Invalid issue metric path: " + path);
		}
		// The remainder after stripping the issue-metric prefix is the key under which the
		// descriptor is stored in the issue metric index.
		String metricPath = StringUtils.stripPrefix(path.toString(), IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);
		IssueMetricIndex issueMetricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		IssueMetricDescriptor metricDescriptor = issueMetricIndex.getValue(metricPath);

		// A null descriptor means nothing is stored under that key, which is reported as a bad
		// request rather than a missing resource.
		if (metricDescriptor == null) {
			throw new BadRequestException("Unknown issue metric: " + path);
		}
		return metricDescriptor;
	}

	/** Runs the issue trend query. */
	public static PairList<Long, Double> getIssueTrend(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, String query, long startTimestamp, long endTimestamp,
			User user) throws StorageException, BadRequestException {
		// clamp timestamp to now
		endTimestamp = Math.min(endTimestamp, System.currentTimeMillis());

		// The issue history index is opened per call; no handle is cached between calls.
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);

		try {
			// The trend context carries the time range and the preprocessors, and the count-based
			// collector produces the (timestamp, value) pairs returned here.
			PairList<Long, Double> data = QueryEngine.selectTrend(issueHistoryIndex, query,
					IQueryContext.ofTrend(startTimestamp, endTimestamp,
							getPreprocessors(globalStorageSystem, projectStorageSystem, user)
									.toArray(new IQueryPreprocessor[0])),
					new CountBasedTrendCollector());

			// clamp last entry to end timestamp
			int lastIndex = data.size() - 1;
			// Extends the curve to the end of the range, e.g. with the last point at 1000 holding
			// 7 and an end of 1500, the pair (1500, 7) is appended. Empty results stay empty, and
			// a last point already at the end adds nothing.
			if (!data.isEmpty() && data.getFirst(lastIndex) < endTimestamp) {
				data.add(endTimestamp, data.getSecond(lastIndex));
			}
			return data;
		} catch (QueryCompilationException | QueryParsingException e) {
			// The original exception is kept as the cause, and its message is passed on to the
			// caller.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/** Converts a trend of metric values to a list of trend entries. */
	private static List<TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
		List<TrendEntry<Object[]>> result = new ArrayList<>();
		for (int i = 0; i < trend.size(); i++) {
			// Wrapping the value in a one-element array matches the Object[] payload of the trend
			// entry type.
			TrendEntry<Object[]> trendEntry = new TrendEntry<>(trend.getFirst(i), new Object[] { trend.getSecond(i) });
			result.add(trendEntry);
		}
		return result;
	}

	/** Returns the directory entry for a single issue metric. */
	public static MetricDirectoryEntry getIssueMetricEntry(String path, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, User user) throws BadRequestException, StorageException {
		// The string path is converted to a uniform path first, so the same descriptor lookup and
		// validation as the trend path apply.
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(
				UniformPathCompatibilityUtil.convert(path), projectStorageSystem);

		try {
			double metricValue = getIssueCount(metricDescriptor.getQuery(), timestamp, projectStorageSystem, globalStorageSystem, user);
			return convertIssueValue(path, metricValue);
		} catch (QueryParsingException e) {
			throw new BadRequestException("Could not generate query: " + e.getMessage(), e);
		}
	}

	/** Converts an issue metric value to a metric directory entry. */
	public static MetricDirectoryEntry convertIssueValue(String path, double issueCount) {
		// The entry has one value slot, and slot 0 receives the count.
		MetricDirectoryEntry entry = new MetricDirectoryEntry(path, 1);
		entry.setValue(0, issueCount);
		return entry;
	}

	/** Returns the issue count for the provided query. */
	private static double getIssueCount(String query, long timestamp, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User user)
			throws BadRequestException, StorageException, QueryParsingException {
		try {
			// The metric value is the number of issue IDs matched at the timestamp, so duplicates
			// in the list would each count.
			return runIssueQuery(query, timestamp, projectStorageSystem, globalStorageSystem, user).size();
		} catch (QueryCompilationException e) {
			throw new BadRequestException("Could not process query. " + e.getMessage(), e);
		}
	}

	/** Runs the issue query on the provided project and returns the matched issue IDs. */
	private static List<String> runIssueQuery(String query, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, User user)
			throws StorageException, QueryParsingException, QueryCompilationException {
		IssueHistoryIndex index = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		// The timestamp context evaluates the query against the index state at that point in time,
		// with the same preprocessors as trend queries.
		return QueryEngine.selectIds(index, query, IQueryContext.ofTimestamp(timestamp,
				getPreprocessors(globalStorageSystem, projectStorageSystem, user).toArray(new IQueryPreprocessor[0])));
	}

	/** Runs an issue query against the current state of the index. */
	public static List<String> runIssueQueryNow(String query, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User user) throws StorageException,
			QueryParsingException, QueryCompilationException {
		// Uses the wall-clock time at the call, so two calls may see different index states.
		long timestamp = System.currentTimeMillis();
		return runIssueQuery(query, timestamp, projectStorageSystem, globalStorageSystem, user);
	}

	/**
	 * Returns a list of query preprocessors which are supposed to be used during query evaluation.
	 */
	private static List<IQueryPreprocessor> getPreprocessors(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem,
			User user) {
		// A new list is built for every query and passed to the query context in this order: group
		// expansion, current user, then baseline.
		List<IQueryPreprocessor> preprocessors = new ArrayList<>();
		preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem));
		preprocessors.add(new CurrentUserPreprocessor(user));
		preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
		return preprocessors;
	}

}
