package org.solmerio.engine.persistence.store.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Policy;

import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.monitoring.PrometheusAwareStatsCounter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Creates string-to-id and id-to-string mappings.
 */
public class StorageAbbreviator implements IStorageAbbreviator {

	/** Commons system parameter to set the string abbreviation cache */
	private static final String STRING_ABBREVIATOR_CACHE_SIZE_PARAMETER =
			"com.melnevo.persistence.string-abbreviation-cache-mb";

	/** Prometheus metric for cache usage. */
	private static final Counter PROMETHEUS_CACHE_USAGE = Counter.builder().name("string_abbreviator_cache")
			.help("Metrics on string abbreviator cache usage.")
			.labelNames("type")
			.register();

	/** The name used by the storage abbreviation index. */
	public static final String STRING_ABBREVIATION_INDEX_NAME = "string-abbreviation";

	/**
	 * Single-byte key for the id counter; it cannot clash with index keys, which always start with
	 * a zero or one byte followed by more bytes.
	 */
	private static final byte[] ID_COUNTER_KEY = new byte[] { 0 };
	private static final int DEFAULT_ABBREVIATOR_CACHE_SIZE_MB = 200;
	/**
	 * The system property is read once at class load, in mebibytes, so with the default of 200 the
	 * limit is 200 MiB shared by both caches.
	 */
	public static final long MAXIMUM_CACHE_SIZE_BYTES =
			ByteUnit.MEBIBYTES.toBytes(
					Integer.getInteger(STRING_ABBREVIATOR_CACHE_SIZE_PARAMETER, DEFAULT_ABBREVIATOR_CACHE_SIZE_MB));
	/*
	 * There are two separate caches: ID_TO_STRING_CACHE maps ids (combined with the storage system id) to strings and
	 * STRING_TO_ID_CACHE maps strings (combined with the storage system id) to ids. Using separate caches with
	 * separate key types prevents collisions between string keys and id keys.
	 */

	/**
	 * The size eviction threshold again decreases by half so that both caches together use the configured number of
	 * bytes.
	 */
	private static final Cache<Long, @NonNull String> ID_TO_STRING_CACHE = Caffeine.newBuilder()
			.maximumWeight(MAXIMUM_CACHE_SIZE_BYTES / 2)
			.weigher((Long id, @NonNull String string) -> Long.BYTES + Character.BYTES * string.length()
					// pessimistic size of reference to our object, data references to the object, and cache entry
					+ 2 * Long.BYTES)
			.recordStats(() -> PrometheusAwareStatsCounter.of(PROMETHEUS_CACHE_USAGE))
			.build();

	/**
	 * Weight counts the string key, a four-byte id and two longs of reference overhead.
	 */
	private static final Cache<StringWithStorageSystemId, @NonNull StorageAbbreviation> STRING_TO_ID_CACHE =
			Caffeine
					.newBuilder()
					.maximumWeight(MAXIMUM_CACHE_SIZE_BYTES / 2)
					.weigher((StringWithStorageSystemId stringWithId, StorageAbbreviation id) -> stringWithId.weight()
							+ Integer.BYTES
							+ 2 * Long.BYTES)
					.recordStats(() -> PrometheusAwareStatsCounter.of(PROMETHEUS_CACHE_USAGE))
					.build();

	static {
		GaugeWithCallback.builder()
				.name("string_abbreviator_cache_size_bytes")
				.help("Size metrics for the string abbreviator cache.")
				.labelNames("type")
				.unit(Unit.BYTES)
				.callback(cb -> {
					// Reports the live weighted size next to the limit so the two can be compared
					// on one gauge.
					cb.call(getEstimatedCacheSizeInBytes(), "estimated");
					cb.call(MAXIMUM_CACHE_SIZE_BYTES, "max");
				})
				.register();
	}

	/** Storage system to which this abbreviator is bound. */
	private final IStorageSystem storageSystem;

	/** Store instance for the string abbreviation index. Opened lazily on first use and kept open. */
	private IStore store = null;

	public StorageAbbreviator(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** Returns the sum of cache hits from all abbreviator caches. */
	public static long getCacheHits() {
		return ID_TO_STRING_CACHE.stats().hitCount() + STRING_TO_ID_CACHE.stats().hitCount();
	}

	/** Returns the sum of cache misses from all abbreviator caches. */
	public static long getCacheMisses() {
		return ID_TO_STRING_CACHE.stats().missCount() + STRING_TO_ID_CACHE.stats().missCount();
	}

	/** Returns the sum of estimated cache size from all abbreviator caches. */
	public static long getEstimatedCacheSizeInBytes() {
		return getEstimatedCacheSizeInBytes(ID_TO_STRING_CACHE) + getEstimatedCacheSizeInBytes(STRING_TO_ID_CACHE);
	}

	/** Returns the estimate cache size for the given cache or fails if not available. */
	private static long getEstimatedCacheSizeInBytes(Cache<?, ?> cache) {
		// Throws if a cache has no size-based eviction; both caches here set a maximum weight, so
		// this holds for them.
		return cache.policy().eviction().map(Policy.Eviction::weightedSize)
				.orElseGet(OptionalLong::empty)
				.orElseThrow(() -> new IllegalStateException(
						("Cache \"%s\" does not use a weight based eviction policy").
								formatted(cache)));
	}

	@Override
	public StorageAbbreviation abbreviate(@NonNull String string) throws StorageException {
		StringWithStorageSystemId stringToIdCacheKey = createCacheKey(string);
		StorageAbbreviation id = STRING_TO_ID_CACHE.getIfPresent(stringToIdCacheKey);
		if (id != null) {
			return id;
		}

		// Cache misses go to the index, which creates an id if the string is new; both directions
		// are then cached so a later reverse lookup also hits.
		id = abbreviateViaIndex(Collections.singletonList(string)).getFirst();
		ID_TO_STRING_CACHE.put(createCacheKey(id), string);
		STRING_TO_ID_CACHE.put(stringToIdCacheKey, id);
		return id;
	}

	@Override
	public @NonNull StorageAbbreviationList abbreviateAll(@NonNull Collection<String> strings) throws StorageException {
		List<StorageAbbreviation> result = new ArrayList<>(strings.size());
		// we collect the missing strings and indexes together with each other
		List<String> missingStrings = new ArrayList<>();
		List<Integer> missingStringIndexes = new ArrayList<>();

		int index = 0;
		for (String string : strings) {
			StorageAbbreviation id = STRING_TO_ID_CACHE.getIfPresent(createCacheKey(string));
			if (id == null) {
				// A placeholder keeps result positions aligned with the input so resolved ids can
				// be set by index below.
				result.add(null);
				missingStrings.add(string);
				missingStringIndexes.add(index);
			} else {
				result.add(id);
			}
			index++;
		}

		if (!missingStrings.isEmpty()) {
			// Only cache misses go to the index, in one batch; missingIds comes back in the same
			// order as missingStrings.
			List<StorageAbbreviation> missingIds = abbreviateViaIndex(missingStrings);
			for (int i = 0; i < missingStrings.size(); i++) {
				StorageAbbreviation resolved = missingIds.get(i);
				result.set(missingStringIndexes.get(i), resolved);
				STRING_TO_ID_CACHE.put(createCacheKey(missingStrings.get(i)), resolved);
				ID_TO_STRING_CACHE.put(createCacheKey(resolved), missingStrings.get(i));
			}
		}

		return new StorageAbbreviationList(result);
	}

	/** Retrieve the ids for multiple strings and create a new abbreviation if a string does not yet have an id. */
	private List<StorageAbbreviation> abbreviateViaIndex(List<String> strings) throws StorageException {
		// Opened lazily and kept for the lifetime of this instance.
		if (store == null) {
			store = storageSystem.openStore(STRING_ABBREVIATION_INDEX_NAME);
		}
		List<byte[]> keys = CollectionUtils.map(strings, StorageAbbreviator::createStringToIdKey);
		List<Integer> missingIndexes = new ArrayList<>();

		// The first lookup runs without the lock, so strings that already have ids never wait for
		// it.
		List<byte[]> stored = store.get(keys);
		for (int i = 0; i < stored.size(); i++) {
			if (stored.get(i) == null) {
				missingIndexes.add(i);
			}
		}

		if (!missingIndexes.isEmpty()) {
			// Holding the shared insert lock ensures two writers cannot read the same counter
			// value and hand out the same id.
			Lock lock = store.obtainLock("insert");
			lock.lock();
			try {
				fillMissingIndexesFromIndexUnderLock(strings, keys, stored, missingIndexes);
			} finally {
				lock.unlock();
			}
		}

		return CollectionUtils.map(stored, StorageAbbreviation::of);
	}

	private void fillMissingIndexesFromIndexUnderLock(List<String> strings, List<byte[]> keys, List<byte[]> values,
			List<Integer> missingIndexes) throws StorageException {
		// re-check if we find existing index values a second time AFTER having obtained a lock
		List<byte[]> missingKeys = CollectionUtils.map(missingIndexes, keys::get);
		// Another writer may have stored some of these strings between the first lookup and
		// acquiring the lock, so they are read again and their existing ids kept.
		List<byte[]> missingValues = store.get(missingKeys);
		for (int i = 0; i < missingIndexes.size(); i++) {
			if (missingValues.get(i) != null) {
				values.set(missingIndexes.get(i), missingValues.get(i));
				missingIndexes.set(i, null);
			}
		}
		missingIndexes = CollectionUtils.filter(missingIndexes, Objects::nonNull);

		if (missingIndexes.isEmpty()) {
			// no indexes remaining that need inserting
			return;
		}

		// do the actual insertion of byte[] from the strings
		PairList<byte[], byte[]> toInsert = createDataForMissingIndexes(strings, keys, values, missingIndexes);

		store.put(toInsert);
	}

	/** Creates the returned data and a list of index-value pairs. */
	private PairList<byte[], byte[]> createDataForMissingIndexes(List<String> strings, List<byte[]> keys,
			List<byte[]> values,
			List<Integer> missingIndexes)
			throws StorageException {
		// New ids start one above the stored counter, which is zero when none exists, so the first
		// id ever issued is one.
		int currentId = getCurrentCounter();

		PairList<byte[], byte[]> toInsert = new PairList<>();
		Map<String, StorageAbbreviation> createdIds = new HashMap<>();
		for (Integer missingIndex : missingIndexes) {

			// strings occurring multiple times in the batch reuse the id created for their first occurrence
			String missingValue = strings.get(missingIndex);
			StorageAbbreviation id = createdIds.get(missingValue);
			if (id == null) {
				// Checked before incrementing so the counter never wraps past the largest int into
				// negative ids.
				if (currentId == Integer.MAX_VALUE) {
					throw new StorageException("Storing too many strings in this project. Running out of ids.");
				}
				currentId++;
				id = StorageAbbreviation.of(currentId);
				createdIds.put(missingValue, id);
			}

			byte[] value = id.toByteArray();
			values.set(missingIndex, value);
			toInsert.add(createIdToStringKey(id), StringUtils.stringToBytes(missingValue));
			toInsert.add(keys.get(missingIndex), value);
		}

		// Written in the same put as the new mappings, so the stored counter is the last id
		// issued.
		toInsert.add(ID_COUNTER_KEY, ByteArrayUtils.intToByteArray(currentId));
		return toInsert;
	}


	/** Returns the current counter for IDs. */
	private int getCurrentCounter() throws StorageException {
		byte[] value = store.get(ID_COUNTER_KEY);

		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	@Override
	public @NonNull String unabbreviate(StorageAbbreviation abbreviation) throws StorageException {
		long cacheKey = createCacheKey(abbreviation);

		String result = ID_TO_STRING_CACHE.getIfPresent(cacheKey);
		if (result != null) {
			return result;
		}

		result = unabbreviateViaIndex(List.of(abbreviation)).getFirst();
		ID_TO_STRING_CACHE.put(cacheKey, result);
		STRING_TO_ID_CACHE.put(createCacheKey(result), abbreviation);

		return result;
	}

	@Override
	public @NonNull List<String> unabbreviateAll(@NonNull Collection<@NonNull StorageAbbreviation> abbreviations)
			throws StorageException {
		List<String> result = new ArrayList<>(abbreviations.size());
		List<StorageAbbreviation> missingIds = new ArrayList<>();
		List<Integer> missingIdIndexes = new ArrayList<>();

		for (StorageAbbreviation abbreviation : abbreviations) {
			String cached = ID_TO_STRING_CACHE.getIfPresent(createCacheKey(abbreviation));
			if (cached == null) {
				// Records the position before adding the placeholder, so it equals that
				// placeholder's index.
				missingIdIndexes.add(result.size());
				result.add(null);
				missingIds.add(abbreviation);
			} else {
				result.add(cached);
			}
		}

		if (!missingIds.isEmpty()) {
			List<String> missingStrings = unabbreviateViaIndex(missingIds);
			for (int i = 0; i < missingIds.size(); i++) {
				String resolved = missingStrings.get(i);
				result.set(missingIdIndexes.get(i), resolved);
				ID_TO_STRING_CACHE.put(createCacheKey(missingIds.get(i)), resolved);
				STRING_TO_ID_CACHE.put(createCacheKey(resolved), missingIds.get(i));
			}
		}

		return result;
	}

	/** Finds the strings for the given IDs in the index. */
	private @NonNull List<String> unabbreviateViaIndex(List<StorageAbbreviation> ids) throws StorageException {
		if (store == null) {
			store = storageSystem.openStore(STRING_ABBREVIATION_INDEX_NAME);
		}
		List<byte[]> values = store.get(CollectionUtils.map(ids, StorageAbbreviator::createIdToStringKey));
		for (int i = 0; i < values.size(); i++) {
			// Every id handed out has a stored string, so a gap means the index is inconsistent
			// and no partial result is returned.
			if (values.get(i) == null) {
				throw new StorageException(("Did not find string for id %s in abbreviation index. This indicates "
						+ "a corrupt storage system!").formatted(ids.get(i)));
			}
		}

		// null values have been checked for above
		return CollectionUtils.map(values, StringUtils::bytesToString);
	}

	/** Creates a cache key based on the given abberviation. */
	private long createCacheKey(StorageAbbreviation abbreviation) {
		// Storage system id in the high 32 bits and abbreviation id in the low 32 bits keep ids
		// from different storage systems apart in the shared cache; for example system 2 and id 5
		// give 2 times 2 to the 32 plus 5.
		return (long) storageSystem.getStorageSystemId() << 32 | abbreviation.getId();
	}

	private StringWithStorageSystemId createCacheKey(String value) {
		return new StringWithStorageSystemId(value, storageSystem.getStorageSystemId());
	}

	/** Creates the index key for looking up the string of an id. */
	private static byte[] createIdToStringKey(StorageAbbreviation id) {
		// The leading zero byte separates id-to-string keys from string-to-id keys, which start
		// with one.
		return ByteArrayUtils.concat(new byte[] { 0 }, id.toByteArray());
	}

	/** Creates the index key for looking up the id of a string. */
	private static byte[] createStringToIdKey(String value) {
		return ByteArrayUtils.concat(new byte[] { 1 }, StringUtils.stringToBytes(value));
	}

	/**
	 * Clears all caches for all users. This means that also instances that do not directly affect the current
	 * {@link StorageAbbreviator} instances will lose the caches. Just don't do stupid things in tests.
	 */
	@TestOnly
	public static void clearCachesForTesting() {
		ID_TO_STRING_CACHE.invalidateAll();
		STRING_TO_ID_CACHE.invalidateAll();
	}

	/**
	 * Tuple of a String and a {@link org.solmerio.engine.persistence.store.IStorageSystem} id.
	 * <p>
	 * To prevent collisions between this cache and {@link #ID_TO_STRING_CACHE} we separate it out into a separate key
	 * class.
	 */
	private record StringWithStorageSystemId(String string, int storageSystemId) {
		/**
		 * Returns the estimated weight based on the length of the string an a reference to the storage system, which is
		 * an int.
		 */
		private int weight() {
			return string.length() + Integer.BYTES;
		}
	}

}
