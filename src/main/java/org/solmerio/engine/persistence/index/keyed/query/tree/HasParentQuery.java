package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A query operation that checks if an object has a parent matching a given query. For
 * example "<code>hasParent(Name == 'foo')</code>" matches any object having a raw parent
 * with the name "foo". The object itself may not match the query. Only works for raw
 * objects.
 */
public class HasParentQuery implements IQuery {

	/** The parent query. */
	private final IQuery subQuery;

	/** Create new hasParent query. */
	public HasParentQuery(IQuery query) {
		this.subQuery = query;
	}

	@Override
	public String toString() {
		return "hasParent(" + subQuery + ")";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		// The sub query compiles against the same context, so any computers it registers are added
		// before this one.
		Predicate<T> subPredicate = subQuery.compile(context);
		Function<T, String> parentIdAccessor = getParentIdAccessor(context);
		Function<T, String> idFieldAccessor = context.getIdAccessor();
		ParentSubQueryComputer<T> subQueryComputer = new ParentSubQueryComputer<>(subPredicate, idFieldAccessor,
				parentIdAccessor);
		// The computer must receive objects through updateState before evaluate runs. A parent is
		// found only if it was passed in earlier.
		context.addSubQueryComputer(subQueryComputer);

		return subQueryComputer::evaluate;
	}

	/** Get an accessor that evaluates the object's parent's id. */
	private static <T> Function<T, String> getParentIdAccessor(ICompilationContext<T> context)
			throws QueryCompilationException {
		Function<T, String> idAccessor = context.getIdAccessor();
		Function<T, String> parentFieldAccessor = context.getAttributeAccessor("parent");
		BiFunction<String, String, String> parentFieldToIdTranslator = context.getIdResolver();
		// The resolver receives the object's own id along with the raw parent field, to turn the
		// field into the parent's id.
		return object -> parentFieldToIdTranslator.apply(idAccessor.apply(object),
				parentFieldAccessor.apply(object));
	}

	/**
	 * A sub query that keeps all possible parent of the current object and evaluates its
	 * subquery predicate for them.
	 */
	private static class ParentSubQueryComputer<T> implements ISubQueryComputer<T> {
		/** The sub query predicate. */
		private final Predicate<T> subPredicate;
		/**
		 * The known objects of which a parent might be queried for, by id. A regular
		 * HashMap is used since parents are resolved via their ids.
		 */
		private final Map<String, T> objectsById = new HashMap<>();

		/** Accessor for the current object's id. */
		private final Function<T, String> idFieldAccessor;

		/** Accessor for an object's parent's id. */
		private final Function<T, String> parentIdFieldAccessor;

		/** Create new sub query computer. */
		public ParentSubQueryComputer(Predicate<T> subPredicate, Function<T, String> idFieldAccessor,
				Function<T, String> parentIdFieldAccessor) {
			this.subPredicate = subPredicate;
			this.idFieldAccessor = idFieldAccessor;
			this.parentIdFieldAccessor = parentIdFieldAccessor;
		}

		@Override
		public void updateState(T object, long timestamp) {
			// A later object with the same id replaces the earlier one, so the parent is matched
			// in its latest version.
			objectsById.put(idFieldAccessor.apply(object), object);
		}

		/** Evaluate the subquery for the objects "parent", if any. */
		public boolean evaluate(T object) {
			String parentId = parentIdFieldAccessor.apply(object);
			// Both null and empty parent ids count as "no parent".
			if (StringUtils.isEmpty(parentId)) {
				// Root has no parent
				return false;
			}

			T parent = objectsById.get(parentId);
			if (parent == null) {
				// No known parent, cannot match
				return false;
			}

			// The sub query is tested on the parent, not on the object itself.
			return subPredicate.test(parent);
		}
	}
}
