package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayOutputStream;
import java.io.UTFDataFormatException;

/** Encodes and decodes the "modified UTF-8" of Java's data streams (needed for strings longer than 65535 bytes). */
/* package */ final class ModifiedUtf8 {

	/** Utility class. */
	private ModifiedUtf8() {
	}

	/** Returns the encoding of the string. */
	/* package */ static byte[] encode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 0x0001 && c <= 0x007F) {
				out.write(c);
			} else if (c > 0x07FF) {
				out.write(0xE0 | (c >> 12));
				out.write(0x80 | ((c >> 6) & 0x3F));
				out.write(0x80 | (c & 0x3F));
			} else {
				out.write(0xC0 | (c >> 6));
				out.write(0x80 | (c & 0x3F));
			}
		}
		return out.toByteArray();
	}

	/** Returns the string of the encoding. */
	/* package */ static String decode(byte[] bytes) throws UTFDataFormatException {
		StringBuilder result = new StringBuilder(bytes.length);
		int i = 0;
		while (i < bytes.length) {
			int b = bytes[i] & 0xFF;
			if (b < 0x80) {
				result.append((char) b);
				i += 1;
			} else if ((b & 0xE0) == 0xC0 && i + 1 < bytes.length) {
				result.append((char) (((b & 0x1F) << 6) | (bytes[i + 1] & 0x3F)));
				i += 2;
			} else if ((b & 0xF0) == 0xE0 && i + 2 < bytes.length) {
				result.append((char) (((b & 0x0F) << 12) | ((bytes[i + 1] & 0x3F) << 6) | (bytes[i + 2] & 0x3F)));
				i += 3;
			} else {
				throw new UTFDataFormatException("Malformed modified UTF-8 at byte " + i);
			}
		}
		return result.toString();
	}
}
