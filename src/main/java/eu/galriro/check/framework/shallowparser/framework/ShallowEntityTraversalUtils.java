package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for navigating and searching trees of shallow entities. */
public final class ShallowEntityTraversalUtils {

	/** Not instantiable. */
	private ShallowEntityTraversalUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the given entities and all their descendants in pre-order. */
	public static List<ShallowEntity> getAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Returns the given entities and all their descendants in pre-order. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return getAllEntities(entities);
	}

	/** Returns the entities (and descendants, pre-order) for which the predicate holds. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			collect(entity, predicate, result);
		}
		return result;
	}

	/** Adds the entity and its descendants for which the predicate holds to the result (pre-order). */
	private static void collect(ShallowEntity entity, Predicate<ShallowEntity> predicate, List<ShallowEntity> result) {
		if (predicate.test(entity)) {
			result.add(entity);
		}
		for (ShallowEntity child : entity.getChildren()) {
			collect(child, predicate, result);
		}
	}

	/** Returns the entities (and descendants) of the given type. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		return selectEntities(entities, entity -> entity.getType() == type);
	}

	/** Returns the entities (and descendants) of one of the given types. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns the entities (and descendants) of one of the given types with one of the given subtypes. */
	public static List<ShallowEntity> listEntitiesOfTypesWithSubtypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types, Set<String> subtypes) {
		return selectEntities(entities,
				entity -> types.contains(entity.getType()) && subtypes.contains(entity.getSubtype()));
	}

	/**
	 * Returns the entities of the given type among the given entities and their
	 * descendants, without descending into entities of that type.
	 */
	public static List<ShallowEntity> listEntitiesOfTypeNonRecursive(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == type) {
				result.add(entity);
			} else {
				result.addAll(listEntitiesOfTypeNonRecursive(entity.getChildren(), type));
			}
		}
		return result;
	}

	/**
	 * Returns the methods among the given entities and their descendants, without
	 * descending into methods (so nested methods and lambdas are not listed).
	 */
	public static List<ShallowEntity> listMethodsNonRecursive(Collection<ShallowEntity> entities) {
		return listEntitiesOfTypeNonRecursive(entities, EShallowEntityType.METHOD);
	}

	/** Returns the first entity (pre-order) that the parser could not complete, or null. */
	public static ShallowEntity findIncompleteEntity(Collection<ShallowEntity> entities) {
		List<ShallowEntity> incomplete = selectEntities(entities, entity -> !entity.isCompleted());
		if (incomplete.isEmpty()) {
			return null;
		}
		return incomplete.get(0);
	}

	/** Returns the sibling before the entity, or null. */
	public static ShallowEntity getPreviousEntity(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return null;
		}
		int index = indexOfIdentity(parent.getChildren(), entity);
		if (index <= 0) {
			return null;
		}
		return parent.getChildren().get(index - 1);
	}

	/** Returns the sibling after the entity, or null. */
	public static ShallowEntity getSubsequentEntity(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return null;
		}
		List<ShallowEntity> siblings = parent.getChildren();
		int index = indexOfIdentity(siblings, entity);
		if (index < 0 || index + 1 >= siblings.size()) {
			return null;
		}
		return siblings.get(index + 1);
	}

	/** Returns the index of the given entity (by identity) in the list, or -1. */
	private static int indexOfIdentity(List<ShallowEntity> entities, ShallowEntity entity) {
		for (int i = 0; i < entities.size(); i++) {
			if (entities.get(i) == entity) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the nearest ancestor (not the entity itself) for which the predicate holds. */
	public static Optional<ShallowEntity> findParentEntity(ShallowEntity entity, Predicate<ShallowEntity> predicate) {
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if (predicate.test(parent)) {
				return Optional.of(parent);
			}
		}
		return Optional.empty();
	}

	/** Returns the entity itself if the predicate holds for it, else its nearest such ancestor. */
	public static Optional<ShallowEntity> findEntityOrParentEntity(ShallowEntity entity,
			Predicate<ShallowEntity> predicate) {
		if (predicate.test(entity)) {
			return Optional.of(entity);
		}
		return findParentEntity(entity, predicate);
	}

	/**
	 * Returns the innermost entity (statements included) that spans the given line (1-based).
	 */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities) {
		return findEntityForLine(line, entities, false);
	}

	/**
	 * Returns the innermost entity that spans the given line (1-based). If
	 * {@code skipStatements} is set, statements and meta entities are not
	 * returned (their nearest other ancestor is).
	 */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities,
			boolean skipStatements) {
		for (ShallowEntity entity : entities) {
			if (entity.getStartLine() <= line && line <= entity.getEndLine()) {
				Optional<ShallowEntity> inner = findEntityForLine(line, entity.getChildren(), skipStatements);
				if (inner.isPresent()) {
					return inner;
				}
				if (!skipStatements
						|| !EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.META).contains(entity.getType())) {
					return Optional.of(entity);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Visits the given entities and their descendants in pre-order, passing each entity with its key: the ordinals of
	 * the entity and its ancestors among their siblings, outermost first. The visitor's result tells whether to
	 * descend into the entity's children. {@link #getEntityFromListWithKey(List, int[])} finds the entity again.
	 */
	public static void traverseWithKey(List<ShallowEntity> entities, BiPredicate<int[], ShallowEntity> visitor) {
		traverseWithKey(entities, new int[0], visitor);
	}

	/** Visits the given entities, whose keys extend the given parent key by their ordinal. */
	private static void traverseWithKey(List<ShallowEntity> entities, int[] parentKey,
			BiPredicate<int[], ShallowEntity> visitor) {
		for (int i = 0; i < entities.size(); i++) {
			int[] key = Arrays.copyOf(parentKey, parentKey.length + 1);
			key[parentKey.length] = i;
			if (visitor.test(key, entities.get(i))) {
				traverseWithKey(entities.get(i).getChildren(), key, visitor);
			}
		}
	}

	/**
	 * Returns the entity with the given key (see {@link #traverseWithKey(List, BiPredicate)}) among the given entities
	 * and their descendants, or null if there is none.
	 */
	public static ShallowEntity getEntityFromListWithKey(List<ShallowEntity> entities, int[] key) {
		ShallowEntity entity = null;
		for (int ordinal : key) {
			if (ordinal >= entities.size()) {
				return null;
			}
			entity = entities.get(ordinal);
			entities = entity.getChildren();
		}
		return entity;
	}
}
