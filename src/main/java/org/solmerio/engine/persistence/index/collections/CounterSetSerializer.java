package org.solmerio.engine.persistence.index.collections;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Provides methods to serialize and deserialize a counter set based on abstract operations.
 * The operations {@link #elementAbbreviator} and {@link #elementUnabbreviator} are used to convert elements to integers
 * and back, allowing to serialize them efficiently.
 */
public class CounterSetSerializer<T> implements ISerializer<CounterSet<T>, byte[]> {

	/**
	 * The operation used to convert elements to integers.
	 */
	private final FunctionWithException<List<T>, List<Integer>, StorageException> elementAbbreviator;

	/**
	 * The operation used to convert integers back to elements.
	 */
	private final FunctionWithException<List<Integer>, List<T>, StorageException> elementUnabbreviator;

	/**
	 * Creates a new serializer with the given operations to convert elements to integers and back.
	 */
	public CounterSetSerializer(
			FunctionWithException<List<T>, List<Integer>, StorageException> elementAbbreviator,
			FunctionWithException<List<Integer>, List<T>, StorageException> elementUnabbreviator)
	{
		this.elementAbbreviator = elementAbbreviator;
		this.elementUnabbreviator = elementUnabbreviator;
	}

	@Override
	public byte @NonNull [] serialize(@NonNull CounterSet<T> value) throws StorageException {
		return serializeCounterSet(value, elementAbbreviator);
	}

	@Override
	public @NonNull CounterSet<T> deserialize(byte @NonNull [] value) throws StorageException {
		return deserializeCounterSet(value, elementUnabbreviator);
	}

	/**
	 * Serializes a counter set of integers. Use this for optimized serialization without
	 * abbreviation or unabbreviation.
	 */
	public static byte[] serializeCounterSet(CounterSet<Integer> counterSet) throws StorageException {
		// The cast passes the keys through unchanged, so the stored integers are the keys
		// themselves.
		return serializeCounterSet(counterSet, elements -> elements);
	}

	private static <E> byte[] serializeCounterSet(
			CounterSet<E> counterSet,
			FunctionWithException<List<E>, List<Integer>, StorageException> elementAbbreviator) throws StorageException {
		// The keys are copied into a list so that the key order and the abbreviated list stay
		// aligned by index.
		List<E> keys = List.copyOf(counterSet.getKeys());
		// Layout is total, pair count, then one (key, count) pair per key, each an int of 4 bytes;
		// 3 keys give 4 + 4 + 24 = 32 bytes.
		byte[] data = new byte[4 + 4 + keys.size() * 4 * 2];

		// use batch abbreviation for efficiency
		List<Integer> keysAbbreviated = elementAbbreviator.apply(keys);

		int offset = 0;
		ByteArrayUtils.putIntIntoByteArray(data, offset, counterSet.getTotal());
		offset += 4;
		ByteArrayUtils.putIntIntoByteArray(data, offset, keys.size());
		offset += 4;
		for (int i = 0; i < keys.size(); i++) {
			E key = keys.get(i);
			Integer keyAbbreviated = keysAbbreviated.get(i);
			int count = counterSet.getValue(key);
			ByteArrayUtils.putIntIntoByteArray(data, offset, keyAbbreviated);
			offset += 4;
			ByteArrayUtils.putIntIntoByteArray(data, offset, count);
			offset += 4;
		}
		return data;
	}

	/**
	 * Extracts the size of the counter set from the given serialized counter set in bytes.
	 */
	public static int deserializeCounterSetSize(byte[] data) {
		// Null or empty data reads as size 0, the same as an empty counter set.
		if (data == null || data.length == 0) {
			return 0;
		}
		// The first int of the layout is the total written by the serializer, not the number of
		// distinct keys.
		return ByteArrayUtils.getIntFromByteArray(data, 0);
	}

	/**
	 * Deserializes a counter set that was serialized by this serialization method.
	 */
	public static <T> CounterSet<T> deserializeCounterSet(
			byte[] data,
			FunctionWithException<List<Integer>, List<T>, StorageException> elementUnabbreviator) throws StorageException {
		// Null or empty data yields an empty counter set and the unabbreviator is not called.
		if (data == null || data.length == 0) {
			return CounterSet.empty();
		}
		// The pair count is derived from the array length, skipping the 8-byte header; 32 bytes
		// give (32 - 8) / 8 = 3 pairs. The stored pair count and total are not read here.
		int dataPairs = (data.length - 2 * 4) / (2 * 4);
		int offset = 8;
		PairList<Integer, Integer> abbreviated = new PairList<>();
		for (int i = 0; i < dataPairs; i++) {
			Integer abbreviatedKey = ByteArrayUtils.getIntFromByteArray(data, offset);
			offset += 4;
			int count = ByteArrayUtils.getIntFromByteArray(data, offset);
			offset += 4;
			abbreviated.add(abbreviatedKey, count);
		}
		CounterSet<T> result = new CounterSet<>();
		// use batch unabbreviation for efficiency
		List<T> unabbreviatedKeys = elementUnabbreviator.apply(abbreviated.extractFirstList());
		// The unabbreviated list must match the pair order, since counts are taken by the same
		// index.
		for (int i = 0; i < unabbreviatedKeys.size(); i++) {
			result.inc(unabbreviatedKeys.get(i), abbreviated.getSecond(i));
		}
		return result;
	}

}
