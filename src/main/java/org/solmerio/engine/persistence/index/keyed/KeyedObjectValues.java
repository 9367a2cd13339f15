package org.solmerio.engine.persistence.index.keyed;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Utilities for working with different inner values types for {@link KeyedObjectIndex}. */
public class KeyedObjectValues {

	private KeyedObjectValues() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the default value for the given type if no value is present. */
	public static Object getEmptyValue(EKeyedObjectType type) {
		if (type.isList()) {
			return List.of();
		}
		if (type.isMap()) {
			return Map.of();
		}
		return "";
	}

	/**
	 * Converts the given value to the format expected by the {@link StringKeyedObjectValueStore}. The method accepts the
	 * expected input types specified in {@link KeyedObjectIndex#putObject}.
	 */
	public static Object toStoredValue(EKeyedObjectType type, @Nullable Object value) {
		// Stored form keeps every element as a string, so a number list is written as its decimal
		// texts.
		return convertIndividualValues(type, value, Objects::toString);
	}

	/**
	 * Converts the given value (obtained from the {@link StringKeyedObjectValueStore}) to the format expected by
	 * {@link KeyedObjectIndex} single query results.
	 */
	public static Object toQueryValue(EKeyedObjectType type, @Nullable Object value) {
		return convertIndividualValues(type, value, elementConverter(type));
	}

	/**
	 * Converts the given value to a list of strings such that each directly included object is one string. This is
	 * suitable for numerical comparison (number elements values) and optimizing display strings (e.g. for histograms).
	 * Note that the value may be provided in any supported input format as defined in {@link KeyedObjectIndex#putObject}
	 * and in {@link KeyedObjectIndex.QueryResult}.
	 */
	public static List<String> getComparableValues(EKeyedObjectType type, @Nullable Object value) {
		if (value == null) {
			return List.of();
		}
		if (type.isList()) {
			// Each element of the collection becomes one string; a null element becomes "null" via
			// Objects.toString.
			return CollectionUtils.map((Collection<?>) value, Objects::toString);
		}
		if (type.isMap()) {
			// Only map values are compared; keys are dropped.
			return CollectionUtils.map(((Map<?, ?>) value).values(), Objects::toString);
		}

		String text = Objects.toString(value);
		// An empty scalar counts as no value, matching the empty default from getEmptyValue.
		if (StringUtils.isEmpty(text)) {
			return List.of();
		}
		return List.of(text);
	}

	/** Converts the given individual values (e.g. list elements or map keys and values) with the given converter. */
	private static Object convertIndividualValues(EKeyedObjectType type, @Nullable Object value, Function<Object, Object> converter) {
		// Scalars never come back null: a null value is converted as "", which for numbers yields
		// 0.
		if (type.isScalar()) {
			return converter.apply(Objects.toString(value, ""));
		}

		if (value == null) {
			return getEmptyValue(type);
		}
		if (type.isList()) {
			return CollectionUtils.map((Collection<?>) value, converter);
		}

		// TreeMap orders entries by key, so equal maps come out in the same order whatever the
		// input map's order.
		Map<String, Object> valuesByKey = new TreeMap<>();
		((Map<?, ?>) value).forEach((key, entryValue) -> valuesByKey.put(Objects.toString(key), converter.apply(entryValue)));
		return valuesByKey;
	}

	/** Returns the element converter that should be applied to individual values for the given type. */
	private static Function<Object, Object> elementConverter(EKeyedObjectType type) {
		if (type.getElementType() == EKeyedObjectType.NUMBER) {
			return KeyedObjectValues::toNumber;
		}
		return Objects::toString;
	}

	/** Converts the given value to a number, interpreting `null` and empty strings as `0`. */
	private static Long toNumber(Object value) {
		// Non-long numbers are truncated, e.g. 2.9 becomes 2.
		if (value instanceof Number number) {
			return number.longValue();
		}
		String text = Objects.toString(value, "");
		if (StringUtils.isEmpty(text)) {
			return 0L;
		}
		// Only integral text parses; "1.5" or text outside the long range throws
		// NumberFormatException.
		return Long.parseLong(text);
	}

}
