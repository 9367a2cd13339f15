package org.solmerio.engine.persistence.index.keyed;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handy base class for {@link IKeyedObjectDescriber}. Implements some
 * functionality for auto-storing field names. Clients only need to provide the
 * basic data extraction methods for T and serialization.
 * 
 * 
 */
public abstract class KeyedObjectDescriberBase<T> implements IKeyedObjectDescriber<T> {

	/**
	 * A map of field names to field types. All fields are handled
	 * case-insensitive.
	 */
	private final TreeMap<String, EKeyedObjectType> fieldTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Returns a comparator for the given field type. Note that this assumes a
	 * selection of types, which is not necessarily comprehensive, but sufficient
	 * for the IKeyedObjectIndex-use-case.
	 */
	public static Comparator<String> getComparator(EKeyedObjectType fieldType) {
		// The switch must cover every constant of EKeyedObjectType, so adding a constant means
		// adding a case here.
		return switch (fieldType) {
		case NUMBER_LIST:
			yield listComparator(numberComparator());
		case STRING_LIST:
			yield listComparator(stringComparator());
		case NUMBER:
			yield numberComparator();
		case DATE, NUMBER_MAP, STRING_MAP, STRING:
			yield stringComparator();
		};
	}

	/** Creates a comparator for lists given a comparator for elements. */
	private static Comparator<String> listComparator(Comparator<String> elementComparator) {
		// List values are split on commas and compared element by element; for numbers, "2,10"
		// sorts after "2,9" because 10 is greater than 9.
		return Comparator.comparing(it -> StringUtils.splitToList(it, ","),
				CollectionUtils.getListComparator(elementComparator));
	}

	/** Creates a string comparator which is stable across case. */
	private static Comparator<String> stringComparator() {
		// Lower-casing makes "abc" and "ABC" compare as equal, so case alone never decides the
		// order.
		return Comparator.comparing(String::toLowerCase);
	}

	/** Creates a number comparator where empty is the lowest number. */
	private static Comparator<String> numberComparator() {
		// Empty or null strings become null and sort first; the others are compared as BigDecimal,
		// so "10" sorts after "9". A non-numeric string throws NumberFormatException.
		return Comparator.comparing(StringUtils::nullIfEmpty,
				Comparator.nullsFirst(Comparator.comparing(BigDecimal::new)));
	}

	/** Returns a list of keys not managed by the keyed-object-index. */
	@Override
	public List<String> getUnmanagedKeys() {
		return Collections.emptyList();
	}

	@Override
	public synchronized EKeyedObjectType getType(String key) {
		// The lookup ignores case because the map uses a case-insensitive order, so "Type" and
		// "type" return the same type.
		if (fieldTypes.containsKey(key)) {
			return fieldTypes.get(key);
		}
		// Fields without a mapping default to STRING.
		return EKeyedObjectType.STRING;
	}

	@Override
	public synchronized void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypes) {
		// New mappings replace existing ones under the case-insensitive key; the method is
		// synchronized because TreeMap is not thread safe, and getType reads under the same lock.
		this.fieldTypes.putAll(fieldTypes);
	}

	/** Default Java serialization. Clients may override. */
	@Override
	public byte[] serialize(T object) throws StorageException {
		// The cast fails with ClassCastException if T is not Serializable and this method is not
		// overridden.
		return StorageUtils.serialize((Serializable) object);
	}

	/** Default Java deserialization. Clients may override. */
	@Override
	public T deserialize(byte[] value) throws StorageException {
		return StorageUtils.deserialize(value);
	}

	/**
	 * Creates a value describer that compares the values extracted by the accessor
	 * by their natural order, with null values last.
	 */
	protected final ValueDescriber describerWithNaturalOrder(Function<T, String> accessor) {
		// Here null values sort last, unlike the nulls-first rule that IKeyedObjectDescriber asks
		// of value comparators.
		return new ValueDescriber(accessor,
				Comparator.comparing(accessor, Comparator.nullsLast(Comparator.naturalOrder())));
	}

	/**
	 * Describes an attribute: an accessor to extract a String which can be in JSon
	 * format (for a List or Map) and a comparator for this attribute.
	 */
	protected class ValueDescriber {

		/** The accessor for retrieving the value. */
		private final Function<T, String> accessor;

		/** The comparator for sorting objects by this value. */
		private final Comparator<T> comparator;

		/** Constructor. */
		public ValueDescriber(Function<? super T, String> accessor, Comparator<? super T> comparator) {
			CCSMAssert.isNotNull(accessor, () -> String.format("Expected \"%s\" to be not null", "accessor"));
			CCSMAssert.isNotNull(comparator, () -> String.format("Expected \"%s\" to be not null", "comparator"));
			// The unchecked casts are sound because a function or comparator on a supertype of T
			// also accepts T.
			this.accessor = (Function<T, String>) accessor;
			this.comparator = (Comparator<T>) comparator;
		}

		/** Returns the accessor for retrieving the value. */
		public Function<T, String> getAccessor() {
			return accessor;
		}

		/** Returns the comparator for sorting the corresponding field. */
		public Comparator<T> getComparator() {
			return comparator;
		}

	}

}
