package com.melnevo.index.repository.artifact_store;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalAnalysisArchive;
import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CollectionUtils.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for simple artifact store clients. This abstract class aggregates the commonalities.
 *
 * @param <T> the implementation of {@link ArtifactStoreRepositoryInfoBase}
 */
public abstract class SimpleArtifactStoreClientBase<T extends ArtifactStoreRepositoryInfoBase> {

	/**
	 * Upper bound for requests to the artifact store; subclasses use it, and it is not applied
	 * anywhere in this class.
	 */
	protected static final Duration TIMEOUT = Duration.ofMinutes(10);
	/** Datetime parser for timestamps as returned by the artifact store */
	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	/**
	 * Calls the given consumer with all non-directory entries of the archive (as identified by the repository and
	 * artifactPath parameters).
	 */
	public abstract void forEachEntryInArchive(String repository, String artifactPath,
											   BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer) throws RepositoryException, StorageException, ProjectConfigurationException;

	/**
	 * Consumes data from the given inputStream and consumes all non-directory entries inside the archive with the
	 * given consumer. Supports the extensions .zip, .tar, .tar.bz2/.tbz2 and .tar.gz/.tgz; for any other extension the
	 * stream is closed and an {@link IOException} is thrown.
	 */
	@VisibleForTesting
	public static void forEachEntryInArchiveStream(
			String contentUrl,
			InputStream inputStream,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws IOException, StorageException {
		// Only the URL suffix decides the format, never the content, so a stored archive must keep
		// its extension. The suffix check ignores case, so ".ZIP" and ".Tar.Gz" also match.
		String lowerCaseUrl = contentUrl.toLowerCase();
		if (lowerCaseUrl.endsWith(".zip")) {
			forEachEntryInZipStream(inputStream, consumer);
		} else if (lowerCaseUrl.endsWith(".tar")) {
			forEachEntryInTarStream(inputStream, consumer);
		} else if (StringUtils.endsWithOneOf(lowerCaseUrl, ".tar.bz2", ".tbz2")) {
			// ".tar.bz2" and ".tbz2" are unpacked with bzip2 first and then read as a plain tar
			// stream.
			forEachEntryInTarStream(new BZip2CompressorInputStream(inputStream), consumer);
		} else if (StringUtils.endsWithOneOf(lowerCaseUrl, ".tar.gz", ".tgz")) {
			forEachEntryInTarStream(new GzipCompressorInputStream(inputStream), consumer);
		} else {
			// Close here because no archive stream takes over the input, and no try-with-resources
			// would close it on this path.
			inputStream.close();
			throw new IOException("Unknown/unsupported archive file extension in archive " + contentUrl);
		}
	}

	/**
	 * Notice that the consumer must read the data of an entry from the given stream before the next entry is fetched.
	 */
	private static void forEachEntryInZipStream(
			InputStream dataStream,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws IOException, StorageException {
		// Closing the zip stream also closes the given data stream, so the caller must not reuse
		// it afterwards.
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(dataStream)) {
			for (ZipArchiveEntry zipEntry = zis.getNextZipEntry(); zipEntry != null;
					zipEntry = zis.getNextZipEntry()) {
				if (zipEntry.isDirectory()) {
					continue;
				}
				// The consumer gets the shared archive stream, positioned at this entry. Whatever
				// it leaves unread is skipped when the next entry is fetched.
				consumer.accept(zis, zipEntry);
			}
		}
	}

	/** See {@link #forEachEntryInZipStream} */
	private static void forEachEntryInTarStream(
			InputStream uncompressedStream,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws IOException, StorageException {
		// Closing the tar stream also closes any compressor stream wrapped around the input.
		try (TarArchiveInputStream tarStream = new TarArchiveInputStream(uncompressedStream)) {
			for (TarArchiveEntry tarEntry = tarStream.getNextTarEntry(); tarEntry != null;
					tarEntry = tarStream.getNextTarEntry()) {
				if (tarEntry.isDirectory()) {
					continue;
				}
				consumer.accept(tarStream, tarEntry);
			}
		}
	}

	/** Return all non-directory files in a given repository. */
	public abstract ItemQueryResultData findItems(T repositoryInfo, int maxItemCount)
			throws RepositoryException, ProjectConfigurationException, RescheduleRequestedException;

	/** Uploads the given archive to the given destination path. */
	public abstract void putArchive(String destinationPath, IOutgoingExternalAnalysisArchive archive)
			throws RepositoryException;

	/** Deletes the given archive */
	public abstract void deleteArchive(String repository, String externalFileStoreAddress) throws RepositoryException;

	/**
	 * Multiple copies of the same file (same full path) may be contained in the given items. Of these, only the one with
	 * the earliest creation timestamp is kept.
	 */
	@VisibleForTesting
	public static List<ItemData> filterDuplicateItems(ItemQueryResultData items) {
		// Keyed by full path, so "a" + "b/c" and "a/b" + "c" both map to "a/b/c" and are treated
		// as duplicates.
		Map<String, ItemData> itemByFullPath = new HashMap<>();
		items.forEach(item -> itemByFullPath.merge(item.getFullPath(), item, (item1, item2) -> {
			// On equal timestamps the entry already in the map wins, so ties keep the first one in
			// iteration order. An unknown timestamp (-1) is earlier than any parsed one and is
			// always kept.
			if (item1.getCreationTimestamp() <= item2.getCreationTimestamp()) {
				return item1;
			} else {
				return item2;
			}
		}));
		// The result follows HashMap order, not the input order.
		return new ArrayList<>(itemByFullPath.values());
	}

	/** Returns a list of branches that are stored in the repository */
	public abstract Set<String> fetchBranches(T repositoryInfo) throws RepositoryException, ProjectConfigurationException;

	/**
	 * Tries to connect to the artifact store to verify the connection works.
	 *
	 * @throws RepositoryException if a specific error could be detected.
	 */
	public abstract void testConnection(String username, String password)
			throws RepositoryException, ProjectConfigurationException;

	/** The file meta information of an archive stored in the artifact store. */
	public static class ItemData {

		/**
		 * These names are the JSON field names of the artifact store's item records; the same
		 * constants are used for the fields and the creator parameters.
		 */
		private static final String PATH_PROPERTY = "path";
		private static final String NAME_PROPERTY = "name";
		private static final String CREATED_PROPERTY = "created";
		private static final String SIZE_PROPERTY = "size";
		/** The relative (to the repository base) path to the archive. */
		@JsonProperty(PATH_PROPERTY)
		public final String path;

		/** The base path of the archive. */
		@JsonProperty(NAME_PROPERTY)
		public final String name;

		/** The created timestamp */
		@JsonProperty(CREATED_PROPERTY)
		private final String created;

		/**
		 * The JSON "size" field maps to the content length in bytes.
		 */
		@JsonProperty(SIZE_PROPERTY)
		private final long contentLength;

		/** The creation time in epoch milliseconds, or -1 if unknown. */
		private long creationTimestamp = -1;

		/**
		 * Used by Jackson when reading query results; "created" must be an ISO offset date-time
		 * such as "2020-01-02T03:04:05.000+01:00", or parsing throws.
		 */
		@JsonCreator
		public ItemData(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(NAME_PROPERTY) String name,
							   @JsonProperty(CREATED_PROPERTY) String created,
							   @JsonProperty(SIZE_PROPERTY) long contentLength) {
			this.path = path;
			this.name = name;
			this.created = created;
			this.contentLength = contentLength;
			// A missing "created" leaves the timestamp at -1.
			if (created != null) {
				creationTimestamp = Instant.from(DATE_FORMATTER.parse(created)).toEpochMilli();
			}
		}

		/** Creates the data from a deserialized source */
		private ItemData(String name, String path, long creationTimestamp, long contentLength) {
			this.name = name;
			this.path = path;
			this.creationTimestamp = creationTimestamp;
			this.created = null;
			this.contentLength = contentLength;
		}

		public long getContentLength() {
			return contentLength;
		}

		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		/**
		 * Example: path "libs/app" and name "a.zip" give "libs/app/a.zip".
		 */
		public String getFullPath() {
			return path + '/' + name;
		}

		@Override
		public String toString() {
			return "ItemData{" +
					"path='" + path + '\'' +
					", name='" + name + '\'' +
					", creationTimestamp='" + creationTimestamp + '\'' +
					'}';
		}

		/**
		 * Equality uses path, name and timestamp only. Items that differ only in size are equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ItemData itemData = (ItemData) o;
			return creationTimestamp == itemData.creationTimestamp && Objects.equals(path,
					itemData.path) && Objects.equals(name, itemData.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(path, name, creationTimestamp);
		}
	}

	/** A repository as described by its key. */
	public static class RepositoryData {

		public String key;
	}

	/**
	 * The items found by a query, together with the scan type they were collected for.
	 */
	public static class ItemQueryResultData implements Iterable<ItemData> {
		private static final String RESULTS_PROPERTY = "results";
		@JsonProperty(RESULTS_PROPERTY)
		public final List<ItemData> results;

		public EArtifactStoreScanType getScanType() {
			return scanType;
		}

		/**
		 * Defaults to an incremental scan, for instance when created by Jackson or by
		 * emptyResultData.
		 */
		private EArtifactStoreScanType scanType = EArtifactStoreScanType.INCREMENTAL_SCAN;

		@JsonCreator
		private ItemQueryResultData(@JsonProperty(RESULTS_PROPERTY) Collection<ItemData> results) {
			// Defensive copy; later changes to the caller's collection do not affect this result.
			this.results = new ArrayList<>(results);
		}

		public static ItemQueryResultData forIncrementalAdditiveScanWithAddedKeys(List<ItemData> addedKeys) {
			ItemQueryResultData itemData = new ItemQueryResultData(addedKeys);
			itemData.scanType = EArtifactStoreScanType.INCREMENTAL_ADDITIVE_SCAN;
			return itemData;
		}

		public static ItemQueryResultData forIncrementalScanWithAddedKeys(List<ItemData> addedKeys) {
			ItemQueryResultData itemData = new ItemQueryResultData(addedKeys);
			itemData.scanType = EArtifactStoreScanType.INCREMENTAL_SCAN;
			return itemData;
		}

		public static ItemQueryResultData forFullScanWithAllKeys(List<ItemData> allKeys) {
			ItemQueryResultData itemData = new ItemQueryResultData(allKeys);
			itemData.scanType = EArtifactStoreScanType.FULL_SCAN;
			return itemData;
		}

		public static ItemQueryResultData emptyResultData() {
			return new ItemQueryResultData(CollectionUtils.emptyList());
		}

		@Override
		public @NonNull Iterator<ItemData> iterator() {
			return results.iterator();
		}

		@Override
		public void forEach(Consumer<? super ItemData> action) {
			results.forEach(action);
		}

		@Override
		public Spliterator<ItemData> spliterator() {
			return results.spliterator();
		}

		public Stream<ItemData> stream() {
			return results.stream();
		}

		/**
		 * Binary layout: scan type ordinal, item count, then per item name, path, creation
		 * timestamp and content length. fromByteArray reads in exactly this order, so both must
		 * change together.
		 */
		public byte[] toByteArray() throws StorageException {
			StringPoolSerializer stringPoolSerializer = new StringPoolSerializer() {
				@Override
				protected void serializeData(DataOutputStream dos) throws IOException {
					// The ordinal is written but read back via fromSerializationId, so reordering
					// the enum constants breaks stored data unless that id equals the ordinal.
					dos.writeInt(scanType.ordinal());
					dos.writeInt(results.size());
					for (ItemData item : results) {
						writeString(item.name, dos);
						writeString(item.path, dos);
						dos.writeLong(item.creationTimestamp);
						dos.writeLong(item.contentLength);
					}
				}
			};
			// All strings must be registered in the pool before serialize runs, because
			// serializeData writes only references to them.
			for (ItemData item : results) {
				stringPoolSerializer.addString(item.name);
				stringPoolSerializer.addString(item.path);
			}
			return stringPoolSerializer.serialize();
		}

		/**
		 * Returns null for null input; an unknown scan type id makes orElseThrow fail.
		 */
		public static @Nullable ItemQueryResultData fromByteArray(byte @Nullable [] serializedData) {
			if (serializedData == null) {
				return null;
			}
			@Nullable
			ItemQueryResultData[] data = new ItemQueryResultData[]{null};
			StringPoolDeserializer deserializer = new StringPoolDeserializer() {
				@Override
				protected void deserializeData(DataInputStream din) throws IOException {
					EArtifactStoreScanType deserializedScanType =
							EArtifactStoreScanType.fromSerializationId(din.readInt()).orElseThrow();
					int size = din.readInt();
					List<ItemData> results = new ArrayList<>(size);
					for (int i = 0; i < size; i++) {
						String name = readString(din);
						String path = readString(din);
						long creationTimestamp = din.readLong();
						long contentLength = din.readLong();
						results.add(new ItemData(name, path, creationTimestamp, contentLength));
					}
					data[0] = new ItemQueryResultData(results);
					data[0].scanType = deserializedScanType;
				}
			};
			deserializer.deserialize(serializedData);
			return
					data[0];
		}

	}
}
