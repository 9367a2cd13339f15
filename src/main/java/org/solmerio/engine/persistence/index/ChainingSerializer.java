package org.solmerio.engine.persistence.index;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Serializer that chains two delegates. Serialization applies the first delegate and then the second one,
 * deserialization applies them in reverse order.
 * Both deserialization and serialization of multiple objects are delegated to the bulk methods of the delegates.
 */
final class ChainingSerializer<IN, INTERMEDIATE, OUT> implements ISerializer<IN, OUT> {
	private final ISerializer<IN, INTERMEDIATE> first;
	private final ISerializer<INTERMEDIATE, OUT> second;

	/** Constructor. */
	public ChainingSerializer(ISerializer<IN, INTERMEDIATE> first, ISerializer<INTERMEDIATE, OUT> second) {
		this.first = Objects.requireNonNull(first, "first");
		this.second = Objects.requireNonNull(second, "second");
	}

	@Override
	public @NonNull List<IN> deserializeAll(Collection<? extends @NonNull OUT> value) throws StorageException {
		// each delegate has potential for optimization for multiple objects
		List<INTERMEDIATE> intermediate = second.deserializeAll(value);
		// Using the bulk methods of both delegates lets each apply its own optimization for many
		// objects.
		return first.deserializeAll(intermediate);
	}

	@Override
	public @NonNull IN deserialize(@NonNull OUT value) throws StorageException {
		INTERMEDIATE intermediate = second.deserialize(value);
		return first.deserialize(intermediate);
	}

	@Override
	public @NonNull List<OUT> serializeAll(Collection<? extends @NonNull IN> values) throws StorageException {
		// Serialization applies the first delegate, then feeds its output to the second, the
		// reverse of deserializeAll.
		List<INTERMEDIATE> intermediate = first.serializeAll(values);
		return second.serializeAll(intermediate);
	}

	@Override
	public @NonNull OUT serialize(@NonNull IN value) throws StorageException {
		INTERMEDIATE intermediate = first.serialize(value);
		return second.serialize(intermediate);
	}
}
