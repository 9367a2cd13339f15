package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.engine.AttributeCheckingDescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.engine.AttributeCollectingDescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.engine.CompilationContextBase;
import org.solmerio.engine.persistence.index.keyed.query.engine.DescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.tree.IAttributeOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Wraps a query for a given keyed object index, handling determination of required columns and object filtering. */
/* package */ class QueryHelper<T> {

	/** The index. */
	private final IKeyedObjectIndex<T> index;

	/** The attribute names to fetch. */
	private final List<String> attributeNames;

	/** The set of frozen attributes that require exact values. */
	private final PairList<String, String> exactValueColumns;

	/** Maps attribute names to their positions within the fetched rows. */
	private final Map<String, Integer> attributeIndex = new HashMap<>();

	/** All valid column names. */
	private final Map<String, EKeyedObjectType> validColumns;

	/**
	 * Compiles the query a second time against frozen object states, and collects the sub-query
	 * computers and post-change offsets the filter relies on.
	 */
	private final CompilationContextBase<TimedShallowObjectState> compilationContext;

	/** A filter intended to be used for post-processing query results. */
	private final Predicate<TimedShallowObjectState> frozenObjectFilter;

	/**
	 * Creates a new {@link QueryHelper}.
	 * 
	 * @param trendCollector
	 *            If not {@code null}, the given trend collector is used for determining required attributes.
	 * @throws StorageException
	 */
	public QueryHelper(IKeyedObjectIndex<T> index, String query, Collection<IQueryPreprocessor> preprocessors,
			@Nullable ITrendCollector<?> trendCollector) throws QueryParsingException, QueryCompilationException,
			StorageException {

		this.index = index;
		// Copied into a mutable map so later lookups do not go back to the index.
		validColumns = new HashMap<>(index.getKnownColumns().toMap());

		IQuery parsedQuery = QueryParser.parse(query, preprocessors);

		// detect multi-accessed attributes and append non-optional columns
		IKeyedObjectDescriber<T> describer = index.getDescriber();
		DescriberCompilationContext<T> describerCompilationContext = new DescriberCompilationContext<>(describer);
		AttributeCollectingDescriberCompilationContext<T> context = new AttributeCollectingDescriberCompilationContext<>(
				describerCompilationContext);
		// The first compilation only walks the query to record which attributes it touches.
		// Unknown names fail here, and "parent" is accepted besides the known columns.
		parsedQuery.compile(new AttributeCheckingDescriberCompilationContext<>(context, getValidColumnNames()));

		// The list must be mutable, because always-queried, all-column and trend attributes are
		// appended to it below.
		attributeNames = context.getMultiAccessedAttributes(validColumns);
		for (String column : index.getAlwaysQueryColumns()) {
			if (!attributeNames.contains(column)) {
				attributeNames.add(column);
			}
		}
		// An empty query selects every column. Columns already present may then appear twice, and
		// the later position wins in attributeIndex.
		if (query.isEmpty()) {
			// if no query is given, this means that the user wants to see all attributes
			attributeNames.addAll(validColumns.keySet());
		}
		exactValueColumns = context.getExactValueAttributes(validColumns);

		if (trendCollector != null) {
			// Trend attributes start right after the query's own columns. The collector reads them
			// by this offset, so nothing may be appended between here and the addAll.
			trendCollector.setRequiredAttributesStartIndex(attributeNames.size());
			attributeNames.addAll(trendCollector.getRequiredAttributes());
		}

		for (int i = 0; i < attributeNames.size(); i++) {
			attributeIndex.put(attributeNames.get(i), i);
		}
		// Exact-value columns come after all fetched attributes in the row. With 3 attribute
		// names, exact column 0 is read at position 3.
		for (int i = 0; i < exactValueColumns.size(); i++) {
			// apply offset such that we can read from the same object as above
			attributeIndex.put(exactValueColumns.getFirst(i), i + attributeNames.size());
		}

		// This must run after attributeIndex is complete, because the accessors look up positions
		// when the filter is compiled.
		compilationContext = new TimedShallowObjectStateCompilationContext(describerCompilationContext.getIdResolver());
		frozenObjectFilter = parsedQuery.compile(compilationContext);
	}

	private Set<String> getValidColumnNames() {
		Set<String> validColumnNames = new HashSet<>(validColumns.keySet());
		validColumnNames.add("parent");
		return validColumnNames;
	}

	/** Updates all sub-query computers with the given objects at all relevant timestamps. */
	public void preEvaluateComputers(List<TimedShallowObjectState> objects, long queryTimestamp) {
		List<ISubQueryComputer<TimedShallowObjectState>> computers = getSubQueryComputers();
		List<Long> evaluationOffsets = new ArrayList<>(getPostChangeEvaluationOffsets());
		evaluationOffsets.add(0L);
		// Computers are evaluated no earlier than the query time minus the largest offset, clamped
		// at 0. With query time 100 and offsets {0, 30}, evaluation starts at 70.
		long firstEvaluatedTimestamp = Math.max(0, queryTimestamp - Collections.max(evaluationOffsets));

		for (TimedShallowObjectState object : objects) {
			Set<Long> evalTimestamps = calculateEvaluationTimestamps(queryTimestamp, firstEvaluatedTimestamp,
					evaluationOffsets, object);

			boolean wasAlwaysNullObject = true;
			// Timestamps must be visited in ascending order, because computers are updated
			// incrementally.
			for (long timestamp : CollectionUtils.sort(evalTimestamps)) {
				object.freezeAt(timestamp);

				// Computers are skipped until the object first has a non-null frozen value. After
				// that, every later timestamp is passed on, including ones where the value is null
				// again.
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
	 * Calculates the timestamps at which computers have to be evaluated for a single object.
	 * 
	 * @param queryTimestamp
	 *            the query timestamp
	 * @param firstEvaluatedTimestamp
	 *            the first evaluation timestamp, earlier versions do not need to be checked for computers
	 * @param evaluationOffsets
	 *            a set of offsets that need to be applied to version timestamps so {@link ISubQueryComputer
	 *            computers} get updated at all timestamps where the state changes
	 * @param object
	 *            the current object
	 */
	private static Set<Long> calculateEvaluationTimestamps(long queryTimestamp, long firstEvaluatedTimestamp,
			List<Long> evaluationOffsets, TimedShallowObjectState object) {
		Set<Long> evalTimestamps = new HashSet<>();
		// The start of the window is always considered, so that an object's state from before the
		// window is seen at its first evaluated timestamp.
		addTimestampWithOffsets(firstEvaluatedTimestamp, evaluationOffsets, firstEvaluatedTimestamp, queryTimestamp,
				evalTimestamps);
		for (long timestamp : object.getTimestamps()) {
			addTimestampWithOffsets(timestamp, evaluationOffsets, firstEvaluatedTimestamp, queryTimestamp,
					evalTimestamps);
		}
		return evalTimestamps;
	}

	private static void addTimestampWithOffsets(long baseTimestamp, List<Long> offsets, long start, long end,
			Set<Long> result) {
		for (Long offset : offsets) {
			long evalTimestamp = baseTimestamp + offset;
			// Only timestamps inside the closed range [start, end] are kept. The set removes
			// duplicates between versions.
			if (start <= evalTimestamp && evalTimestamp <= end) {
				result.add(evalTimestamp);
			}
		}
	}

	/**
	 * Returns all registered subquery computers, i.e. all incremental function nodes detected during compilation. This
	 * list should stay constant after compilation, as no dynamic changes should occur.
	 */
	List<ISubQueryComputer<TimedShallowObjectState>> getSubQueryComputers() {
		return compilationContext.getSubQueryComputers();
	}

	/**
	 * Returns a set of offsets that need to be applied to frozen values at each object timestamp to get all relevant
	 * intermediate states that might change the overall result. This ensures that no intermediate state is missed during
	 * object freezing when processing sub-query computers with incremental functions.
	 */
	public Set<Long> getPostChangeEvaluationOffsets() {
		return compilationContext.getPostChangeEvaluationOffsets();
	}

	/** Executes the query on the index. */
	public List<TimedShallowObjectState> executeQuery(long timestamp) throws StorageException {
		return index.query(attributeNames, exactValueColumns, timestamp);
	}

	/** Returns a filter to be executed after object freezing. */
	public Predicate<TimedShallowObjectState> getFrozenObjectFilter() {
		// Objects with no non-null frozen value, for example those not present at the frozen time,
		// are dropped before the compiled filter runs.
		return o -> o.hasNonNullFrozenValue() && frozenObjectFilter.test(o);
	}

	/** A compilation for compiling queries into {@link TimedShallowObjectState}s. */
	private class TimedShallowObjectStateCompilationContext extends CompilationContextBase<TimedShallowObjectState> {

		/** Resolves IDs to normalized values. */
		private final BinaryOperator<String> idResolver;

		private TimedShallowObjectStateCompilationContext(BinaryOperator<String> idResolver) {
			this.idResolver = idResolver;
		}

		@Override
		public EKeyedObjectType getAttributeType(String attribute) {
			if (validColumns.containsKey(attribute)) {
				return validColumns.get(attribute);
			}
			// Names that are not columns, such as "parent", are treated as strings.
			return EKeyedObjectType.STRING;
		}

		@Override
		public Function<TimedShallowObjectState, String> getAttributeAccessor(String attribute) {
			// The position is looked up once, at compile time. An attribute without a recorded
			// position gives a null index to getFrozenValue.
			Integer index = attributeIndex.get(attribute);
			return o -> o.getFrozenValue(index);
		}

		@Override
		public Predicate<TimedShallowObjectState> getAttributeEqualsIgnoreCasePredicate(String attribute,
				String comparisonValue, boolean lenient) {
			Integer index = attributeIndex.get(attribute);
			// A new comparer is built on every test call rather than once per predicate.
			return o -> IAttributeOperand.stringComparer(comparisonValue, lenient).test(o.getFrozenValue(index));
		}

		@Override
		public BinaryOperator<String> getIdResolver() {
			return idResolver;
		}

		@Override
		public Function<TimedShallowObjectState, String> getIdAccessor() {
			return TimedShallowObjectState::getId;
		}
	}
}
