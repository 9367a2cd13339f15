package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.engine.DescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Executes queries on collections of objects and on the objects managed by keyed object indices.
 */
public class QueryEngine {

	/** Name of the parent attribute */
	public static final String PARENT_FIELD_NAME = "parent";

	/**
	 * Applies the given query on the given collection of objects. For the understood query syntax, see
	 * {@link QueryParser}.
	 *
	 * @param objects
	 *            The objects to query.
	 * @param describer
	 *            the describer used to provide the attribute types of the objects.
	 * @param query
	 *            the query to execute. Queries as accepted
	 * @return all objects in the collection that satisfy the given query.
	 */
	public static <T> List<T> select(Collection<T> objects, IKeyedObjectDescriber<T> describer, String query)
			throws QueryParsingException, QueryCompilationException, StorageException {

		IQuery parsedQuery = QueryParser.parse(query);
		Predicate<T> descriptionTester = parsedQuery.compile(new DescriberCompilationContext<T>(describer));

		return CollectionUtils.filter(objects, descriptionTester);
	}

	/**
	 * Applies the given query to the persistent collection of objects managed by the given index. For the understood
	 * query syntax, see {@link QueryParser}.
	 *
	 * @param index
	 *            The index to query.
	 * @param query
	 *            the query to execute. Queries as accepted
	 * @return the IDs of all objects in the index that satisfy the given query.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<String> selectIds(KeyedObjectIndexBase<T> index, String query)
			throws StorageException, QueryCompilationException, QueryParsingException {
		// The timestamp is one below Long.MAX_VALUE, so the query reaches every stored time up to
		// that bound.
		return selectIds(index, query, 9223372036854775806L, Collections.singletonList(IQueryPreprocessor.empty()));
	}

	/**
	 * Applies the given query to the persistent collection of objects managed by the given index. For the understood
	 * query syntax, see {@link QueryParser}.
	 *
	 * @param index
	 *            The index to query.
	 * @param query
	 *            the query to execute. Queries as accepted
	 * @param queryTimestamp
	 *            the timestamp at which the objects are evaluated.
	 * @param preprocessors
	 *            the preprocessors to apply for the query.
	 * @return the IDs of all objects in the index that satisfy the given query.
	 */
	public static <T> List<String> selectIds(KeyedObjectIndexBase<T> index, String query, long queryTimestamp,
			List<IQueryPreprocessor> preprocessors)
			throws QueryCompilationException, QueryParsingException, StorageException {

		// Parsing and compiling happen here, so a malformed query fails before the index is read.
		QueryHelper<T> queryHelper = new QueryHelper<>(index, query, preprocessors);
		List<TimedShallowObjectState> objects = queryHelper.executeQuery(queryTimestamp);

		// The filter reads frozen values and computer state, so pre-evaluation must finish before
		// filtering.
		queryHelper.preEvaluateComputers(objects, queryTimestamp);

		return CollectionUtils.filterAndMap(objects, queryHelper.getFrozenObjectFilter(),
				TimedShallowObjectState::getId);
	}

	/**
	 * Select the trend of the number of objects that satisfy the given query. This can be computed directly rather than
	 * step-wise for each timestamp of the index by considering the changes to objects within the index.
	 * <p>
	 * Returns the pairs of (date, count) list. Does NOT return the parent aggregation information about objects that are
	 * matching due to their children matching.
	 */
	public static <T> PairList<Long, Double> selectTrend(KeyedObjectIndexBase<T> index, String query)
			throws StorageException, QueryCompilationException, QueryParsingException {
		// The trend spans 0 up to one below Long.MAX_VALUE, with the same upper bound as the ID
		// query.
		return selectTrend(index, query, 0L, 9223372036854775806L,
				Collections.singletonList(IQueryPreprocessor.empty()));
	}

	/**
	 * Select the trend of the number of objects that satisfy the given query. This can be computed directly rather than
	 * step-wise for each timestamp of the index by considering the changes to objects within the index.
	 * <p>
	 * Returns the pairs of (date, count) list. Does NOT return the parent aggregation information about objects that are
	 * matching due to their children matching.
	 *
	 * @param index
	 *            The index to query.
	 * @param query
	 *            the query to execute. Queries as accepted
	 * @param startTime
	 *            the minimum time to consider for the trend.
	 * @param endTime
	 *            the maximum time to consider for the trend.
	 * @param preprocessors
	 *            the preprocessors to apply for the query.
	 * @return the pairs of timestamp and number of objects satisfying the given query at that timestamp.
	 */
	public static <T> PairList<Long, Double> selectTrend(KeyedObjectIndexBase<T> index, String query, long startTime,
			long endTime, List<IQueryPreprocessor> preprocessors)
			throws StorageException, QueryCompilationException, QueryParsingException {
		QueryHelper<T> queryHelper = new QueryHelper<>(index, query, preprocessors);

		TrendExtractionHelper trendHelper = new TrendExtractionHelper(queryHelper, startTime, endTime);

		PairList<Long, Double> trend = new PairList<>();
		// Timestamps arrive in ascending order, which is required because the count and the
		// computer states are updated incrementally.
		for (long timestamp : trendHelper.getOrderedTimestamps()) {
			trendHelper.updateForTimestamp(timestamp);
			// Only timestamps with a registered change produce a point, and each point carries the
			// running count after that step.
			trend.add(timestamp, (double) trendHelper.getCount());
		}

		return trend;
	}

	/**
	 * A helper to work out the trend information over the time. Works like a sweep-line approach to iterate over
	 * timestamps in the right order while considering only those objects with changes at those times.
	 */
	private static class TrendExtractionHelper {

		/** The objects we currently consider. */
		private final List<TimedShallowObjectState> objects;

		/** The filter correctly selecting all parts. */
		private final Predicate<TimedShallowObjectState> filter;

		/** The current count of objects matching the filter. */
		private int count = 0;

		/**
		 * A mask denoting whether the object is currently valid. This is needed to know whether we have to increase or
		 * decrease the count.
		 */
		private boolean[] selected;

		/**
		 * A map of objects which have a change at a certain timestamp, including the post-change evaluation offsets.
		 */
		private final ListMap<Long, Integer> objectsByTimestamp = new ListMap<>();

		/** The computers for the correct post-evaluation of the objects. */
		private final List<ISubQueryComputer<TimedShallowObjectState>> computers;

		/**
		 * Creates the helper for the given query
		 */
		public <T> TrendExtractionHelper(QueryHelper<T> queryHelper, long startTime, long endTime)
				throws StorageException {

			// Objects are fetched at endTime and then frozen back to startTime by the
			// pre-evaluation below.
			objects = queryHelper.executeQuery(endTime);
			filter = queryHelper.getFrozenObjectFilter();
			// Each entry is parallel to objects and holds whether that object counted as matching
			// at the last step it was evaluated.
			selected = new boolean[objects.size()];

			// This must precede initializeForStartTime, whose initial selection tests the state at
			// startTime.
			queryHelper.preEvaluateComputers(objects, startTime);

			computers = queryHelper.getSubQueryComputers();

			// The list is a copy, so adding 0 does not alter the helper's set.
			List<Long> postChangeOffsets = new ArrayList<>(queryHelper.getPostChangeEvaluationOffsets());
			// Offset 0 registers the change timestamp itself; the check avoids listing the same
			// object twice per change.
			if (!postChangeOffsets.contains(0L)) {
				postChangeOffsets.add(0L);
			}

			initializeForStartTime(startTime, endTime, postChangeOffsets);
		}

		/** Returns the timestamps for which a new update step should be computed. */
		public List<Long> getOrderedTimestamps() {
			// Ascending order is mandatory because updateForTimestamp changes the count relative
			// to the previous step.
			return CollectionUtils.sort(objectsByTimestamp.getKeys());
		}

		/** Initializes the timestamps for a certain start time. */
		private void initializeForStartTime(long startTime, long endTime, List<Long> postChangeOffsets) {
			for (int i = 0; i < objects.size(); i++) {
				initializeObject(i, startTime, endTime, postChangeOffsets);
			}

			// if we have no changes but a start time greater than 1, we still
			// need to process the initial status for the given query. For this,
			// we register the start timestamp to all objects even if no
			// modifications are registered
			if (objectsByTimestamp.getKeys().isEmpty() && startTime > 1L) {
				for (int i = 0; i < objects.size(); i++) {
					objectsByTimestamp.add(startTime, i);
				}
			}
		}

		/** Initializes the current object with the given time range and post-evaluation offsets. */
		private void initializeObject(int index, long startTime, long endTime, List<Long> postChangeOffsets) {
			TimedShallowObjectState object = objects.get(index);

			// An object whose frozen value is null is never counted initially, whatever the filter
			// says.
			selected[index] = object.hasNonNullFrozenValue() && filter.test(object);
			if (selected[index]) {
				count++;
			}

			for (long timestamp : object.getTimestamps()) {
				for (Long offset : postChangeOffsets) {
					long postTimestamp = timestamp + offset;
					// The start is exclusive because the state at startTime is already captured
					// above, while the end is inclusive. With a change at 100, offsets {0, 50},
					// start 120 and end 200, only 150 is registered.
					if (postTimestamp > startTime && postTimestamp <= endTime) {
						objectsByTimestamp.add(postTimestamp, index);
					}
				}
			}
		}

		/** Updates the count for a certain timestamp. */
		@SuppressWarnings("unchecked")
		public void updateForTimestamp(long timestamp) {
			for (int i : objectsByTimestamp.getCollection(timestamp)) {
				TimedShallowObjectState object = objects.get(i);
				// The object is frozen first because both the computers and the filter read the
				// frozen values.
				object.freezeAt(timestamp);

				// Computers are updated before the filter test so that sub-query results reflect
				// this timestamp.
				for (ISubQueryComputer<TimedShallowObjectState> computer : computers) {
					computer.updateState(object, timestamp);
				}

				boolean newSelected = object.hasNonNullFrozenValue() && filter.test(object);
				// The count moves only on a transition, so an object registered at a timestamp
				// without a change in match status leaves the count untouched.
				if (newSelected != selected[i]) {
					if (newSelected) {
						count++;
					} else {
						count--;
					}

					selected[i] = newSelected;
				}
			}
		}

		public int getCount() {
			return count;
		}
	}
}
