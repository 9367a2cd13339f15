package org.solmerio.engine.index.resource.metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Compact binary serialization of metric values and {@link MetricDirectoryEntry}s for the metric indexes. Metric
 * values are stored with a type tag: null, doubles, longs and strings directly, all other (serializable) values with
 * Java serialization.
 */
public final class MetricsSerializationUtils {

	/** Tag of a null value. */
	private static final byte NULL_TAG = 0;

	/** Tag of a {@link Double}. */
	private static final byte DOUBLE_TAG = 1;

	/** Tag of a {@link Long}. */
	private static final byte LONG_TAG = 2;

	/** Tag of a {@link String}. */
	private static final byte STRING_TAG = 3;

	/** Tag of a value stored with Java serialization. */
	private static final byte SERIALIZED_TAG = 4;

	/** Not instantiable. */
	private MetricsSerializationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Writes the uniform path, the values and the child values of the entry. */
	public static void serializeMetricDirectoryEntry(MetricDirectoryEntry entry, DataOutputStream out)
			throws IOException {
		out.writeUTF(entry.getUniformPath());
		writeObjectArray(entry.getValues(), out);
		Map<String, Object[]> childMetrics = entry.getChildMetricsMap();
		out.writeInt(childMetrics.size());
		for (Map.Entry<String, Object[]> child : childMetrics.entrySet()) {
			out.writeUTF(child.getKey());
			writeObjectArray(child.getValue(), out);
		}
	}

	/** Reads an entry written by {@link #serializeMetricDirectoryEntry(MetricDirectoryEntry, DataOutputStream)}. */
	public static MetricDirectoryEntry deserializeMetricDirectoryEntry(DataInputStream in) throws IOException {
		MetricDirectoryEntry entry = new MetricDirectoryEntry(in.readUTF(), readObjectArray(in));
		int childCount = in.readInt();
		for (int i = 0; i < childCount; i++) {
			entry.setChildMetrics(in.readUTF(), readObjectArray(in));
		}
		return entry;
	}

	/** Writes the length and the values of the array (which may contain nulls). */
	public static void writeObjectArray(Object[] values, DataOutputStream out) throws IOException {
		out.writeInt(values.length);
		for (Object value : values) {
			writeObject(value, out);
		}
	}

	/** Reads an array written by {@link #writeObjectArray(Object[], DataOutputStream)}. */
	public static Object[] readObjectArray(DataInputStream in) throws IOException {
		Object[] values = new Object[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = readObject(in);
		}
		return values;
	}

	/** Writes a single value with its type tag. */
	private static void writeObject(Object value, DataOutputStream out) throws IOException {
		if (value == null) {
			out.writeByte(NULL_TAG);
		} else if (value instanceof Double doubleValue) {
			out.writeByte(DOUBLE_TAG);
			out.writeDouble(doubleValue);
		} else if (value instanceof Long longValue) {
			out.writeByte(LONG_TAG);
			out.writeLong(longValue);
		} else if (value instanceof String stringValue) {
			out.writeByte(STRING_TAG);
			out.writeUTF(stringValue);
		} else {
			out.writeByte(SERIALIZED_TAG);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream objectOut = new ObjectOutputStream(bytes)) {
				objectOut.writeObject(value);
			}
			out.writeInt(bytes.size());
			bytes.writeTo(out);
		}
	}

	/** Reads a single value written by {@link #writeObject(Object, DataOutputStream)}. */
	private static Object readObject(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
		case NULL_TAG:
			return null;
		case DOUBLE_TAG:
			return in.readDouble();
		case LONG_TAG:
			return in.readLong();
		case STRING_TAG:
			return in.readUTF();
		case SERIALIZED_TAG:
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			try (ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				return objectIn.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Unknown class of stored metric value", e);
			}
		default:
			throw new IOException("Unknown tag of stored metric value: " + tag);
		}
	}
}
