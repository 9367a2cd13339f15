package org.solmerio.lib.commons.filesystem;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A stream reading a file that supports {@link #mark(int)} and {@link #reset()} without buffering: reset moves the
 * file position back to the marked one. The read limit of mark is not needed and ignored.
 */
public class MarkableFileInputStream extends FilterInputStream {

	/** The channel of the file. */
	private final FileChannel channel;

	/** The marked position. */
	private long markedPosition = 0;

	/** Constructor. */
	public MarkableFileInputStream(FileInputStream fileInputStream) {
		super(fileInputStream);
		this.channel = fileInputStream.getChannel();
	}

	/** {@inheritDoc} */
	@Override
	public boolean markSupported() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void mark(int readLimit) {
		try {
			markedPosition = channel.position();
		} catch (IOException e) {
			// mark cannot throw; a failing later reset reports the problem
			markedPosition = -1;
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void reset() throws IOException {
		if (markedPosition < 0) {
			throw new IOException("Could not determine the marked position in the file");
		}
		channel.position(markedPosition);
	}
}
