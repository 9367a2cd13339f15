package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.bouncycastle.util.Arrays;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The temporary file index allows making available uploaded input streams for a
 * limited amount of time, for instance while a backup restore is running. This
 * is useful to avoid having to write the uploaded zip file to disk.
 *
 * Files are stored in individual chunks: The key of each chunk is the file name
 * concatenated with the chunk number.
 */
@Index(name = "temp-files")
public class TemporaryFileIndex extends IndexBase implements IGlobalIndex {

	/** The number of bytes per chunk. */
	private static final int CHUNK_SIZE_BYTES = 1024 * 1024; // 1MiB

	/** The ID used for the lock for the temporary file name. */
	private static final String TEMPORARY_FILE_NAME_LOCK = "temp-file-lock";

	public TemporaryFileIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns an {@link OutputStream} to write a file with the given name to this
	 * index.
	 */
	public OutputStream writeFile(String name) {
		return new TemporaryFileIndexOutputStream(name);
	}

	/**
	 * Returns an {@link InputStream} to read the contents of the file with the
	 * given name from this index.
	 */
	public InputStream readFile(String name) {
		return new TemporaryFileIndexInputStream(name);
	}

	/**
	 * Indicates whether a file with the given name exists in the temporary file
	 * index.
	 */
	public boolean fileExists(String name) throws StorageException {
		return store.get(makeChunkKey(name, 0)) != null;
	}

	/**
	 * Returns a name for a temporary file that does not yet exist in the store. The
	 * temporary file is added to the index. There is no guarantee about how long it
	 * will remain before it gets deleted, the caller should perform their work
	 * quickly to avoid discarding a file that has since been deleted by another
	 * thread.
	 */
	public String getTemporaryFileName() throws StorageException {
		Lock lock = store.obtainLock(TEMPORARY_FILE_NAME_LOCK);
		lock.lock();
		try {
			String name;
			do {
				name = UUID.randomUUID().toString();
			} while (fileExists(name));
			// An empty chunk 0 reserves the name, so other callers holding the lock cannot get the
			// same name.
			store.put(makeChunkKey(name, 0), new byte[0]);
			return name;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Deletes the file with the given name from the index.
	 */
	public void deleteFile(String name) throws StorageException {
		byte[] prefix = StringUtils.stringToBytes(name);
		List<byte[]> keys = CollectionUtils
				.filter(StorageUtils.listKeysStartingWith(prefix, store), key -> key.length == prefix.length + 4);
		store.remove(keys);
	}

	/**
	 * Creates the key for the chunk with the given index for the file with the
	 * given name.
	 */
	private static byte[] makeChunkKey(String name, int chunk) {
		// The chunk number goes after the name in 4 bytes, so every chunk key of a file is its
		// name plus 4 bytes.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(name), ByteArrayUtils.intToByteArray(chunk));
	}

	private final class TemporaryFileIndexOutputStream extends OutputStream {

		/** The name of the file that is being written. */
		private final String name;

		/** The current chunk. */
		private int chunk = 0;

		/** The contents of the current chunk. */
		private byte[] data = new byte[CHUNK_SIZE_BYTES];

		/** The index where the next byte will be written in {@link #data}. */
		private int dataIndex = 0;

		private TemporaryFileIndexOutputStream(String name) {
			this.name = name;
		}

		@Override
		public void write(int b) throws IOException {
			data[dataIndex] = (byte) b;
			dataIndex++;
			// A full chunk is stored right away, and the next byte then starts the next chunk.
			if (dataIndex == CHUNK_SIZE_BYTES) {
				flush();
			}
		}

		/**
		 * A partial chunk is stored under the current chunk key and not advanced, so a later flush
		 * or write overwrites it with the longer data.
		 */
		@Override
		public void flush() throws IOException {
			byte[] value = data;
			if (dataIndex < data.length) {
				value = Arrays.copyOf(data, dataIndex);
			}
			try {
				store.put(makeChunkKey(name, chunk), value);
			} catch (StorageException e) {
				throw new IOException(e);
			}
			// The chunk number advances only after a full chunk; for example, 2.5 MiB ends up as
			// chunks 0 and 1 with 1 MiB each and chunk 2 with 0.5 MiB.
			if (dataIndex == data.length) {
				dataIndex = 0;
				chunk++;
			}
		}

		@Override
		public void close() throws IOException {
			this.flush();
		}
	}

	private final class TemporaryFileIndexInputStream extends InputStream {

		/** The name of the file that is being read. */
		private final String name;

		/** The current chunk. */
		private int chunk = 0;

		/** The index where the next byte will be read in {@link #data}. */
		private int dataIndex = 0;

		/** The contents of the current chunk. */
		private byte[] data;

		private TemporaryFileIndexInputStream(String name) {
			this.name = name;
		}

		@Override
		public int read() throws IOException {
			if (data == null) {
				try {
					data = store.get(makeChunkKey(name, chunk));
				} catch (StorageException e) {
					throw new IOException(e);
				}
			}
			// A missing chunk 0 means the file does not exist, which reads as end of stream.
			if (data == null) {
				return -1;
			}
			// Only a full chunk of 1 MiB leads on to the next chunk; a missing or empty next chunk
			// ends the stream.
			if (dataIndex >= CHUNK_SIZE_BYTES) {
				chunk++;
				dataIndex = 0;
				try {
					data = store.get(makeChunkKey(name, chunk));
				} catch (StorageException e) {
					throw new IOException(e);
				}
				if (data == null || data.length == 0) {
					return -1;
				}
			}
			if (dataIndex >= data.length) {
				return -1;
			}
			// The mask returns the byte as a value from 0 to 255, so a byte of -1 is not mistaken
			// for end of stream.
			return data[dataIndex++] & 0xFF;
		}
	}

}
