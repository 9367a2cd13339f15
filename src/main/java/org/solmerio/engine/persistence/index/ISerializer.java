package org.solmerio.engine.persistence.index;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An object that provides serialization and deserialization methods between an
 * INTERNAL and an EXTERNAL form.
 */
public interface ISerializer<INTERNAL, EXTERNAL> {

	/** Converts an element from the INTERNAL to the EXTERNAL form. */
	@NonNull
	EXTERNAL serialize(@NonNull INTERNAL value) throws StorageException;

	/** Converts a collection of elements from the INTERNAL to the EXTERNAL form. */
	default @NonNull List<EXTERNAL> serializeAll(Collection<? extends @NonNull INTERNAL> values) throws StorageException {
		// Elements are mapped in iteration order, so the result list lines up index by index with
		// the input collection's iteration order.
		return CollectionUtils.mapWithException(values, this::serialize);
	}

	/** Converts an element from the EXTERNAL to the INTERNAL form. */
	@NonNull
	INTERNAL deserialize(@NonNull EXTERNAL value) throws StorageException;

	/** Converts a collection of elements from the EXTERNAL to the INTERNAL form. */
	default @NonNull List<INTERNAL> deserializeAll(Collection<? extends @NonNull EXTERNAL> value) throws StorageException {
		return CollectionUtils.mapWithException(value, this::deserialize);
	}

	/**
	 * Creates an ISerializer combining our ISerializer with the one given. The return value
	 * serializes between INTERNAL and NEXT.
	 */
	default <NEXT> ISerializer<INTERNAL, NEXT> andThen(ISerializer<EXTERNAL, NEXT> next) {
		// Serialization applies this serializer first and then next; deserialization runs in
		// reverse, undoing next before this one.
		return of(
				value -> next.serialize(serialize(value)),
				value -> deserialize(next.deserialize(value))
		);
	}

	/** Creates an ISerializer instance from the given functions. */
	static <INTERNAL, EXTERNAL> ISerializer<INTERNAL, EXTERNAL> of(
			FunctionWithException<INTERNAL, EXTERNAL, ? extends StorageException> serialize,
			FunctionWithException<EXTERNAL, INTERNAL, ? extends StorageException> deserialize
	) {
		Objects.requireNonNull(serialize, "serialize");
		Objects.requireNonNull(deserialize, "deserialize");

		// The returned serializer keeps only the two functions, so it is stateless and can be
		// shared wherever the functions themselves can be.
		return new ISerializer<>() {
			@NonNull
			@Override
			public EXTERNAL serialize(@NonNull INTERNAL value) throws StorageException {
				return serialize.apply(value);
			}

			@NonNull
			@Override
			public INTERNAL deserialize(@NonNull EXTERNAL value) throws StorageException {
				return deserialize.apply(value);
			}
		};
	}

	/**
	 * Creates an ISerializer combining the given ISerializer instances. The first one serializes between INTERNAL
	 * and INTERMEDIATE. The second one serializes between INTERMEDIATE and EXTERNAL. The return value serializes
	 * between INTERNAL and EXTERNAL.
	 */
	static <INTERNAL, INTERMEDIATE, EXTERNAL> ISerializer<INTERNAL, EXTERNAL> mapping(
			ISerializer<INTERNAL, INTERMEDIATE> internalToIntermediate,
			ISerializer<INTERMEDIATE, EXTERNAL> intermediateToExternal
	) {
		return internalToIntermediate.andThen(intermediateToExternal);
	}

	/** Converts between {@link Integer} and bytes. */
	static ISerializer<Integer, byte[]> forInteger() {
		return of(ByteArrayUtils::intToByteArray, ByteArrayUtils::byteArrayToInt);
	}

	/** Converts between {@link Long} and bytes. */
	static ISerializer<Long, byte[]> forLong() {
		return of(ByteArrayUtils::longToByteArray, ByteArrayUtils::byteArrayToLong);
	}

	/** Converts between {@link Serializable} and bytes. */
	static <T extends Serializable> ISerializer<T, byte[]> forSerializable() {
		return of(StorageUtils::serialize, StorageUtils::deserialize);
	}

	/**
	 * Converts between a {@link List} of {@link Serializable} elements and bytes. If the list is already
	 * {@link Serializable}, it is not modified. Otherwise, it is converted to an {@link ArrayList} for serialization.
	 *
	 * For other collection types, use the overloaded version with the mapper.
	 */
	static <T extends Serializable> ISerializer<List<T>, byte[]> forSerializableList() {
		return forSerializableList(ArrayList::new);
	}

	/**
	 * Converts between a {@link List} of {@link Serializable} elements and bytes. If the list is already
	 * {@link Serializable}, it is not modified. Otherwise, it is transformed using the given mapper.
	 */
	static <T extends Serializable, C extends List<T> & Serializable>
	ISerializer<List<T>, byte[]> forSerializableList(Function<List<T>, C> mapper) {
		// The intermediate form is Serializable, so a list that already is Serializable passes
		// through as the same instance and only other lists are copied by the mapper.
		return ISerializer.<List<T>, Serializable>of(
				value -> switch (value) {
					// A null list maps to null here instead of failing in the mapper.
					case null -> null;
					case Serializable serializable -> serializable;
					default -> mapper.apply(value);
				},
				List.class::cast
		).andThen(forSerializable());
	}

	/** Converts between {@link String} and bytes. */
	static ISerializer<String, byte[]> forString() {
		return of(StringUtils::stringToBytes, StringUtils::bytesToString);
	}

	/** Converts between {@link Enum} and bytes, using the name of the enum constant. */
	static <E extends Enum<E>> ISerializer<E, byte[]> forEnumName(Class<E> enumType) {
		Objects.requireNonNull(enumType, "enumType");
		Preconditions.checkArgument(enumType.isEnum(), "Provided type %s is no enum", enumType);
		// Names are stored, so reordering constants keeps stored data readable, but renaming or
		// removing a constant makes Enum.valueOf throw IllegalArgumentException.
		return ISerializer.<E, String>of(Enum::name, name -> Enum.valueOf(enumType, name)).andThen(forString());
	}

	/** Converts between {@link Enum} and bytes, using the ordinal of the enum constant. */
	static <E extends Enum<E>> ISerializer<E, byte[]> forEnumOrdinal(Class<E> enumType) {
		Objects.requireNonNull(enumType, "enumType");
		Preconditions.checkArgument(enumType.isEnum(), "Provided type %s is no enum", enumType);
		// The constants are read once here and reused for every deserialization.
		E[] enumConstants = enumType.getEnumConstants();
		return ISerializer.<E, Integer>of(Enum::ordinal, ordinal -> {
			// Stored ordinals depend on declaration order; inserting or reordering constants
			// silently maps old data to other constants, and only ordinals outside the range are
			// rejected.
			if (ordinal >= 0 && ordinal < enumConstants.length) {
				return enumConstants[ordinal];
			}

			throw new StorageException(
					"Deserialized ordinal (%d) is not available in enum class: %s".formatted(ordinal, enumType));
		}).andThen(forInteger());
	}

	/**
	 * Serializer between {@link String} and bytes using the given {@link IStorageAbbreviator}.
	 * <p>
	 * The serialized bytes are the abbreviation of the string, not an encoding of the string itself.
	 */
	static ISerializer<String, byte[]> abbreviatingStrings(IStorageAbbreviator abbreviator) {
		Objects.requireNonNull(abbreviator, "abbreviator");
		return new ISerializer<>() {

			@Override
			public byte @NonNull [] serialize(@NonNull String value) throws StorageException {
				return abbreviator.abbreviate(value).toByteArray();
			}

			@Override
			public @NonNull String deserialize(byte @NonNull [] value) throws StorageException {
				return abbreviator.unabbreviate(StorageAbbreviation.of(value));
			}

			// The bulk methods go through abbreviateAll and unabbreviateAll instead of the
			// per-element defaults, so a whole collection is handled in one abbreviator call.
			@Override
			public @NonNull List<byte @NonNull []> serializeAll(Collection<? extends @NonNull String> values) throws StorageException {
				return abbreviator.abbreviateAll(List.copyOf(values)).stream()
						.map(StorageAbbreviation::toByteArray).toList();
			}

			@Override
			public @NonNull List<@NonNull String> deserializeAll(Collection<? extends byte @NonNull []> value) throws StorageException {
				return abbreviator.unabbreviateAll(value.stream()
						.map(StorageAbbreviation::of).toList());
			}
		};
	}

	/** Serializes the given type as-is. */
	static <T> ISerializer<T, T> identity() {
		return of(FunctionWithException.identity(), FunctionWithException.identity());
	}
}
