package org.solmerio.engine.persistence.store.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps strings to short {@link StorageAbbreviation}s and back. The mapping is stored in the storage system, so an
 * abbreviation stays valid for the lifetime of the storage system.
 */
public interface IStorageAbbreviator {

	/** Returns the abbreviation of the given string, creating a new one if the string is not known yet. */
	StorageAbbreviation abbreviate(@NonNull String string) throws StorageException;

	/**
	 * Returns the abbreviations of the given strings in the iteration order of the collection, creating new ones for
	 * strings that are not known yet.
	 */
	@NonNull
	StorageAbbreviationList abbreviateAll(@NonNull Collection<String> strings) throws StorageException;

	/** Returns the string of the given abbreviation. */
	@NonNull
	String unabbreviate(StorageAbbreviation abbreviation) throws StorageException;

	/** Returns the strings of the given abbreviations in the iteration order of the collection. */
	@NonNull
	List<String> unabbreviateAll(@NonNull Collection<@NonNull StorageAbbreviation> abbreviations)
			throws StorageException;

	/** Returns a map from each of the given abbreviations to its string. */
	default Map<StorageAbbreviation, String> unabbreviateAsMap(Collection<StorageAbbreviation> abbreviations)
			throws StorageException {
		List<String> strings = unabbreviateAll(abbreviations);
		Map<StorageAbbreviation, String> result = new HashMap<>();
		Iterator<String> stringIterator = strings.iterator();
		for (StorageAbbreviation abbreviation : abbreviations) {
			result.put(abbreviation, stringIterator.next());
		}
		return result;
	}
}
