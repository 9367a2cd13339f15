/*
 * Negates a subquery by compiling it under a wrapping context and then negating the resulting
 * predicate. The wrapping context makes case-insensitive attribute equality use the plain string
 * comparer on the attribute accessor. A double negation compiles the inner query directly with the
 * original context, so no masking applies in that case.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.engine.DelegatingCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** A logical NOT of another query. */
public class NotQuery implements IQuery {

	private final IQuery query;

	/** @param query the query to be logically negated. */
	public NotQuery(IQuery query) {
		this.query = query;
	}

	@Override
	public String toString() {
		return "!(" + query + ")";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> compilationContext) throws QueryCompilationException {
		if (query instanceof NotQuery) {
			// Returns the innermost query's predicate unnegated, which cancels the two NOT
			// operators.
			return ((NotQuery) query).query.compile(compilationContext);
		}
		return query.compile(new ComparisonValueMaskingCompilationContext<>(compilationContext)).negate();
	}

	/** Compilation context that compares attribute values using the plain string comparer. */
	private static final class ComparisonValueMaskingCompilationContext<T> extends DelegatingCompilationContext<T> {

		private ComparisonValueMaskingCompilationContext(ICompilationContext<T> delegateContext) {
			super(delegateContext);
		}

		@Override
		public Predicate<T> getAttributeEqualsIgnoreCasePredicate(String attribute, String comparisonValue,
				boolean lenient) throws QueryCompilationException {
			// Reads the attribute as a string and tests it with stringComparer, bypassing the
			// delegate's own equality predicate.
			return getAttributeAccessor(attribute)
					.andThen(IAttributeOperand.stringComparer(comparisonValue, lenient)::test)::apply;
		}
	}
}
