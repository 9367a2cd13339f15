package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.engine.DescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Main entry point for executing queries against
 * {@link IKeyedObjectIndex}es. Note that lexing, parsing, and compilation of
 * each query and sub-query does not use any caching, so intermediate
 * preprocessed and compiled results have to be retained if applying the same
 * query to multiple indexes or multiple times.
 */
public class QueryEngine {

	/** Name of the parent linking field. */
	public static final String PARENT_FIELD_NAME = "parent";

	/**
	 * Parses and compiles the given query, then applies it to the given objects directly, invoking no children compute
	 * operations. This allows running queries that don't rely on {@link IKeyedObjectIndex} on loaded objects
	 * directly.
	 */
	public static <T> List<T> select(Collection<T> objects, IKeyedObjectDescriber<T> describer, String query)
			throws QueryParsingException, QueryCompilationException, StorageException {
		// No index is involved, so queries that need children computations or other index access
		// cannot be evaluated correctly here.
		Predicate<T> filter = QueryParser.parse(query).compile(new DescriberCompilationContext<>(describer));
		return CollectionUtils.filter(objects, filter);
	}

	/**
	 * Parses and compiles the given query, executes it, pre-evaluates direct children computers at the given
	 * timestamp. Then finally applies it to the objects at the given timestamp and returns their ids.
	 */
	public static List<String> selectIds(IKeyedObjectIndex<?> index, String query, IQueryContext context)
			throws QueryCompilationException, QueryParsingException, StorageException {
		// A null trend collector is passed because only a single timestamp is evaluated.
		// getTimestamp asserts that start equals end.
		QueryHelper<?> queryHelper = new QueryHelper<>(index, query, context.getPreprocessors(), null);
		List<TimedShallowObjectState> objects = queryHelper.executeQuery(context.getTimestamp());
		// Computers must be pre-evaluated before filtering, because the frozen filter reads their
		// state.
		queryHelper.preEvaluateComputers(objects, context.getTimestamp());

		return CollectionUtils.filterAndMap(objects, queryHelper.getFrozenObjectFilter(),
				TimedShallowObjectState::getId);
	}

	/**
	 * Parses and compiles the given query, executes it, pre-evaluates direct children computers at the given
	 * timestamp. Then evaluates the query and trend collector at all possibly matching relevant timestamps and
	 * returns the filtered trend.
	 */
	public static <T> PairList<Long, T> selectTrend(IKeyedObjectIndex<?> index, String query, IQueryContext context,
			ITrendCollector<T> trendCollector) throws StorageException, QueryCompilationException, QueryParsingException {
		QueryHelper<?> queryHelper = new QueryHelper<>(index, query, context.getPreprocessors(), trendCollector);
		TrendExtractionHelper trendHelper = new TrendExtractionHelper(queryHelper, context.getStartTime(),
				context.getEndTime(), trendCollector);
		return buildTrend(context.getStartTime(), context.getEndTime(), trendCollector, trendHelper);
	}

	/** Build the trend from the given helpers. */
	private static <T> @NonNull PairList<Long, T> buildTrend(long startTime, long endTime,
			ITrendCollector<T> trendCollector, TrendExtractionHelper trendHelper) {
		PairList<Long, T> trend = new PairList<>();
		// Timestamps of 1 or less are treated as having no meaningful start state, so no leading
		// entry is added for them.
		if (startTime > 1L) {
			trend.add(startTime, trendCollector.getTrendEntry());
		}

		for (long timestamp : trendHelper.getOrderedTimestamps()) {
			trendHelper.updateForTimestamp(timestamp);
			trend.add(timestamp, trendCollector.getTrendEntry());
		}

		int lastIndex = trend.size() - 1;
		// The last value is repeated at endTime, so the trend always reaches the end of the
		// period. An empty trend stays empty.
		if (trend.size() > 0 && trend.getFirst(lastIndex) < endTime) {
			trend.add(endTime, trend.getSecond(lastIndex));
		}
		return trend;
	}

	/**
	 * Helper class for {@link QueryEngine#selectTrend(IKeyedObjectIndex, String, IQueryContext, ITrendCollector)}.
	 * Manages interactions between {@link QueryHelper}, {@link TimedShallowObjectState}s, and {@link ITrendCollector}.
	 */
	private static class TrendExtractionHelper {

		/** Extracted objects within the trend period. */
		private final List<TimedShallowObjectState> objects;

		/** The combined filter derived from the executed query and auxiliary computer queries. */
		private final Predicate<TimedShallowObjectState> filter;

		/** The trend collector */
		private final ITrendCollector<?> trendCollector;

		/** List of indexes into objects which may change at the given timestamp. */
		private final ListMap<Long, Integer> objectsByTimestamp = new ListMap<>();

		/** The auxiliary computers */
		private final List<ISubQueryComputer<TimedShallowObjectState>> computers;

		/** Creates and initializes a new instance. */
		private <T> TrendExtractionHelper(QueryHelper<T> queryHelper, long startTime, long endTime,
				ITrendCollector<?> trendCollector) throws StorageException {
			this.trendCollector = trendCollector;
			// Objects are fetched at endTime so that every object alive at any point up to the end
			// is included. Each one is then evaluated at startTime.
			this.objects = queryHelper.executeQuery(endTime);
			this.filter = queryHelper.getFrozenObjectFilter();
			// The collector is initialised with the object count, because objects are identified
			// to it by their index in the list.
			trendCollector.init(objects.size());
			queryHelper.preEvaluateComputers(objects, startTime);
			this.computers = queryHelper.getSubQueryComputers();
			List<Long> postChangeOffsets = new ArrayList<>(queryHelper.getPostChangeEvaluationOffsets());
			// Offset 0 is always included, so an object is re-evaluated at each of its own change
			// timestamps. Other offsets add later re-evaluations, for example a change at 100 with
			// offset 50 also schedules 150.
			if (!postChangeOffsets.contains(0L)) {
				postChangeOffsets.add(0L);
			}

			initializeForStartTime(startTime, endTime, postChangeOffsets);
		}

		/** Returns the sorted timestamps at which any update must occur. */
		public List<Long> getOrderedTimestamps() {
			return CollectionUtils.sort(objectsByTimestamp.getKeys());
		}

		/**
		 * Initializes helper state for the given start and end timestamps. Also updates the trend collector with the
		 * state at the start timestamp.
		 */
		private void initializeForStartTime(long startTime, long endTime, List<Long> postChangeOffsets) {
			for (int i = 0; i < objects.size(); i++) {
				initializeObject(i, startTime, endTime, postChangeOffsets);
			}

			// If no change falls inside the period, every object is re-evaluated once at
			// startTime. This keeps getOrderedTimestamps from being empty, so the trend still gets
			// entries.
			if (objectsByTimestamp.getKeys().isEmpty() && startTime > 1L) {
				for (int i = 0; i < objects.size(); i++) {
					objectsByTimestamp.add(startTime, i);
				}
			}
		}

		/**
		 * Initializes helper state and trend collector for the given object at start timestamp.
		 */
		private void initializeObject(int index, long startTime, long endTime, List<Long> postChangeOffsets) {
			TimedShallowObjectState object = objects.get(index);
			// An object with no frozen value at startTime is never selected, whatever the filter
			// says.
			boolean selected = object.hasNonNullFrozenValue() && filter.test(object);
			trendCollector.update(object, index, selected);

			for (long timestamp : object.getTimestamps()) {
				for (long postChangeOffset : postChangeOffsets) {
					long updateTimestamp = timestamp + postChangeOffset;
					// Updates at or before startTime are already reflected in the initial state,
					// and updates after endTime are out of range.
					if (updateTimestamp > startTime && updateTimestamp <= endTime) {
						objectsByTimestamp.add(updateTimestamp, index);
					}
				}
			}
		}

		/** Updates state and trend collection for the given timestamp. */
		private void updateForTimestamp(long timestamp) {
			for (int i : objectsByTimestamp.getCollection(timestamp)) {
				TimedShallowObjectState object = objects.get(i);
				// The object is frozen first, because the computers and the filter both read its
				// frozen state.
				object.freezeAt(timestamp);
				for (ISubQueryComputer<TimedShallowObjectState> computer : computers) {
					computer.updateState(object, timestamp);
				}
				boolean newSelected = object.hasNonNullFrozenValue() && filter.test(object);

				trendCollector.update(object, i, newSelected);
			}
		}
	}

	public interface IQueryContext {
		long getStartTime();

		long getEndTime();

		default long getTimestamp() {
			long end = getEndTime();
			long start = getStartTime();
			// A single-timestamp context must have equal start and end, otherwise the timestamp
			// would be ambiguous.
			CCSMAssert.isTrue(start == end, () -> String.format("Expected \"%s\" (%d) to be the same as \"%s\" (%d)",
					"start", start, "end", end));
			return end;
		}

		Collection<IQueryPreprocessor> getPreprocessors();

		static IQueryContext ofTrend(long startTime, long endTime, IQueryPreprocessor... preprocessors) {
			CCSMAssert.isTrue(endTime >= startTime,
					() -> String.format("Expected \"%s\" (%d) to greater or equal to \"%s\" (%d)", "endTime", endTime,
							"startTime", startTime));

			return new IQueryContext() {

				@Override
				public long getStartTime() {
					return startTime;
				}

				@Override
				public long getEndTime() {
					return endTime;
				}

				@Override
				public Collection<IQueryPreprocessor> getPreprocessors() {
					return Arrays.asList(preprocessors);
				}
			};
		}

		static IQueryContext ofTimestamp(long timestamp, IQueryPreprocessor... preprocessors) {
			return ofTrend(timestamp, timestamp, preprocessors);
		}
	}
}
