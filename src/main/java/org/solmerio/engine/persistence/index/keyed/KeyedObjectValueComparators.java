package org.solmerio.engine.persistence.index.keyed;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Default comparators for {@link KeyedObjectIndex} values. */
public class KeyedObjectValueComparators {

	private KeyedObjectValueComparators() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a comparator that can be used to sort values for scalar types. For numbers, values are compared
	 * numerically.
	 */
	public static Comparator<String> getComparator(EKeyedObjectType type) {
		return switch (type) {
		case NUMBER -> numberComparator();
		// Date, collection and map types fall back to case-insensitive string order; dates are
		// compared by their text, not by parsed time.
		case DATE, NUMBER_LIST, NUMBER_MAP, STRING, STRING_LIST, STRING_MAP -> stringComparator();
		};
	}

	/** Returns a comparator for element lists. Element lists are compared element by element. */
	static Comparator<List<String>> elementListComparator(EKeyedObjectType listType) {
		return switch (listType) {
		case NUMBER_LIST -> CollectionUtils.getListComparator(numberComparator());
		case STRING_LIST -> CollectionUtils.getListComparator(stringComparator());
		default -> throw new IllegalArgumentException(listType + " is not a list type");
		};
	}

	/** Returns a comparator that sorts strings ignoring case. */
	private static Comparator<String> stringComparator() {
		// Case folding makes "Apple" and "apple" compare equal, so their relative order is left to
		// the sort's stability.
		return Comparator.comparing(String::toLowerCase);
	}

	/** Returns a comparator that interprets values as numbers. */
	private static Comparator<String> numberComparator() {
		// Empty strings become null and sort before every number; non-empty text that is not a
		// decimal number makes BigDecimal throw NumberFormatException.
		return Comparator.comparing(StringUtils::nullIfEmpty, Comparator.nullsFirst(Comparator.comparing(BigDecimal::new)));
	}

}
