package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * A query operation that checks if a subquery evaluates true for at least for the given
 * duration. For example "<code>inState(status == 'open', 5000)</code>" emits all objects
 * that stay open (or "in that state") for at least 5 seconds. This means, matching
 * objects are delayed while loading data by the history length duration to be able to
 * evaluate whether an object fulfilled the duration. Only works for historic / raw
 * objects.
 */
public class InStateQuery implements IQuery {

	/** The sub query this query checks for. */
	private final IQuery subQuery;

	/** The duration an object must stay in its state to match. */
	private final long inStateMillis;

	/** Create new inState query. */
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
		// Evaluation has to continue for inStateMillis after a change, because the object can
		// start matching once that time has passed without any new change.
		context.addPostChangeEvaluationOffset(inStateMillis);
		context.addSubQueryComputer(subQueryComputer);
		return subQueryComputer::evaluate;
	}

	/** A sub query computed that evaluates if an object stayed in a state for long enough. */
	private static class InStateSubQueryComputer<T> implements ISubQueryComputer<T> {

		/** The query's predicate. */
		private final Predicate<T> subQuery;

		/** The state data of all objects of this sub query. */
		private final Map<T, InStateData> data = new IdentityHashMap<>();

		/** The minimum duration an object must be in its state to match. */
		private final long timestampThreshold;

		/** Create new in state query computer. */
		public InStateSubQueryComputer(Predicate<T> subQuery, long timestampThreshold) {
			this.subQuery = subQuery;
			this.timestampThreshold = timestampThreshold;
		}

		@Override
		public void updateState(T object, long timestamp) {
			// The map compares keys by identity, so state carries over only when the same instance
			// is passed on every update. An equal copy starts fresh.
			data.computeIfAbsent(object, x -> new InStateData()).updateState(subQuery.test(object), timestamp,
					timestampThreshold);
		}

		/**
		 * Check if in-state query is fulfilled for the object. This requires that the state
		 * is computed for the given object.
		 */
		public boolean evaluate(T object) {
			// An object that was never updated gets fresh data, so it evaluates to false.
			return data.computeIfAbsent(object, x -> new InStateData()).getEvaluationResult();
		}
	}

	/** State of one single object used for an in-state query. */
	private static class InStateData {
		/** Last state of sub query witnessed. */
		private boolean lastValue;

		/** Last time the state changed. */
		private long lastTimestamp = -1;

		/**
		 * If the query matches and the object was in the state for at least the given
		 * duration.
		 */
		private boolean evaluationResult = false;

		/** Returns true if the query matches for the state. */
		public boolean getEvaluationResult() {
			return this.evaluationResult;
		}

		/** Update the state of the sub query for one object. */
		public void updateState(boolean currentValue, long timestamp, long timestampThreshold) {
			// The start time is reset only on the first update or when the sub query result flips.
			// Repeated equal results keep the original start.
			if (lastTimestamp < 0 || lastValue != currentValue) {
				lastTimestamp = timestamp;
				lastValue = currentValue;
			}

			// Example with threshold 5000: true at 1000, then true at 6000 gives 6000 - 1000 =
			// 5000, which matches. A false result at 3000 would reset the start to 3000 and yield
			// false.
			evaluationResult = lastValue && timestamp - lastTimestamp >= timestampThreshold;
		}
	}
}
