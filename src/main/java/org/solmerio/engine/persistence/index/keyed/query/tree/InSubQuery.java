package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * An operation that checks if an objects attribute is included in the result of a given query.
 * Can e.g. be used to check if a raw requests source branch is the target of another raw requests
 * open query.
 */
public class InSubQuery implements IQuery {

	private final AttributeOperand attribute;
	private final IQuery subQuery;

	/** Create new query. */
	public InSubQuery(AttributeOperand attribute, IQuery subQuery) {
		this.attribute = attribute;
		this.subQuery = subQuery;
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		Predicate<T> subQueryPredicate = subQuery.compile(context);
		Function<T, String> idAccessor = context.getIdAccessor();
		// toString of AttributeOperand returns the raw attribute name, which is what the accessor
		// lookup needs.
		Function<T, String> identifierAttributeAccessor = getIdentifierAttributeAccessor(context, attribute.toString());
		SubQueryComputer<T> subQueryComputer = new SubQueryComputer<>(subQueryPredicate, idAccessor,
				identifierAttributeAccessor);
		context.addSubQueryComputer(subQueryComputer);
		return subQueryComputer::evaluate;
	}

	@Override
	public String toString() {
		return String.format("%s in query(%s)", attribute, subQuery);
	}

	/**
	 * A sub query computer that evaluates the objects contained in a query at each
	 * timestamp and later uses this information to determine the query result.
	 * 
	 * This is required because the subquery, and the outer query may depend on different
	 * value (timestamps) and time deltas (e.g. inState(someQuery, 2 seconds)).
	 */
	private static class SubQueryComputer<T> implements ISubQueryComputer<T> {

		private final Predicate<T> subQuery;
		private final Function<T, String> idAccessor;
		private final Function<T, String> identifierAttributeAccessor;

		/** The latest timestamp for which the state was updated. */
		private Long latestMatchingTimestamp = Long.MIN_VALUE;

		/** IDs of all elements that matched the sub query at each timestamp. */
		private final SetMap<Long, String> matching = new SetMap<>();

		private SubQueryComputer(
				Predicate<T> subQuery,
				Function<T, String> idAccessor,
				Function<T, String> identifierAttributeAccessor) {
			this.subQuery = subQuery;
			this.idAccessor = idAccessor;
			this.identifierAttributeAccessor = identifierAttributeAccessor;
		}

		@Override
		public void updateState(T object, long timestamp) {
			// Only the highest timestamp seen is kept. evaluate therefore checks just the ids that
			// matched at that timestamp, even if older objects arrive later.
			latestMatchingTimestamp = Math.max(latestMatchingTimestamp, timestamp);
			boolean matches = subQuery.test(object);
			if (matches) {
				// Ids are collected per timestamp and never removed, so memory grows with the
				// number of distinct timestamps.
				matching.add(timestamp, idAccessor.apply(object));
			}
		}

		/** Evaluate the subquery for the provided object. */
		public boolean evaluate(T object) {
			Set<String> subSet = matching.getCollection(latestMatchingTimestamp);
			String lhsAttributeValue = identifierAttributeAccessor.apply(object);
			// Without a match at the latest timestamp there is no set, and the result is false.
			return subSet != null && subSet.contains(lhsAttributeValue);
		}
	}

	/** Get an accessor that resolves the given attribute's value to an object id. */
	private static <T> Function<T, String> getIdentifierAttributeAccessor(
			ICompilationContext<T> context,
			String attributeName) throws QueryCompilationException {
		Function<T, String> idAccessor = context.getIdAccessor();
		Function<T, String> parentFieldAccessor = context.getAttributeAccessor(attributeName);
		BiFunction<String, String, String> parentFieldToIdTranslator = context.getIdResolver();
		// As with the parent lookup, the resolver receives the object's id together with the raw
		// attribute value and returns the referenced object's id.
		return object -> parentFieldToIdTranslator.apply(idAccessor.apply(object),
				parentFieldAccessor.apply(object));
	}

}
