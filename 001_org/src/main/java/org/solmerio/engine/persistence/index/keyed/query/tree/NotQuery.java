package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** Parser for the solmerio query "not". */
public class NotQuery implements IQuery {

	/** Sub query for this wrapper. */
	private final IQuery query;

	/** Constructor */
	public NotQuery(IQuery query) {
		this.query = query;
	}

	@Override
	public String toString() {
		return "!(" + query + ")";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		// Double negation is removed, and the inner query compiles against the unmasked context,
		// so it keeps its comparison hints.
		if (query instanceof NotQuery) {
			return ((NotQuery) query).query.compile(context);
		}
		// The masking context drops comparison values, because a hint such as the equals value
		// would pre-filter exactly the objects the negation must include.
		return query.compile(new ComparisonValueMaskingCompilationContext<>(context)).negate();
	}

	/**
	 * This wrapper makes sure no comparison values are passed to the parent
	 * context, so that a negated query also sees objects that do not have the
	 * compared value or no value at all.
	 */
	private final class ComparisonValueMaskingCompilationContext<T> implements ICompilationContext<T> {

		/** Delegate context */
		private final ICompilationContext<T> delegateContext;

		/** Constructor */
		public ComparisonValueMaskingCompilationContext(ICompilationContext<T> delegateContext) {
			this.delegateContext = delegateContext;
		}

		@Override
		public EKeyedObjectType getAttributeType(String attribute) throws QueryCompilationException {
			return delegateContext.getAttributeType(attribute);
		}

		@Override
		public Function<T, String> getAttributeAccessor(String attribute, String comparisonValue)
				throws QueryCompilationException {
			// Every comparison value is replaced with null, whatever the inner query passes, so
			// the delegate never narrows by it.
			return delegateContext.getAttributeAccessor(attribute, null);
		}

		@Override
		public void addPostChangeEvaluationOffset(long inStateMillis) {
			delegateContext.addPostChangeEvaluationOffset(inStateMillis);
		}

		@Override
		public void addSubQueryComputer(ISubQueryComputer<T> subQueryComputer) {
			delegateContext.addSubQueryComputer(subQueryComputer);
		}

		@Override
		public Function<T, String> getIdAccessor() {
			return delegateContext.getIdAccessor();
		}
	}

}
