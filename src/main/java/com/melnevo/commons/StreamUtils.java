package com.melnevo.commons;

import com.google.common.io.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import org.solmerio.lib.commons.function.ConsumerWithException;

public class StreamUtils {

	private StreamUtils() {

	}

	/** Writes to the stream and returns how many bytes have been written. */
	public static long writeWithByteCounter(OutputStream content, ConsumerWithException<OutputStream, IOException> writeStream) throws IOException {
		// Closing the try also closes the wrapped stream, so the caller's stream is closed on
		// return or exception.
		try (CountingOutputStream counter = new CountingOutputStream(content)) {
			writeStream.accept(counter);
			// The count covers only bytes passed through the wrapper, not anything written to the
			// stream beforehand.
			return counter.getCount();
		}
	}
}
