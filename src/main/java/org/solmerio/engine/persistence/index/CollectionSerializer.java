package org.solmerio.engine.persistence.index;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.jspecify.annotations.NonNull;

/**
 * Serializer for {@link Collection}s. It stores the number of elements, followed by the serialized elements one
 * after another, prepending each with its length to be able to deserialize them again.
 */
final class CollectionSerializer<COLLECTION extends Collection<ELEMENT>, ELEMENT> implements ISerializer<COLLECTION, byte[]> {
	private final ISerializer<ELEMENT, byte[]> elementSerializer;
	private final IntFunction<? extends COLLECTION> collectionFactory;

	/**
	 * @param elementSerializer A serializer for individual elements.
	 * @param collectionFactory A function that provides collection instances for a given size.
	 */
	CollectionSerializer(ISerializer<ELEMENT, byte[]> elementSerializer, IntFunction<? extends COLLECTION> collectionFactory) {
		this.elementSerializer = Objects.requireNonNull(elementSerializer, "elementSerializer");
		this.collectionFactory = Objects.requireNonNull(collectionFactory, "collectionFactory");
	}

	@Override
	public byte @NonNull [] serialize(@NonNull COLLECTION collection) throws StorageException {
		return SerializationUtils.serializeWith(out -> serializeTo(collection, out));
	}

	private void serializeTo(@NonNull COLLECTION collection, ByteArrayDataOutput out) throws StorageException {
		// Layout: element count, then per element its length and bytes. Example: elements of 3 and
		// 1 bytes give 4 + (4 + 3) + (4 + 1) = 16 bytes.
		out.writeInt(collection.size());
		for (byte[] serializedElement : elementSerializer.serializeAll(collection)) {
			out.writeInt(serializedElement.length);
			out.write(serializedElement);
		}
	}

	@Override
	public @NonNull COLLECTION deserialize(byte @NonNull [] value) throws StorageException {
		return SerializationUtils.deserializeWith(value, this::deserializeFrom);
	}

	private @NonNull COLLECTION deserializeFrom(ByteArrayDataInput in) throws StorageException {
		int size = in.readInt();
		// The factory receives the stored count so the collection can be sized up front.
		COLLECTION collection = collectionFactory.apply(size);
		List<byte[]> elementData = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			// Each element's length prefix decides how many bytes readFully consumes, keeping the
			// reader aligned for the next element.
			byte[] elementDatum = new byte[in.readInt()];
			in.readFully(elementDatum);
			elementData.add(elementDatum);
		}
		// Elements are deserialized in one bulk call and added in the order they were written.
		collection.addAll(elementSerializer.deserializeAll(elementData));
		return collection;
	}
}
