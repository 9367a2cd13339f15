package org.solmerio.engine.commons.util;

import com.melnevo.commons.lang.ToStringHelpers;

import java.lang.reflect.AnnotatedArrayType;
import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionMap;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Validator which ensures that no field of the deserialized objects is
 * {@code null} unless annotated with {@link Nullable}.
 */
public class NullableFieldValidator {

	/**
	 * Ensures that no field in any of the fields of the parsedObject is {@code null}.
	 * The check is skipped if the query content is empty.
	 * 
	 * @param queryContent
	 *            is included into the exception if the check fails.
	 */
	public static <T> T ensureAllFieldsNonNull(T parsedObject, String queryContent)
			throws JsonSerializationException {
		// An empty query skips all checks, so even a null parsedObject is returned unchanged.
		if (StringUtils.isEmpty(queryContent)) {
			return parsedObject;
		}
		try {
			return ensureAllFieldsNonNull(parsedObject);
		} catch (JsonSerializationException e) {
			// Re-thrown only to append the query text to the message; the original exception stays
			// as the cause.
			throw new JsonSerializationException(e.getMessage() + "\nQuery: " + queryContent, e);
		}
	}

	/**
	 * Ensures that no field in any of the fields of the parsedObject is {@code null}.
	 * 
	 * @throws JsonSerializationException
	 *             if the provided object or any of its fields is {@code null}
	 * @see #ensureAllFieldsNonNull(Object, String)
	 */
	public static <T> T ensureAllFieldsNonNull(T parsedObject) throws JsonSerializationException {
		if (parsedObject == null) {
			throw createNullObjectException(null, "whole object");
		}

		Deque<Object> objectsToCheck = new ArrayDeque<>();
		// A top-level iterable may contain nulls; only its non-null elements are queued for
		// checking.
		if (ReflectionUtils.isIterable(parsedObject)) {
			objectsToCheck.addAll(checkTopLevelIterableAndGetContainedFields(parsedObject));
		} else {
			objectsToCheck.push(parsedObject);
		}

		IdentityHashSet<Object> visitedObjects = new IdentityHashSet<>();

		while (!objectsToCheck.isEmpty()) {
			Object objectToCheck = objectsToCheck.pop();
			// Identity rather than equals, so shared or cyclic references are checked once and the
			// loop ends on cycles.
			if (!visitedObjects.add(objectToCheck)) {
				// Already contained - nothing to do
				continue;
			}
			// addAll appends at the tail while pop takes from the head, so objects are checked
			// breadth-first.
			objectsToCheck.addAll(checkObjectAndGetReferencedFields(objectToCheck));
		}

		return parsedObject;
	}

	/** Creates an exception with detailed message for null deserialized object. */
	private static <T> JsonSerializationException createNullObjectException(T object, String checkedPart) {
		return new JsonSerializationException("The query contained input that would have been deserialized to null ("
				+ checkedPart + ").\nResulting object: " + ToStringHelpers.toReflectiveStringHelper(object)
				+ " - Missing @Nullable annotation?");
	}

	/**
	 * Checks the single object for {@code null}able fields and returns contained
	 * fields recursively.
	 */
	private static List<Object> checkObjectAndGetReferencedFields(Object objectToCheck)
			throws JsonSerializationException {
		List<Object> referencedObjects = new ArrayList<>();
		for (Field field : ReflectionUtils.getAllFields(objectToCheck.getClass())) {
			// Primitives, @Nullable fields and the other heuristic cases below are never checked
			// or descended into.
			if (JsonUtils.isNotSerialized(field) || fieldMaySkipNullCheck(field)) {
				continue;
			}
			// Needed to read private fields.
			field.setAccessible(true);
			try {
				Object referencedObject = field.get(objectToCheck);
				if (referencedObject == null) {
					throw createNullObjectException(objectToCheck, "at field " + field.getName());
				} else if (referencedObject instanceof CollectionMap) {
					// There is no continue here, so the map is also queued by the package check
					// below when its declared type matches.
					referencedObjects.addAll(checkKeysAndValuesOfCollectionMap((CollectionMap<?, ?, ?>) referencedObject));
				} else if (ReflectionUtils.isIterable(referencedObject)) {
					boolean reportNullObjects = !isElementTypeNullable(field);
					referencedObjects
							.addAll(checkIterableAndGetContainedFields(referencedObject, field.getName(), reportNullObjects));
					// Only the elements are queued; the iterable object itself is never descended
					// into.
					continue;
				}
				// Only descend into types of our own packages
				if (field.getType().getPackage() != null
						&& StringUtils.containsOneOf(field.getType().getPackage().getName(), "melnevo", "solmerio")) {
					referencedObjects.add(referencedObject);
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new JsonSerializationException("Could not access field", e);
			}
		}
		return referencedObjects;
	}

	/**
	 * Checks whether the value type of an iterable in a field is nullable. Primarily
	 * to cope with type-erasure.
	 */
	private static boolean isElementTypeNullable(Field field) {
		AnnotatedType annotatedType = field.getAnnotatedType();
		if (annotatedType instanceof AnnotatedParameterizedType) {
			AnnotatedType annotatedActualTypeArgument = ((AnnotatedParameterizedType) annotatedType)
					.getAnnotatedActualTypeArguments()[0];
			return annotatedActualTypeArgument.isAnnotationPresent(Nullable.class);
		} else if (annotatedType instanceof AnnotatedArrayType) {
			AnnotatedType annotatedComponentType = ((AnnotatedArrayType) annotatedType)
					.getAnnotatedGenericComponentType();
			return annotatedComponentType.isAnnotationPresent(Nullable.class);
		}
		// Raw and non-generic types count as non-nullable, so their null elements are reported.
		return false;
	}

	/**
	 * Collects all non-null elements of an iterable, descending into any contained
	 * iterables recursively.
	 */
	private static List<Object> checkTopLevelIterableAndGetContainedFields(Object arrayOrIterable) {
		List<Object> containedObjects = new ArrayList<>();
		for (Object containedObject : ReflectionUtils.asIterable(arrayOrIterable)) {
			if (containedObject == null) {
				// always allowed on top-level
				continue;
			}
			// Nested iterables are flattened, so nulls inside them are allowed too.
			if (ReflectionUtils.isIterable(containedObject)) {
				containedObjects.addAll(checkTopLevelIterableAndGetContainedFields(containedObject));
			} else {
				containedObjects.add(containedObject);
			}
		}
		return containedObjects;
	}

	/** Returns the keys and values of a {@link CollectionMap}. */
	private static List<Object> checkKeysAndValuesOfCollectionMap(
			CollectionMap<?, ?, ?> collectionMapReference) {
		// Keys and values end up in one list whose elements are queued individually; no null check
		// happens here.
		List<Object> containedObjects = new ArrayList<>(collectionMapReference.getKeys());
		containedObjects.addAll(collectionMapReference.getValues());
		return containedObjects;
	}

	/**
	 * Checks all elements of an iterable for {@code null} and throws exception if
	 * necessary.
	 */
	private static List<Object> checkIterableAndGetContainedFields(Object arrayOrIterable, String checkedField,
			boolean reportNullObjects) throws JsonSerializationException {
		List<Object> containedObjects = new ArrayList<>();
		for (Object containedObject : ReflectionUtils.asIterable(arrayOrIterable)) {
			if (containedObject == null) {
				if (reportNullObjects) {
					// The message shows the iterable, not the object owning the field.
					throw createNullObjectException(arrayOrIterable, "at field " + checkedField);
				}
				continue;
			}
			containedObjects.add(containedObject);
		}
		return containedObjects;
	}

	/**
	 * Decides whether this field can be safely ignored by the "null" check. Decides
	 * via heuristics.
	 */
	private static boolean fieldMaySkipNullCheck(Field field) {
		// Names containing "$" are synthetic fields such as an inner class's outer reference;
		// HashMap$Node.next is null at the end of each bucket chain.
		return field.getType().isPrimitive() || field.getAnnotatedType().isAnnotationPresent(Nullable.class)
				|| field.isAnnotationPresent(javax.annotation.Nullable.class)
				|| field.getName().contains("$")
				|| (field.getType().getName().equals("java.util.HashMap$Node") && field.getName().equals("next"));
	}
}
