package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.bouncycastle.util.Arrays;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global {@link IndexBase} that allows you to store and read from temporary
 * files. Upon closing the writing of a file, we update the
 * {@link TemporaryFileDescriptor} and calculate estimated size of the file.
 * When closing the reading of a file, we update the
 * {@link TemporaryFileDescriptor}'s last access time. Otherwise, the files are
 * handled like regular files.
 * <p>
 * Files will eventually be cleaned up by the
 * {@link TemporaryFileIndexCleanupTrigger} after some time when they haven't
 * been accessed.
 */
@Index(name = "temp-files")
public class TemporaryFileIndex extends IndexBase implements IGlobalIndex {

	/** The number of bytes per chunk */
	private static final int CHUNK_SIZE_BYTES = (int) ByteUnit.MEBIBYTES.toBytes(1);

	/** Key prefix for file descriptor entries */
	private static final byte[] FILE_DESCRIPTOR_PREFIX = { 0 };
	/** Key prefix for value entries */
	private static final byte[] VALUE_PREFIX = { 1 };

	/** The lock name that is used for generating unique temporary file names. */
	private static final String TEMPORARY_FILE_NAME_LOCK = "temp-file-lock";

	/**
	 * Constructor.
	 *
	 * @param store the store to be used by this index. Provided by the
	 *              {@link IndexLayer}.
	 */
	public TemporaryFileIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns an {@link OutputStream} for writing the given file name.
	 * <p>
	 * If an earlier version of the file with the same name exists, it is
	 * overwritten.
	 * <p>
	 * The caller is responsible for closing the stream once it is no longer needed,
	 * otherwise data will be lost.
	 */
	public OutputStream writeFile(@NonNull String fileName) {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "name"));
		return new TemporaryFileIndexOutputStream(fileName);
	}

	/**
	 * Returns an {@link InputStream} for reading the given file name.
	 * <p>
	 * The caller is responsible for closing the stream once it is no longer needed.
	 */
	public InputStream readFile(@NonNull String fileName) {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "name"));
		return new TemporaryFileIndexInputStream(fileName);
	}

	/** Returns the descriptions of the available temporary files. */
	public List<TemporaryFileDescriptor> listFiles() throws StorageException {
		ResultListCallback<TemporaryFileDescriptor> callback = new ResultListCallback<>();
		store.scan(FILE_DESCRIPTOR_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns the {@link TemporaryFileDescriptor} of the file with the given name,
	 * if it exists.
	 */
	public Optional<TemporaryFileDescriptor> getFileDescriptor(@NonNull String fileName) throws StorageException {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "fileName"));
		return Optional
				.ofNullable((TemporaryFileDescriptor) StorageUtils.deserialize(store.get(makeFileDescriptorKey(fileName))));
	}

	/** Returns whether a file with the given name exists. */
	public boolean fileExists(@NonNull String fileName) throws StorageException {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "name"));
		return store.get(makeFileDescriptorKey(fileName)) != null;
	}

	/**
	 * Generates and creates an unused file name for a temporary file.
	 */
	public String getTemporaryFileName() throws StorageException {
		// The store lock serializes name generation so two callers cannot both check and reserve
		// the same UUID.
		Lock lock = store.obtainLock(TEMPORARY_FILE_NAME_LOCK);
		lock.lock();
		try {
			String name;
			do {
				name = UUID.randomUUID().toString();
			} while (fileExists(name));

			Instant creationTime = DateTimeUtils.now();
			// stores an empty file descriptor to reserve the name, so other callers
			// can't get the name returned anymore
			storeFileDescriptor(new TemporaryFileDescriptor(name, creationTime, creationTime, 0));
			return name;
		} finally {
			lock.unlock();
		}
	}

	/** Deletes a file with the given name if it exists. */
	public void deleteFile(@NonNull String fileName) throws StorageException {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "fileName"));
		byte[] valuePrefix = ByteArrayUtils.concat(new byte[][] { VALUE_PREFIX, StringUtils.stringToBytes(fileName) });
		// content chunks are defined by appending a 4 byte int to the value prefix, so
		// constant length filtering should be safe enough
		List<byte[]> chunkContentKeys = CollectionUtils.filter(StorageUtils.listKeysStartingWith(valuePrefix, store),
				key -> key.length == valuePrefix.length + 4);
		// Chunks are removed before the descriptor, so a failure in between leaves a listed file
		// that a later delete can retry.
		store.remove(chunkContentKeys);
		store.remove(makeFileDescriptorKey(fileName));
	}

	private void storeFileDescriptor(TemporaryFileDescriptor fileDescriptor) throws StorageException {
		store.put(makeFileDescriptorKey(fileDescriptor.fileName()), StorageUtils.serialize(fileDescriptor));
	}

	/**
	 * The leading prefix byte separates descriptor keys from chunk keys, so scanning it lists only
	 * descriptors.
	 */
	private static byte[] makeFileDescriptorKey(String fileName) {
		return ByteArrayUtils.concat(new byte[][] { FILE_DESCRIPTOR_PREFIX, StringUtils.stringToBytes(fileName) });
	}

	private static byte[] makeChunkKey(String name, int chunk) {
		return ByteArrayUtils.concat(new byte[][] { VALUE_PREFIX, StringUtils.stringToBytes(name),
				ByteArrayUtils.intToByteArray(chunk) });
	}

	/** Stores information about a temporary file. */
	public record TemporaryFileDescriptor(
			@JsonProperty("fileName") @NonNull String fileName,
			@JsonProperty("creationTime") @NonNull Instant creationTime,
			@JsonProperty("lastAccessTime") @NonNull Instant lastAccessTime,
			@JsonProperty("estimatedSizeInMB") long estimatedSizeInMB
	) implements Serializable {
		/** Constructor. */
		public TemporaryFileDescriptor {
			CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "fileName"));
			CCSMAssert.isNotNull(creationTime, () -> String.format("Expected \"%s\" to be not null", "creationTime"));
			CCSMAssert.isNotNull(lastAccessTime,
					() -> String.format("Expected \"%s\" to be not null", "lastAccessTime"));
			// A descriptor whose access time precedes its creation time is rejected, which also
			// applies to the copies made below.
			if (lastAccessTime.isBefore(creationTime)) {
				throw new IllegalArgumentException(
						"lastAccessTime (%s) must not be before creationTime (%s)".formatted(
								lastAccessTime,
								creationTime
						));
			}
		}

		/** @return a copy of {@code this} with the last access time updated. */
		private TemporaryFileDescriptor withLastAccess(Instant lastAccess) {
			return new TemporaryFileDescriptor(fileName, creationTime, lastAccess, estimatedSizeInMB);
		}

		/** @return a copy of {@code this} with the last estimated size updated. */
		private TemporaryFileDescriptor withEstimatedSize(long estimatedSizeInMB) {
			return new TemporaryFileDescriptor(fileName, creationTime, lastAccessTime, estimatedSizeInMB);
		}
	}

	/**
	 * Data is buffered into 1 MiB chunks, each stored under its own key numbered from 0.
	 */
	private final class TemporaryFileIndexOutputStream extends OutputStream {

		/** The file name. */
		private final String name;

		/** The next chunk to write. */
		private int chunk = 0;

		/** The data of the current chunk. */
		private final byte[] data = new byte[CHUNK_SIZE_BYTES];

		/** The byte index in the current {@link #data} array. */
		private int dataIndex = 0;

		/** The file's creation time. */
		private final Instant creationTime = DateTimeUtils.now();

		private TemporaryFileIndexOutputStream(String name) {
			this.name = name;
		}

		@Override
		public void write(int b) throws IOException {
			data[dataIndex] = (byte) b;
			dataIndex++;
			if (dataIndex == CHUNK_SIZE_BYTES) {
				// A full chunk is written immediately, and flush then advances to the next chunk.
				flush();
			}
		}

		@Override
		public void flush() throws IOException {
			// The descriptor is written once on the first flush so the file exists before all data
			// is stored.
			if (chunk == 0) {
				// on the first flush, create a file descriptor
				updateFileDescriptor();
			}
			byte[] value = data;
			// A partial chunk is stored trimmed, and since the index is not reset, a later flush
			// rewrites the same chunk key with more bytes.
			if (dataIndex < data.length) {
				value = Arrays.copyOf(data, dataIndex);
			}
			try {
				store.put(makeChunkKey(name, chunk), value);
			} catch (StorageException e) {
				throw new IOException(e);
			}
			if (dataIndex == data.length) {
				dataIndex = 0;
				chunk++;
			}
		}

		@Override
		public void close() throws IOException {
			// write the remaining data, then update the descriptor with the final size
			flush();
			updateFileDescriptor();
		}

		private void updateFileDescriptor() throws IOException {
			try {
				// The size is the number of chunks in MiB, rounded up; example: 2.5 MiB gives
				// chunk 2 and an estimate of 3.
				int estimatedSizeInMB = chunk + 1;
				TemporaryFileDescriptor updatedDescriptor = getFileDescriptor(name)
						.map(descriptor -> descriptor.withEstimatedSize(estimatedSizeInMB))
						.orElseGet(() -> new TemporaryFileDescriptor(name, creationTime, creationTime, estimatedSizeInMB));
				storeFileDescriptor(updatedDescriptor);
			} catch (StorageException e) {
				throw new IOException(e);
			}
		}

	}

	private final class TemporaryFileIndexInputStream extends InputStream {

		/** The file name. */
		private final String name;

		/** The current chunk to read. */
		private int chunk = 0;

		/** The byte index in the current {@link #data} array. */
		private int dataIndex = 0;

		private byte[] data;

		private TemporaryFileIndexInputStream(String name) {
			this.name = name;
		}

		@Override
		public int read() throws IOException {
			// The first chunk is loaded lazily; a missing chunk 0 reads as an empty stream.
			if (data == null) {
				try {
					data = store.get(makeChunkKey(name, chunk));
				} catch (StorageException e) {
					throw new IOException(e);
				}
			}
			if (data == null) {
				return -1;
			}
			// Only a full 1 MiB chunk moves on to the next key; a shorter chunk marks the end of
			// the file.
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
			// Masking maps the signed byte to 0–255 so only -1 signals end of stream.
			return data[dataIndex++] & 0xff;
		}

		@Override
		public void close() throws IOException {
			// Closing refreshes the access time, which postpones cleanup even if nothing was read.
			updateFileDescriptorLastAccess();
		}

		private void updateFileDescriptorLastAccess() throws IOException {
			try {
				Optional<TemporaryFileDescriptor> fileDescriptor = getFileDescriptor(name);
				if (fileDescriptor.isPresent()) {
					// only update last access time if the file existed
					storeFileDescriptor(fileDescriptor.get().withLastAccess(DateTimeUtils.now()));
				}
			} catch (StorageException e) {
				throw new IOException(e);
			}
		}
	}
}
