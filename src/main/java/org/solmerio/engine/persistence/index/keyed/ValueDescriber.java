package org.solmerio.engine.persistence.index.keyed;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** Describes a value of an object to be persisted in a key-value store. */
public class ValueDescriber<T> {

	/** The type of the value. */
	private final EKeyedObjectType type;

	/** Accesses the value based on the object. */
	private final Function<T, @Nullable Object> accessor;

	/** Comparator for objects based on the value. */
	private final Comparator<T> comparator;

	/** Constructor. */
	private ValueDescriber(EKeyedObjectType type, Function<T, @Nullable Object> accessor, Comparator<T> comparator) {
		this.type = Objects.requireNonNull(type, "type");
		this.accessor = Objects.requireNonNull(accessor, "accessor");
		this.comparator = Objects.requireNonNull(comparator, "comparator");
	}

	/**
	 * Creates a value describer with a single value accessed via the given function. The {@link KeyedObjectIndex}
	 * provides a query filter and ordering for the given value accordingly.
	 */
	public static <T> ValueDescriber<T> forValue(EKeyedObjectType type, Function<T, @Nullable String> accessor) {
		return forValue(type, accessor, valueComparator(type, accessor));
	}

	/** Similar to {@link #forValue(EKeyedObjectType, Function)}, but allows to provide a custom comparator. */
	public static <T> ValueDescriber<T> forValue(EKeyedObjectType type, Function<T, @Nullable String> accessor,
			Comparator<T> comparator) {
		// The string accessor is widened to return Object; the value itself is unchanged.
		return new ValueDescriber<>(type, accessor::apply, comparator);
	}

	/**
	 * Creates a list describer for the given type with a string collection retrieved via the given function. The
	 * {@link KeyedObjectIndex} provides a query filter for the individual elements and a default ordering by list
	 * contents (element-wise, then numbers or strings depending on the type).
	 */
	public static <T> ValueDescriber<T> forCollectionElements(EKeyedObjectType listType, Function<T, @Nullable Collection<String>> accessor) {
		return forCollectionElements(listType, accessor, listElementsComparator(listType, accessor));
	}

	/** Similar to {@link #forCollectionElements(EKeyedObjectType, Function)}, but allows to provide a custom comparator. */
	public static <T> ValueDescriber<T> forCollectionElements(EKeyedObjectType listType, Function<T, @Nullable Collection<String>> accessor,
			Comparator<T> comparator) {
		// Elements are sorted so element order in the source does not change the stored value.
		return new ValueDescriber<>(listType, object -> sortElements(accessor.apply(object)), comparator);
	}

	/** Creates a map describer for the given type with a map retrieved via the given function. */
	public static <T> ValueDescriber<T> forMapElements(EKeyedObjectType mapType, Function<T, ? extends @Nullable Map<String, ?>> accessor, Comparator<T> comparator) {
		// Map values are stringified and keys sorted, giving a stable stored form.
		return new ValueDescriber<>(mapType, object -> sortEntries(accessor.apply(object)), comparator);
	}

	/** Returns a comparator for scalar values of the given type, sorting <code>null</code> values first. */
	public static <T> Comparator<T> valueComparator(EKeyedObjectType type, Function<T, @Nullable String> accessor) {
		// Null accessor results sort first; non-null values use the type's comparator.
		return Comparator.comparing(accessor, Comparator.nullsFirst(KeyedObjectValueComparators.getComparator(type)));
	}

	/** Returns a comparator for element lists. Element lists are compared element by element. */
	public static <T> Comparator<T> listElementsComparator(EKeyedObjectType listType, Function<T, @Nullable Collection<String>> accessor) {
		// Both sides are sorted before comparison, so lists with the same elements in any order
		// compare equal.
		return Comparator.comparing(object -> sortElements(accessor.apply(object)), KeyedObjectValueComparators.elementListComparator(listType));
	}

	/** Returns the type of the described value. */
	public EKeyedObjectType getType() {
		return type;
	}

	/** Returns the value accessor. */
	public Function<T, @Nullable Object> getAccessor() {
		return accessor;
	}

	/** Returns the comparator to sort entities by values. */
	public Comparator<T> getComparator() {
		return comparator;
	}

	/** Sorts the elements, treating null as the empty list. */
	private static List<String> sortElements(@Nullable Collection<String> elements) {
		if (elements == null) {
			return List.of();
		}
		return CollectionUtils.sort(elements);
	}

	/** Sorts the map entries, treating null as the empty map. */
	private static Map<String, String> sortEntries(@Nullable Map<String, ?> entries) {
		if (entries == null) {
			return Map.of();
		}

		Map<String, String> valuesByKey = new TreeMap<>();
		entries.forEach((key, value) -> {
			// A null map value becomes the text "null".
			valuesByKey.put(key, Objects.toString(value));
		});
		return valuesByKey;
	}

}
