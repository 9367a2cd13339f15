package org.solmerio.lib.commons.io;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.OptionalLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility methods for byte arrays. Numbers are encoded big-endian, so the byte order of encoded non-negative numbers
 * matches their numeric order.
 */
public final class ByteArrayUtils {

	/** The empty byte array. */
	public static final byte[] EMPTY_ARRAY = new byte[0];

	private ByteArrayUtils() {
		// utility class
	}

	/** Returns the concatenation of the given arrays. */
	public static byte[] concat(byte[]... arrays) {
		return concat(Arrays.asList(arrays));
	}

	/** Returns the concatenation of the given arrays, in iteration order. */
	public static byte[] concat(Collection<byte[]> arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/** Encodes the int as 4 bytes. */
	public static byte[] intToByteArray(int value) {
		byte[] result = new byte[Integer.BYTES];
		putIntIntoByteArray(result, 0, value);
		return result;
	}

	/** Decodes an int from exactly 4 bytes, as written by {@link #intToByteArray(int)}. */
	public static int byteArrayToInt(byte[] bytes) {
		Preconditions.checkArgument(bytes.length == Integer.BYTES, "Expected %s bytes but got %s", Integer.BYTES,
				bytes.length);
		return getIntFromByteArray(bytes, 0);
	}

	/** Decodes an int from the first 4 bytes of the array; further bytes are ignored. */
	public static int readIntFromStartOfArray(byte[] bytes) {
		return getIntFromByteArray(bytes, 0);
	}

	/** Decodes an int from the 4 bytes starting at the given offset. */
	public static int getIntFromByteArray(byte[] bytes, int offset) {
		return ByteBuffer.wrap(bytes, offset, Integer.BYTES).getInt();
	}

	/** Writes the int as 4 bytes into the array, starting at the given offset. */
	public static void putIntIntoByteArray(byte[] bytes, int offset, int value) {
		ByteBuffer.wrap(bytes, offset, Integer.BYTES).putInt(value);
	}

	/** Encodes the long as 8 bytes. */
	public static byte[] longToByteArray(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** Decodes a long from exactly 8 bytes, as written by {@link #longToByteArray(long)}. */
	public static long byteArrayToLong(byte[] bytes) {
		Preconditions.checkArgument(bytes.length == Long.BYTES, "Expected %s bytes but got %s", Long.BYTES,
				bytes.length);
		return getLongFromByteArray(bytes, 0);
	}

	/** Decodes a long from the 8 bytes starting at the given offset. */
	public static long getLongFromByteArray(byte[] bytes, int offset) {
		return ByteBuffer.wrap(bytes, offset, Long.BYTES).getLong();
	}

	/** Encodes the integers as 4 bytes each, one after another. */
	public static byte[] serializeIntegerList(List<Integer> values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.size() * Integer.BYTES);
		for (int value : values) {
			buffer.putInt(value);
		}
		return buffer.array();
	}

	/** Decodes the integers written by {@link #serializeIntegerList(List)}. */
	public static List<Integer> deserializeIntegerList(byte[] bytes) {
		Preconditions.checkArgument(bytes.length % Integer.BYTES == 0, "Length %s is no multiple of %s", bytes.length,
				Integer.BYTES);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		List<Integer> result = new ArrayList<>(bytes.length / Integer.BYTES);
		while (buffer.hasRemaining()) {
			result.add(buffer.getInt());
		}
		return result;
	}

	/** Returns whether the array starts with the given prefix. */
	public static boolean isPrefix(byte[] prefix, byte[] array) {
		if (prefix.length > array.length) {
			return false;
		}
		return Arrays.equals(prefix, 0, prefix.length, array, 0, prefix.length);
	}

	/** Returns the array without the given prefix; if the array does not start with it, the array is returned. */
	public static byte[] removePrefix(byte[] prefix, byte[] array) {
		if (!isPrefix(prefix, array)) {
			return array;
		}
		return Arrays.copyOfRange(array, prefix.length, array.length);
	}

	/**
	 * Returns the first index at or after {@code startIndex} where the pattern occurs in the array, or -1 if there is
	 * none.
	 */
	public static int indexOf(byte[] pattern, byte[] array, int startIndex) {
		for (int i = Math.max(startIndex, 0); i + pattern.length <= array.length; i++) {
			if (Arrays.equals(pattern, 0, pattern.length, array, i, i + pattern.length)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first index at or after {@code startIndex} where the pattern occurs entirely before
	 * {@code endIndex} (exclusive) in the array, or -1 if there is none.
	 */
	public static int indexOf(byte[] pattern, byte[] array, int startIndex, int endIndex) {
		int end = Math.min(endIndex, array.length);
		for (int i = Math.max(startIndex, 0); i + pattern.length <= end; i++) {
			if (Arrays.equals(pattern, 0, pattern.length, array, i, i + pattern.length)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Splits the array at each occurrence of the separator. Empty parts (e.g. before a leading separator) are
	 * dropped.
	 */
	public static List<byte[]> split(byte[] array, byte[] separator) {
		Preconditions.checkArgument(separator.length > 0, "Separator must not be empty");
		List<byte[]> result = new ArrayList<>();
		int start = 0;
		while (start <= array.length) {
			int end = indexOf(separator, array, start);
			if (end < 0) {
				end = array.length;
			}
			if (end > start) {
				result.add(Arrays.copyOfRange(array, start, end));
			}
			start = end + separator.length;
		}
		return result;
	}

	/**
	 * Returns the long stored in the given array (see {@link #longToByteArray(long)}), or an empty optional if the
	 * array is {@code null}.
	 */
	public static OptionalLong byteArrayToOptionalLong(byte[] bytes) {
		if (bytes == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(byteArrayToLong(bytes));
	}

	/** Returns the gzip compression of the bytes. */
	public static byte[] compress(byte[] bytes) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(result)) {
			out.write(bytes);
		} catch (IOException e) {
			// writing to memory does not fail
			throw new UncheckedIOException(e);
		}
		return result.toByteArray();
	}

	/**
	 * Returns the bytes of the gzip compression (see {@link #compress(byte[])}); {@code null} (no value, as value
	 * transforming stores pass for absent keys) stays {@code null}.
	 */
	public static byte[] decompress(byte[] compressed) throws IOException {
		if (compressed == null) {
			return null;
		}
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			return in.readAllBytes();
		}
	}

	/** Returns whether the bytes start with the signature of a ZIP archive ("PK\3\4"). */
	public static boolean startsWithZipMagicBytes(byte[] bytes) {
		return isPrefix(new byte[] { 0x50, 0x4B, 0x03, 0x04 }, bytes);
	}

	/**
	 * Splits the array at the occurrences of the separator into at most {@code limit} parts: the last
	 * part holds the rest of the array, including further separators. Unlike
	 * {@link #split(byte[], byte[])}, empty parts are kept.
	 */
	public static List<byte[]> split(byte[] array, byte[] separator, int limit) {
		Preconditions.checkArgument(separator.length > 0, "Separator must not be empty");
		Preconditions.checkArgument(limit > 0, "Limit must be positive");
		List<byte[]> result = new ArrayList<>();
		int start = 0;
		while (result.size() < limit - 1) {
			int end = indexOf(separator, array, start);
			if (end < 0) {
				break;
			}
			result.add(Arrays.copyOfRange(array, start, end));
			start = end + separator.length;
		}
		result.add(Arrays.copyOfRange(array, start, array.length));
		return result;
	}

	/** Returns the bytes as hexadecimal digits, two per byte, separated by blanks (e.g. "0a ff 10"). */
	public static String hexDump(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			if (result.length() > 0) {
				result.append(' ');
			}
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}
}
