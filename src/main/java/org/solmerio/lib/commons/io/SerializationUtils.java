package org.solmerio.lib.commons.io;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/** Utility methods for serializing objects to and from byte arrays. */
public final class SerializationUtils {

	private SerializationUtils() {
		// utility class
	}

	/** Serializes the object with Java serialization. {@code null} is serialized as well. */
	public static byte[] serializeToByteArray(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/** Returns the bytes that the given writer writes to a fresh {@link ByteArrayDataOutput}. */
	public static <E extends Exception> byte[] serializeWith(ConsumerWithException<ByteArrayDataOutput, E> writer)
			throws E {
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		writer.accept(out);
		return out.toByteArray();
	}

	/** Reads the given bytes with the given reader, which gets them as {@link ByteArrayDataInput}. */
	public static <T, E extends Exception> T deserializeWith(byte[] bytes,
			FunctionWithException<ByteArrayDataInput, T, E> reader) throws E {
		return reader.apply(ByteStreams.newDataInput(bytes));
	}

	/** Deserializes an object written by {@link #serializeToByteArray(Serializable)}. */
	public static Object deserializeFromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}

	/**
	 * Returns a deep copy of the object made by serializing and deserializing it; classes are
	 * resolved with the given class loader. Failures (which mean the object is not fully
	 * serializable) are thrown as {@link IllegalStateException}.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T cloneBySerialization(T object, ClassLoader classLoader) {
		try {
			byte[] bytes = serializeToByteArray(object);
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass description)
						throws IOException, ClassNotFoundException {
					try {
						return Class.forName(description.getName(), false, classLoader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(description);
					}
				}
			}) {
				return (T) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Could not clone object of " + object.getClass() + " by serialization", e);
		}
	}
}
