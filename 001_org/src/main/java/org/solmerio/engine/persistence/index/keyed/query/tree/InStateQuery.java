package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** This parser implements the solmerio query "inState". */
public class InStateQuery implements IQuery {

	/** Subquery that must be true for the wrapper to be true. */
	private final IQuery subQuery;

	/** Number of milliseconds the subquery must be valid to be true. */
	private final long inStateMillis;

	/** Constructor */
	public InStateQuery(IQuery query, long inStateMillis) {
		this.subQuery = query;
		this.inStateMillis = inStateMillis;
	}

	@Override
	public String toString() {
		return "inState(" + subQuery + ") >= " + inStateMillis + "ms";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		Predicate<T> subPredicate = subQuery.compile(context);

		InStateSubQueryComputer<T> subQueryComputer = new InStateSubQueryComputer<>(subPredicate, inStateMillis);
		// Tells the context that results stay undecided until inStateMillis after a change, since
		// the condition can only become true that late.
		context.addPostChangeEvaluationOffset(inStateMillis);
		context.addSubQueryComputer(subQueryComputer);

		return x -> subQueryComputer.evaluate(x);
	}

	/** Stores the sub query results and the timestamps of the object. */
	private static class InStateSubQueryComputer<T> implements ISubQueryComputer<T> {

		/** Stores the predicate to evaluate for this query. */
		private final Predicate<T> subQuery;

		/**
		 * Stores all the necessary information per object. The map grows as
		 * large as the number of objects which will be evaluated.
		 */
		private final Map<T, InStateData> data = new IdentityHashMap<>();

		/**
		 * Stores the threshold to evaluate to true, so the object was at least
		 * this long in one state.
		 */
		private final long timestampThreshold;

		/** Constructor */
		public InStateSubQueryComputer(Predicate<T> subQuery, long timestampThreshold) {
			this.subQuery = subQuery;
			this.timestampThreshold = timestampThreshold;
		}

		@Override
		public void updateState(T object, long timestamp) {
			// Keyed by identity, not equals, so each distinct object instance keeps its own
			// history.
			data.computeIfAbsent(object, x -> new InStateData()).updateState(subQuery.test(object), timestamp,
					timestampThreshold);
		}

		public boolean evaluate(T object) {
			// Objects never passed to updateState get a fresh entry and evaluate to false; this
			// also adds them to the map.
			return data.computeIfAbsent(object, x -> new InStateData()).getEvaluationResult();
		}
	}

	/**
	 * Stores the state of the evaluation for a given object.
	 */
	private static class InStateData {

		private boolean lastValue;

		private long lastTimestamp = -1;

		private boolean evaluationResult = false;

		public boolean getEvaluationResult() {
			return evaluationResult;
		}

		public void updateState(boolean currentValue, long timestamp, long timestampThreshold) {
			// The first update or a change of the sub query result restarts the timer; repeated
			// equal results keep the original start time.
			if (lastTimestamp < 0 || lastValue != currentValue) {
				lastTimestamp = timestamp;
				lastValue = currentValue;
			}

			// True only while the sub query holds and has held long enough, e.g. true since 1000
			// with threshold 500 gives true from timestamp 1500 on.
			evaluationResult = lastValue && (timestamp - lastTimestamp) >= timestampThreshold;
		}
	}
}
