package org.solmerio.engine.commons.util;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import tools.jackson.core.type.TypeReference;

/** Allows checking provided type references in different ways. */
final class TypeReferenceChecker {

	private TypeReferenceChecker() {
		// only static functions
	}

	/** Checks that a given {@link TypeReference} does not involve type variables or unbounded wildcards (e.g., `List<?>`). */
	public static void checkFullyResolved(TypeReference<?> typeReference) {
		checkFullyResolved(typeReference.getType());
	}

	/** Checks that the given {@link Type} does not involve type variables or unbounded wildcards (e.g., `List<?>`). */
	private static void checkFullyResolved(Type type) {
		// A work list rather than recursion: each type's components are appended and handled
		// breadth-first until none remain.
		List<Type> toCheck = new LinkedList<>();
		toCheck.add(type);

		while (!toCheck.isEmpty()) {
			// The root type is passed along only so error messages name the full type the caller
			// provided.
			toCheck.addAll(checkFullyResolved(type, toCheck.removeFirst()));
		}
	}

	/**
	 * Returns a collection of types that are the components of {@code toCheck} in case it is a known type that includes generic components
	 * (like a {@link ParameterizedType}), and nothing if it is a plain class. If the type is a type variable or an unbounded wildcard, it
	 * directly fails.
	 */
	private static Collection<Type> checkFullyResolved(Type rootType, Type toCheck) {
		return switch (toCheck) {
			// A plain class has no components and is always accepted.
			case Class<?> ignored -> List.of();
			case ParameterizedType parameterizedType -> checkFullyResolved(parameterizedType);
			case GenericArrayType genericArrayType -> checkFullyResolved(genericArrayType);
			case WildcardType wildcardType -> checkFullyResolved(rootType, wildcardType);
			case TypeVariable<?> typeVariable -> checkFullyResolved(rootType, typeVariable);
			default -> throw new UnsupportedOperationException(toCheck.getClass().toString());
		};
	}

	private static Collection<Type> checkFullyResolved(ParameterizedType parameterizedType) {
		// The owner type is included so that, for Outer<T>.Inner<String>, the variable T in the
		// owner is also found.
		return Stream.concat(Optional.ofNullable(parameterizedType.getOwnerType()).stream(),
				Arrays.stream(parameterizedType.getActualTypeArguments())).toList();
	}

	private static Collection<Type> checkFullyResolved(GenericArrayType genericArrayType) {
		return List.of(genericArrayType.getGenericComponentType());
	}

	private static Collection<Type> checkFullyResolved(Type rootType, WildcardType wildcardType) {
		List<Type> bounds = Stream.of(wildcardType.getLowerBounds(), wildcardType.getUpperBounds()).flatMap(Arrays::stream).toList();

		// An unbounded wildcard "?" reports Object as its only upper bound, so both an empty bound
		// list and a lone Object are treated as unbounded; "? extends Number" passes and its bound
		// is checked next.
		if (bounds.isEmpty() || (bounds.size() == 1 && Object.class.equals(bounds.getFirst()))) {
			throw new IllegalArgumentException("Provided type '%s' must not include wildcards, but found '%s'"
					.formatted(rootType.getTypeName(), wildcardType.getTypeName()));
		}

		return bounds;
	}

	private static Collection<Type> checkFullyResolved(Type rootType, TypeVariable<?> typeVariable) {
		throw new IllegalArgumentException("Provided type '%s' must not include type variables, but found '%s'"
				.formatted(rootType.getTypeName(), typeVariable.getTypeName()));
	}
}
