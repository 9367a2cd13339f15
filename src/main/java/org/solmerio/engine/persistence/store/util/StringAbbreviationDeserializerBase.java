package org.solmerio.engine.persistence.store.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for store entry deserializers that help with String Abbreviation
 * by transparently managing the loading of the necessary String Ids.
 */
public abstract class StringAbbreviationDeserializerBase<T> {

	/**
	 * Abbreviator to use.
	 */
	private final StorageStringAbbreviator stringAbbreviator;

	/**
	 * Map of all loaded abbreviated entries.
	 */
	private Map<Integer, String> unAbbreviationMap = null;

	/**
	 * Store entry ids to be loaded during the first deserialize call.
	 */
	private final Set<Integer> idsToLookup = new HashSet<>();

	/**
	 * Build a new base deserializer with the given abbreviator.
	 */
	protected StringAbbreviationDeserializerBase(StorageStringAbbreviator stringAbbreviator) {
		this.stringAbbreviator = stringAbbreviator;
	}

	/**
	 * Extract all needed string ids from the given data and add them to the id
	 * list to lookup. Must be called for all elements before the first
	 * {@link #deserialize(byte[], int)} call.<br>
	 *
	 * This is required because for efficiency reasons, we do not to deserialize
	 * each string immediately but rather collect them all in one go and then
	 * deserialize them using one call to
	 * {@link StorageStringAbbreviator#buildUnabbreviationMap(Set)}.<br>
	 *
	 * To support this while {@link #deserialize(byte[], int)} computes the
	 * deserialized result, expect users of this class to call this method for
	 * all elements before invoking the first deserialize call. An exception
	 * will be thrown if {@link #extractStringIdsToLoadIntoUnAbbreviationMap}
	 * called after the first {@link #deserialize(byte[], int)} call.
	 */
	public void extractStringIdsToLoadIntoUnAbbreviationMap(byte[] data, int offset) {
		// A non-null map means deserialize() has already run. The map is never rebuilt, so ids
		// added after that point would never be resolved.
		if (unAbbreviationMap != null) {
			throw new UnsupportedOperationException(
					"Must extract all string ids before calling deserialize() for the first time.");
		}

		// The ids are kept in a set, so an id shared by several elements is looked up only once.
		idsToLookup.addAll(extractUnAbbreviationIds(data, offset));
	}

	/**
	 * Returns all unabbreviation ids required for deserialization of this
	 * element.
	 */
	protected abstract Collection<Integer> extractUnAbbreviationIds(byte[] data, int offset);

	/**
	 * Deserializes the given data into an instance of the generic type
	 * {@link T}. Requires that ids of all strings referenced by the given data
	 * were added previously with the
	 * {@link #extractStringIdsToLoadIntoUnAbbreviationMap} method.
	 *
	 * @throws StorageException if no string is stored that matches one of the
	 *                          string ids
	 */
	public T deserialize(byte[] data, int offset) throws StorageException {
		// The map is built once, on the first call, from every id gathered so far. All later calls
		// reuse it, so ids extracted from later data are never loaded.
		if (unAbbreviationMap == null) {
			unAbbreviationMap = stringAbbreviator.buildUnabbreviationMap(idsToLookup);
		}
		// Subclasses resolve ids only through this map, so data whose ids were not extracted
		// beforehand cannot be resolved here.
		return deserializeFromByteArrayInternal(data, offset, unAbbreviationMap);
	}

	/**
	 * Deserializes the given data into an instance of the generic type
	 * {@link T}. Implementing this method in the subclass will allow this class
	 * to handle the string abbreviation mappings and implement
	 * {@link #deserialize(byte[], int)}.
	 */
	protected abstract T deserializeFromByteArrayInternal(byte[] logEntryData, int offset,
			Map<Integer, String> unAbbreviationMap);

}
