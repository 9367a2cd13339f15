package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.engine.AttributeCollectingDescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.engine.CompilationContextBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** A helper class to handle querying and preparing obects */
class QueryHelper<T> {

	private final KeyedObjectIndexBase<T> index;
	private final IQuery parsedQuery;
	private final IKeyedObjectDescriber<T> describer;
	private final List<String> attributeNames;
	private final PairList<String, String> exactValueColumns;
	/**
	 * This maps an attribute name to its column position. Multi-accessed attributes come first,
	 * then exact-value columns. With two multi-accessed attributes, the first exact-value column
	 * gets 2.
	 */
	private final Map<String, Integer> attributeIndex = new HashMap<>();
	private final CompilationContextBase<TimedShallowObjectState> compilationContext = new CompilationContextBase<>() {

		@Override
		public EKeyedObjectType getAttributeType(String attribute) {
			return describer.getType(attribute);
		}

		@Override
		public Function<TimedShallowObjectState, String> getAttributeAccessor(String attribute, String comparisonValue) {
			// The position is looked up once per compiled accessor, not on every evaluation.
			Integer index = attributeIndex.get(attribute);
			return state -> state.getFrozenValue(index);
		}

		@Override
		public Function<TimedShallowObjectState, String> getIdAccessor() {
			return state -> state.getId();
		}
	};
	private final Predicate<TimedShallowObjectState> frozenObjectFilter;

	/** Create the helper */
	public QueryHelper(KeyedObjectIndexBase<T> index, String query, List<IQueryPreprocessor> preprocessors)
			throws QueryParsingException, QueryCompilationException, StorageException {
		this.index = index;
		// This first compile only collects the attributes the query touches, and its predicate is
		// discarded.
		parsedQuery = QueryParser.parse(query, preprocessors);
		describer = index.getDescriber();
		AttributeCollectingDescriberCompilationContext<T> context = new AttributeCollectingDescriberCompilationContext<>(
				describer);
		parsedQuery.compile(context);
		attributeNames = context.getMultiAccessedAttributes();
		exactValueColumns = context.getExactValueAttributes();

		for (int i = 0; i < attributeNames.size(); i++) {
			attributeIndex.put(attributeNames.get(i), i);
		}

		for (int i = 0; i < exactValueColumns.size(); i++) {
			// Positions must line up with the column order in which executeQuery passes both lists
			// to index.query.
			attributeIndex.put(exactValueColumns.getFirst(i), i + attributeNames.size());
		}

		// This is compiled only after attributeIndex is filled, because the accessors read the map
		// at compile time.
		frozenObjectFilter = parsedQuery.compile(compilationContext);
	}

	/** Computes the pre-evaluated values for the given list of objects for the given timestamp. */
	@SuppressWarnings("unchecked")
	public void preEvaluateComputers(List<TimedShallowObjectState> objects, long queryTimestamp) {
		List<ISubQueryComputer<TimedShallowObjectState>> computers = this.getSubQueryComputers();
		List<Long> evaluationOffsets = new ArrayList<>(getPostChangeEvaluationOffsets());
		// Adding 0 keeps the list non-empty for Collections.max, and a duplicate 0 is harmless
		// since timestamps are collected in a set.
		evaluationOffsets.add(0L);
		// The window starts at the largest offset before the query time, clamped at 0. For a query
		// at 1000 with offsets {0, 100, 300}, it starts at 700.
		long firstEvaluatedTimestamp = Math.max(0, queryTimestamp - Collections.max(evaluationOffsets));

		// each computer needs to see all changes to their default input to be able
		// to compute the correct current values
		for (TimedShallowObjectState object : objects) {
			Set<Long> evalTimestamps = calculateEvaluationTimestamps(queryTimestamp, firstEvaluatedTimestamp,
					evaluationOffsets, object);

			boolean wasAlwaysNullObject = true;
			// Ascending order lets each computer see the changes in the sequence they happened.
			for (Long timestamp : CollectionUtils.sort(evalTimestamps)) {
				object.freezeAt(timestamp);

				// shortcut: let's ignore all changes before the first non-null
				// frozen value as we have no way to use them in our queries
				if (!wasAlwaysNullObject || object.hasNonNullFrozenValue()) {
					wasAlwaysNullObject = false;
					for (ISubQueryComputer<TimedShallowObjectState> computer : computers) {
						computer.updateState(object, timestamp);
					}
				}
			}
		}
	}

	/**
	 * Creates the list of timestamps to evaluate for the given unmodified object which need to be evaluated to have the
	 * correct value output at the final query timestamp.
	 */
	private static Set<Long> calculateEvaluationTimestamps(long queryTimestamp, long firstEvaluatedTimestamp,
			List<Long> evaluationOffsets, TimedShallowObjectState object) {
		Set<Long> evalTimestamps = new HashSet<>();

		// The window start itself is evaluated too. With start 700 and offsets {0, 100, 300}, this
		// yields 700, 800 and 1000.
		addTimestampWithOffsets(firstEvaluatedTimestamp, evaluationOffsets, firstEvaluatedTimestamp, queryTimestamp,
				evalTimestamps);

		// A change at 650 with the same offsets adds 750 and 950, while 650 itself falls outside
		// the window.
		for (Long timestamp : object.getTimestamps()) {
			addTimestampWithOffsets(timestamp, evaluationOffsets, firstEvaluatedTimestamp, queryTimestamp,
					evalTimestamps);
		}

		return evalTimestamps;
	}

	/**
	 * Adds the pre-evaluation timestamps for the base time stamp to the target. Only adds those timestamps which are in
	 * the range [start, end]
	 */
	private static void addTimestampWithOffsets(long baseTimestamp, List<Long> offsets, long start, long end,
			Set<Long> result) {
		for (Long offset : offsets) {
			long evalTimestamp = baseTimestamp + offset;
			// Both bounds are inclusive, unlike the trend sweep, which excludes its start time.
			if (start <= evalTimestamp && evalTimestamp <= end) {
				result.add(evalTimestamp);
			}
		}
	}

	/** Returns the computers required for evaluation. Visible for helpers. */
	List<ISubQueryComputer<TimedShallowObjectState>> getSubQueryComputers() {
		return compilationContext.getSubQueryComputers();
	}

	/** Returns the timestamp offsets to which value are pre-evaluatead. */
	public Set<Long> getPostChangeEvaluationOffsets() {
		return compilationContext.getPostChangeEvaluationOffsets();
	}

	/** Executes the query for the given timestamp and returns all objects. */
	public List<TimedShallowObjectState> executeQuery(long timestamp) throws StorageException {
		return index.query(attributeNames, exactValueColumns, timestamp);
	}

	/** Returns the filter for the current query. */
	public Predicate<TimedShallowObjectState> getFrozenObjectFilter() {
		return frozenObjectFilter;
	}
}
