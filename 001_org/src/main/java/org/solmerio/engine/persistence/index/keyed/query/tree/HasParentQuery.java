package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.lib.commons.string.StringUtils;

/** This parser implements the "hasParent" query. */
public class HasParentQuery implements IQuery {

	/** This is the sub query for the parent. */
	private final IQuery subQuery;

	/** Constructor */
	public HasParentQuery(IQuery query) {
		this.subQuery = query;
	}

	@Override
	public String toString() {
		return "hasParent(" + subQuery + ")";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		// The sub query compiles against the same context, so its own sub query computers are
		// registered before this one.
		Predicate<T> subPredicate = subQuery.compile(context);

		Function<T, String> parentFieldAccessor = context.getAttributeAccessor("parent", null);
		Function<T, String> idFieldAccessor = context.getIdAccessor();
		ParentSubQueryComputer<T> subQueryComputer = new ParentSubQueryComputer<>(subPredicate, idFieldAccessor,
				parentFieldAccessor);
		context.addSubQueryComputer(subQueryComputer);

		// The result depends on which objects have passed through updateState so far; a parent not
		// yet seen makes the predicate false.
		return x -> subQueryComputer.evaluate(x);
	}

	/** This class stores all the parents and evaluates the sub query. */
	private static class ParentSubQueryComputer<T> implements ISubQueryComputer<T> {

		/** Stores the predicate to evaluate the parents on. */
		private final Predicate<T> subPredicate;

		/** Stores the parents. */
		private final Map<String, T> objectsById = new HashMap<>();

		/** Field accessor to find the id. */
		private final Function<T, String> idFieldAccessor;

		/** Field accessor to find the id of the parent. */
		private final Function<T, String> parentIdFieldAccessor;

		/** Constructor */
		public ParentSubQueryComputer(Predicate<T> subPredicate, Function<T, String> idFieldAccessor,
				Function<T, String> parentIdFieldAccessor) {
			this.subPredicate = subPredicate;
			this.idFieldAccessor = idFieldAccessor;
			this.parentIdFieldAccessor = parentIdFieldAccessor;
		}

		@Override
		public void updateState(T object, long timestamp) {
			// Later objects with the same id replace earlier ones, so the most recent version of a
			// parent is used.
			objectsById.put(idFieldAccessor.apply(object), object);
		}

		/** Evaluates the query on the given object. */
		public boolean evaluate(T object) {
			String parentId = parentIdFieldAccessor.apply(object);
			// Root objects with no parent id never match.
			if (StringUtils.isEmpty(parentId)) {
				return false;
			}
			T parent = objectsById.get(parentId);
			if (parent == null) {
				return false;
			}
			// The sub predicate is evaluated on the stored parent at evaluation time, not cached
			// when the parent was recorded.
			return subPredicate.test(parent);
		}
	}
}
