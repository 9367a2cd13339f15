package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for store entry serializers that help with String Abbreviation by
 * transparently managing obtaining the necessary String Ids.
 */
public abstract class StringAbbreviationSerializerBase<T> {

	/**
	 * Abbreviator to use.
	 */
	private final StorageStringAbbreviator stringAbbreviator;

	/**
	 * List of elements to serialize. Used for {@link #prepareStringLookup()}.
	 */
	private final List<T> elementsToSerialize = new ArrayList<>();

	/**
	 * Map of all abbreviations preloaded for serializing elements contained in{@link
	 * #elementsToSerialize}. Initialized in {@link #prepareStringLookup()}.
	 */
	private Map<String, Integer> abbreviationMap = null;

	/**
	 * Build a new base serializer with the given abbreviator.
	 */
	protected StringAbbreviationSerializerBase(StorageStringAbbreviator stringAbbreviator, List<T> elements)
			throws StorageException {
		this.stringAbbreviator = stringAbbreviator;

		// Elements must be added before the lookup is prepared, because addElementsToSerialize()
		// rejects additions once the map exists.
		addElementsToSerialize(elements);
		// The map is built in the constructor, so serialize() never runs before the bulk lookup.
		// The element list is fixed from here on.
		prepareStringLookup();
	}

	/**
	 * Add a list of elements to serialize.
	 *
	 * @throws UnsupportedOperationException if called after
	 *                                       {@link #prepareStringLookup()} is
	 *                                       called the first time.
	 */
	private void addElementsToSerialize(List<T> elementsToSerialize) {
		// This method is only called from the constructor, before the map is built, so this guard
		// does not trigger there.
		if (abbreviationMap != null) {
			throw new UnsupportedOperationException(
					"The string lookup is already prepared. Either: Add all elements before starting serialization or use multiple serializers.");
		}
		this.elementsToSerialize.addAll(elementsToSerialize);
	}

	/**
	 * Perform a lookup for all Strings contained in the
	 * {@link #elementsToSerialize} to bulk-load all necessary string ids. After
	 * the first method call, no new references to string ids may be added to
	 * the built map.
	 */
	private void prepareStringLookup() throws StorageException {
		// Repeated calls keep the first map. Strings of elements added later would not be in it.
		if (abbreviationMap != null) {
			return;
		}

		// A set, so a string used by several elements is sent to buildAbbreviationMap() only once.
		Set<String> stringsToAbbreviate = new HashSet<>();
		for (T element : elementsToSerialize) {
			stringsToAbbreviate.addAll(getStringsToAbbreviate(element));
		}
		abbreviationMap = stringAbbreviator.buildAbbreviationMap(stringsToAbbreviate);
	}

	/**
	 * Returns all strings that will be used for abbreviation of this element.
	 */
	public abstract List<String> getStringsToAbbreviate(@Nullable T element);

	/**
	 * Serializes the given element.<br>
	 * <p>
	 * Before the first serialize call, you must all pass all elements to be
	 * serialized into the constructor. This is required because for efficiency
	 * reasons, we do not to abbreviate each referenced string one by one but
	 * rather collect them all in one go and then abbreviate them using one call
	 * to {@link StorageStringAbbreviator#buildAbbreviationMap(Set)}.<br>
	 */
	public byte[] serialize(T element) {
		// Only strings of the constructor elements were looked up. An element not passed to the
		// constructor may reference strings missing from this map.
		return serializeToByteArrayInternal(element, abbreviationMap);
	}

	/**
	 * Serializes an instance of the generic type {@link T}. Implementing this
	 * method in the subclass will allow this class to handle the string
	 * abbreviation mappings and implement {@link #serialize(Object)}.
	 */
	protected abstract byte @NonNull [] serializeToByteArrayInternal(T logEntry, Map<String, Integer> abbreviationMap);
}
