package org.solmerio.engine.persistence.index.keyed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Encodes and decodes object column values stored in the index. The types of object columns are known from additional
 * out-of-band information, allowing for a debug-friendly serialization of scalar values, which are assumed to be the
 * vast majority. For lists and maps, values are written as byte arrays.
 */
public class KeyedObjectValueCodec {

	/** Log instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Marker for values constructed out of a list. Any byte value equal to that should be untouched. */
	private static final int LIST_MARKER = 1;

	/** Marker for values constructed out of a map. Any byte value equal to that should be untouched. */
	private static final int MAP_MARKER = 2;

	/** Instantiation not allowed. */
	private KeyedObjectValueCodec() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Store an object column value. */
	public static byte[] serialize(EKeyedObjectType type, @Nullable Object value) {
		// A null value is written as the empty value of the type, so a stored column value is
		// never null.
		Object valueToStore = Objects.requireNonNullElseGet(value, () -> KeyedObjectValues.getEmptyValue(type));

		if (type.isList()) {
			return serializeElements((Collection<?>) valueToStore);
		}

		if (type.isMap()) {
			return serializeEntries((Map<?, ?>) valueToStore);
		}

		// Scalars are stored as plain strings and deserialize reads back the whole array as a
		// string.
		return StringUtils.stringToBytes(valueToStore.toString());
	}

	/**
	 * Restore an object column value. Tolerate a stored value that does not hold the expected list or map, or is
	 * corrupted for some other reason: such a value is discarded, logged, and replaced by the empty value of the type.
	 */
	public static @Nullable Object deserialize(EKeyedObjectType type, byte @Nullable [] bytes) {
		if (bytes == null) {
			return null;
		}

		if (type.isScalar()) {
			return StringUtils.bytesToString(bytes);
		}

		try {
			try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
				if (type.isList()) {
					return deserializeElements(input);
				}

				return deserializeEntries(input);
			}
		} catch (IOException e) {
			// An unreadable list or map value becomes the empty value of the type, so one bad
			// entry cannot fail a whole query.
			LOGGER.debug("Ignoring a stored value that does not hold a {}: {}", type, e.getMessage());
			return KeyedObjectValues.getEmptyValue(type);
		}
	}

	/** Serialize the elements of an object column list value. */
	private static byte[] serializeElements(Collection<?> elements) {
		return write(output -> {
			// The leading marker byte lets readSize reject a map value read as a list and the
			// reverse.
			output.writeByte(LIST_MARKER);
			output.writeInt(elements.size());

			for (Object element : elements) {
				writeString(output, element);
			}
		});
	}

	/** Serialize the entries of an object column map value. */
	private static byte[] serializeEntries(Map<?, ?> entries) {
		return write(output -> {
			output.writeByte(MAP_MARKER);
			output.writeInt(entries.size());

			for (Map.Entry<?, ?> entry : entries.entrySet()) {
				writeString(output, entry.getKey());
				writeString(output, entry.getValue());
			}
		});
	}

	/** Deserialize the elements of an object column list value. */
	private static List<String> deserializeElements(DataInputStream input) throws IOException {
		// Each element needs at least a 4-byte length, so the divisor is 1 * 4.
		int size = readSize(input, LIST_MARKER, 1);
		List<String> elements = new ArrayList<>(size);

		for (int i = 0; i < size; ++i) {
			elements.add(readString(input));
		}
		return elements;
	}

	/** Deserialize the entries of an object column map value. */
	private static Map<String, String> deserializeEntries(DataInputStream input) throws IOException {
		// Each entry needs at least two 4-byte lengths, so the divisor is 2 * 4; entries come back
		// in key order.
		int size = readSize(input, MAP_MARKER, 2);
		Map<String, String> valuesByKey = new TreeMap<>();

		for (int i = 0; i < size; ++i) {
			valuesByKey.put(readString(input), readString(input));
		}
		return valuesByKey;
	}

	/**
	 * For a collection or map, verify the type marker and return the actual size, detecting an unreasonable one if
	 * present. The given tally and divisor must be consistent with those used in {@link #serializeEntries(Map)}.
	 */
	private static int readSize(DataInputStream input, int expectedTypeMarker, int valuesPerItem) throws IOException {
		int typeMarker = input.readByte();
		if (typeMarker != expectedTypeMarker) {
			throw new IOException("Expected the type marker " + expectedTypeMarker + " but found " + typeMarker);
		}

		int size = input.readInt();
		// The size bounds allocation: e.g. 40 bytes left allow at most 10 list elements or 5 map
		// entries, and a corrupt huge size fails here instead of exhausting memory.
		if (size < 0 || size > input.available() / (valuesPerItem * Integer.BYTES)) {
			throw new IOException("Implausible number of items: " + size);
		}
		return size;
	}

	/** Write a length-prefixed string representation of an object into the given output stream. */
	private static void writeString(DataOutputStream output, @Nullable Object value) throws IOException {
		// Null elements are written as the string "null", so they read back as that string and
		// never as null.
		byte[] bytes = StringUtils.stringToBytes(Objects.toString(value));
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	/**
	 * Read a length-prefixed string from the given input stream. A string is never {@code null}, even if it can be
	 * empty.
	 */
	private static String readString(DataInputStream input) throws IOException {
		int length = input.readInt();
		// A length larger than the remaining bytes means corruption and is rejected before
		// anything is read.
		if (length < 0 || length > input.available()) {
			throw new IOException("Implausible value length: " + length);
		}

		return StringUtils.bytesToString(input.readNBytes(length));
	}

	/** Create a byte array using a {@link DataOutputStream}. */
	private static byte[] write(IValueWriter writer) {
		var bytes = new ByteArrayOutputStream();
		try (DataOutputStream output = new DataOutputStream(bytes)) {
			writer.write(output);
		} catch (IOException e) {
			// Writing to an in-memory stream is not expected to fail, so the checked exception is
			// wrapped as unchecked.
			throw new UncheckedIOException(e);
		}

		return bytes.toByteArray();
	}

	/** A callback for writing a binary value. */
	private interface IValueWriter {

		/** Perform the write. */
		void write(DataOutputStream output) throws IOException;
	}
}
