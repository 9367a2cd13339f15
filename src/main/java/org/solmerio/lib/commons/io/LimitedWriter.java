package org.solmerio.lib.commons.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that passes at most a given number of characters to the wrapped writer; further characters are dropped.
 * {@link #toString()} returns the text of the wrapped writer (e.g. of a {@link java.io.StringWriter}).
 */
public class LimitedWriter extends Writer {

	/** The wrapped writer. */
	private final Writer delegate;

	/** The number of characters that may still be written. */
	private long remainingChars;

	/** Constructor. */
	public LimitedWriter(Writer delegate, long maxChars) {
		this.delegate = delegate;
		this.remainingChars = Math.max(0, maxChars);
	}

	/** {@inheritDoc} */
	@Override
	public void write(char[] buffer, int offset, int length) throws IOException {
		int passedLength = (int) Math.min(length, remainingChars);
		if (passedLength > 0) {
			delegate.write(buffer, offset, passedLength);
			remainingChars -= passedLength;
		}
	}

	/** Returns whether the limit has been reached, i.e. further characters are dropped. */
	public boolean isLimitReached() {
		return remainingChars == 0;
	}

	/** {@inheritDoc} */
	@Override
	public void flush() throws IOException {
		delegate.flush();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		delegate.close();
	}

	/** Returns the text of the wrapped writer. */
	@Override
	public String toString() {
		return delegate.toString();
	}
}
