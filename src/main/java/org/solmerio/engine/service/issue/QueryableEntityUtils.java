package org.solmerio.engine.service.issue;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides common utilities for querying entity indexes.
 */
public class QueryableEntityUtils {

	/**
	 * Computes the trend for the spec items matching a query over a given interval
	 *
	 * @param historyIndex             the entity history index
	 * @param queryString              the query string
	 * @param start                    the start time stamp
	 * @param end                      the end time stamp
	 * @param queryPreprocessorContext the context for the preprocessors.
	 */
	public static <T> PairList<Long, SpecItemTrendItem> getSpecItemTrend(IKeyedObjectIndex<T> historyIndex,
			String queryString, long start, long end, QueryPreprocessorContext queryPreprocessorContext)
			throws StorageException, BadRequestException {
		// The collector is given the "testReferences" field to work with; the name is passed
		// through exactly as written.
		SpecItemTrendCollector trendCollector = new SpecItemTrendCollector("testReferences");
		return getTrendWithErrorHandling(historyIndex, queryString, start, end, queryPreprocessorContext,
				trendCollector);
	}

	/**
	 * Computes the count trend for the issues matching a query over a given interval
	 *
	 * @param historyIndex             the issue index
	 * @param queryString              the query string
	 * @param start                    the start time stamp
	 * @param end                      the end time stamp
	 * @param queryPreprocessorContext the context for the preprocessors.
	 */
	public static <T> PairList<Long, Double> getIssueTrend(IKeyedObjectIndex<T> historyIndex, String queryString,
			long start, long end, QueryPreprocessorContext queryPreprocessorContext)
			throws StorageException, BadRequestException {
		// This counts the matching entries at each time stamp, giving a numeric series.
		CountBasedTrendCollector trendCollector = new CountBasedTrendCollector();
		return getTrendWithErrorHandling(historyIndex, queryString, start, end, queryPreprocessorContext,
				trendCollector);
	}

	/**
	 * Computes the trend for index entries matching a query over a given interval
	 *
	 * @param historyIndex             the index to query
	 * @param queryString              the query string
	 * @param start                    the start time stamp
	 * @param end                      the end time stamp
	 * @param queryPreprocessorContext the context for the preprocessors.
	 * @param trendCollector           a ITrendCollector that performs the actual calculations
	 * @return a list of pairs of the form (timeStamp, trend value)
	 */
	private static <S, T> PairList<Long, T> getTrendWithErrorHandling(IKeyedObjectIndex<S> historyIndex,
			String queryString, long start, long end, QueryPreprocessorContext queryPreprocessorContext,
			ITrendCollector<T> trendCollector) throws StorageException {
		// Clamping end to the current time keeps the trend from running past now, so a future end
		// time gives no points beyond the present. If start is also in the future, start ends up
		// later than end and the interval is inverted.
		end = Math.min(end, System.currentTimeMillis());
		try {
			return QueryEngine.selectTrend(historyIndex, queryString, start, end,
					queryPreprocessorContext.buildPreprocessors(), trendCollector);
		} catch (QueryCompilationException | QueryParsingException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the specified query on the given index at the given timestamp and maps the resulting ids to a third element
	 * type.
	 * <p>
	 * The given mapper function should extract the desired information that is returned by this query.
	 */
	public static <T, U> List<U> runIssueQuery(IKeyedObjectIndex<T> index, String query, long timestamp,
			Function<? super String, ? extends U> mapper, QueryPreprocessorContext queryPreprocessorContext)
			throws StorageException, QueryParsingException, QueryCompilationException {
		// The mapper is applied to each matching id in the order the query engine returns them; no
		// sorting is done here.
		return CollectionUtils.map(
				QueryEngine.selectIds(index, query, timestamp, queryPreprocessorContext.buildPreprocessors()), mapper);
	}

	/**
	 * Runs the query at the current time.
	 *
	 * @see #runIssueQuery(IKeyedObjectIndex, String, long, Function, QueryPreprocessorContext)
	 */
	public static <T, U> List<U> runIssueQueryNow(IKeyedObjectIndex<T> index, String query,
			Function<? super String, ? extends U> mapper, QueryPreprocessorContext queryPreprocessorContext)
			throws StorageException, QueryParsingException, QueryCompilationException {
		// The current time is read once, so the whole query runs against a single point in time.
		return runIssueQuery(index, query, System.currentTimeMillis(), mapper, queryPreprocessorContext);
	}

	/**
	 * This function returns all keys (either determined by a query or all). The query string will be empty if no filter
	 * should exist.
	 *
	 * @param query       			  The raw query string passed from the client.
	 * @param keyContext              The context of the keys.
	 * @param historyIndex            The index to fetch the keys from if required.
	 * @param timestamp				  The timestamp to consider for the query execution.
	 * @param queryPreprocessorContext The query context.
	 * @param <T>                     The complete entry type of the given history index.
	 * @param <U>                     The key type.
	 * @return A sorted list of the keys matching the query.
	 */
	public static <T, U extends Comparable<U>> List<U> performQueryWithEmptyHandling(String query,
			KeyContext<U> keyContext, IKeyedObjectIndex<T> historyIndex, long timestamp,
			QueryPreprocessorContext queryPreprocessorContext) throws StorageException, QueryCompilationException,
			QueryParsingException {
		List<U> issueIds;
		// An empty query means no filter, so every key is taken from the supplier and the index is
		// not queried at all. A null query throws here before either branch runs.
		if (query.isEmpty()) {
			issueIds = keyContext.getAllKeysSupplier().get();
		} else {
			issueIds = CollectionUtils.map(
					QueryEngine.selectIds(historyIndex, query, timestamp, queryPreprocessorContext.buildPreprocessors()),
					keyContext.getStringToKeyConverter());
		}
		// Both branches are sorted so callers always get keys in natural order, whatever order the
		// supplier or the query engine returned them in.
		return CollectionUtils.sort(issueIds);
	}

	/**
	 * Holds information about the key of the current complete type, i.e. how to get all keys and how to convert query
	 * results to keys.
	 *
	 * @param <K> The key type.
	 */
	public static class KeyContext<K> {
		/** Returns a List of all keys of the used index. */
		private final CollectionUtils.SupplierWithException<List<K>, StorageException> allKeysSupplier;
		/** Converts a string (from the query) to the key of the current type. */
		private final Function<String, K> stringToKeyConverter;

		/**
		 * @param allKeysSupplier     Returns a List of all keys of the used index.
		 * @param stringToKeyConverter Converts a string (from the query) to the key of the current type.
		 */
		public KeyContext(CollectionUtils.@NonNull SupplierWithException<List<K>, StorageException> allKeysSupplier,
				@NonNull Function<String, K> stringToKeyConverter) {
			// These checks enforce the @NonNull contract at runtime, so a missing supplier or
			// converter fails when the object is built, not later inside
			// performQueryWithEmptyHandling.
			CCSMAssert.isNotNull(allKeysSupplier,
					() -> String.format("Expected \"%s\" to be not null", "allKeysSupplier"));
			CCSMAssert.isNotNull(stringToKeyConverter,
					() -> String.format("Expected \"%s\" to be not null", "stringToKeyConverter"));
			this.allKeysSupplier = allKeysSupplier;
			this.stringToKeyConverter = stringToKeyConverter;
		}

		private CollectionUtils.SupplierWithException<List<K>, StorageException> getAllKeysSupplier() {
			return allKeysSupplier;
		}

		private Function<String, K> getStringToKeyConverter() {
			return stringToKeyConverter;
		}
	}

	/**
	 * Holds information for the preprocessors (like the project and global storage system and the current user).
	 * <p>
	 * The query index holds the stored queries that may be referenced from within a query.
	 */
	public record QueryPreprocessorContext(ProjectStorageSystem projectStorageSystem,
										   GlobalStorageSystem globalStorageSystem, User currentUser,
										   SerializationBasedValueIndexBase<StoredQueryDescriptor> queryIndex) {

		/**
		 * @see #QueryPreprocessorContext(ProjectStorageSystem, GlobalStorageSystem, User,
		 * SerializationBasedValueIndexBase)
		 */
		public static <T extends SerializationBasedValueIndexBase<StoredQueryDescriptor> & IProjectIndex>
		QueryPreprocessorContext of(ProjectStorageSystem projectStorageSystem,
									GlobalStorageSystem globalStorageSystem, User currentUser, Class<T> queryIndexClass) throws StorageException {
			// The query index is opened when the context is created, so a StorageException shows
			// up here and not later, when queries run.
			return new QueryPreprocessorContext(projectStorageSystem, globalStorageSystem, currentUser,
					projectStorageSystem.openProjectIndex(queryIndexClass, null));
		}

		/**
		 * @see #QueryPreprocessorContext(ProjectStorageSystem, GlobalStorageSystem, User,
		 * SerializationBasedValueIndexBase)
		 */
		public static <T extends SerializationBasedValueIndexBase<StoredQueryDescriptor> & IProjectIndex>
		QueryPreprocessorContext of(IMelnevoServiceInfo serviceInfo, Class<T> queryIndexClass) throws StorageException {
			ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
			// This reads the project storage system from serviceInfo a second time instead of
			// using the local variable; the index is opened on the local one.
			return new QueryPreprocessorContext(serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser(),
					projectStorageSystem.openProjectIndex(queryIndexClass, null));
		}

		/**
		 * Builds a list of all preprocessors.
		 */
		public List<IQueryPreprocessor> buildPreprocessors() {
			// A new list is built on each call, so callers can each hold their own list of
			// preprocessors. The order here is the order in which they are added.
			List<IQueryPreprocessor> preprocessors = new ArrayList<>();
			preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem));
			preprocessors.add(new CurrentUserPreprocessor(currentUser));
			preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
			preprocessors.add(new QueryReferencePreprocessor(queryIndex));
			return preprocessors;
		}
	}
}
