package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Implementation of {@link IStringAbbreviator} based on a {@link IStorageSystem}, where local IDs are created in a
 * database table.
 */
@Deprecated
public class StorageStringAbbreviator implements IStringAbbreviator {

	/** Delegate to a {@link IStorageAbbreviator} for the actual abbreviation. */
	private final IStorageAbbreviator delegate;

	/** Creates an abbreviator backed by the given storage system. */
	public StorageStringAbbreviator(IStorageSystem storageSystem) {
		this(new StorageAbbreviator(storageSystem));
	}

	/** Creates an abbreviator backed by the given {@link IStorageAbbreviator}. */
	public StorageStringAbbreviator(IStorageAbbreviator delegate) {
		// Failing here keeps a null delegate from surfacing later as an error inside an
		// abbreviation call.
		this.delegate = Objects.requireNonNull(delegate, "delegate");
	}

	/** Get the underlying {@link IStorageAbbreviator}. */
	public IStorageAbbreviator getDelegate() {
		return delegate;
	}

	/**
	 * Create the map containing the abbreviations for all the given strings. If there have been strings before,
	 * existing IDs are used, otherwise new IDs are created.
	 */
	public Map<String, Integer> buildAbbreviationMap(Set<String> strings) throws StorageException {
		// An empty input yields a new mutable map without any call to the delegate.
		if (strings.isEmpty()) {
			return new HashMap<>();
		}
		// Copying the set into a list fixes one iteration order, so that the IDs returned by the
		// delegate can be paired positionally with the strings.
		List<String> stringList = new ArrayList<>(strings);
		return buildAbbreviationMap(stringList);
	}

	/**
	 * Create the map containing the abbreviations for all the given strings. If there have been strings before,
	 * existing IDs are used, otherwise new IDs are created.
	 */
	public Map<String, Integer> buildAbbreviationMap(List<String> strings) throws StorageException {
		if (strings.isEmpty()) {
			return new HashMap<>();
		}
		List<Integer> ids = abbreviate(strings);
		// The IDs come back in the order of the list, so zipping pairs each string with its own
		// ID; this relies on the delegate returning exactly one ID per input element.
		return CollectionUtils.zipAsMap(strings, ids);
	}

	/** Returns a local numerical ID for a value of this type. The ID is added to the database if necessary. */
	@Override
	public int abbreviate(@NonNull String string) throws StorageException {
		return delegate.abbreviate(string).getId();
	}

	/**
	 * Create local numerical IDs for the given list of strings. The returned IDs correspond to the ordering of the
	 * given elements.
	 */
	public List<Integer> abbreviate(SequencedCollection<String> strings) throws StorageException {
		// The result has one ID per input element, in input order; duplicate strings get the same
		// ID each time they occur.
		return CollectionUtils.map(delegate.abbreviateAll(strings), StorageAbbreviation::getId);
	}

	/**
	 * Return a map from the given IDs to their decoded string value.
	 */
	public Map<Integer, String> buildUnabbreviationMap(Set<Integer> ids) throws StorageException {
		// The IDs are wrapped for the delegate and unwrapped again in the result keys; toMap
		// throws if two returned keys carry the same ID.
		return delegate.unabbreviateAsMap(CollectionUtils.map(ids, StorageAbbreviation::of)).entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey().getId(), Map.Entry::getValue));
	}

	/**
	 * Parse the string representation of a value of this class based on given numerical ID.
	 */
	@Override
	public @NonNull String unabbreviate(int id) throws StorageException {
		return delegate.unabbreviate(StorageAbbreviation.of(id));
	}

	/**
	 * Create strings from their local IDs.
	 */
	public List<String> unabbreviate(List<Integer> ids) throws StorageException {
		return delegate.unabbreviateAll(CollectionUtils.map(ids, StorageAbbreviation::of));
	}
}
