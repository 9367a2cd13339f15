package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index stores two different aspects of artifactory archives.
 * 
 * The first aspect is its contents, which is a key-value mapping from file paths
 * to contents. However, if multiple file paths contain the same content (for
 * example, if two versions of the same archive are present in the same
 * repository), this index deduplicates the content by storing content at keys
 * of the form, AKey(STORE): \x04 + SHA1(content).
 * 
 * The second aspect stored are commit points that contain archives. This
 * creates a mapping from AKey(STORE): <VERSION> to the sorted names of the
 * associated archives.
 * 
 * Note that any time we retrieve a mapping to the key of a content in this
 * index, we need two storage gets, as we first need to retrieve the content key
 * with one get and then use it to retrieve the content itself.
 * 
 * The index has to save the timestamp for each revision as well.
 */
@Index(name = "(dynamic)", options = {
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ArtifactoryArchiveIndex extends ProjectIndexWithDynamicNameBase {

	/** Index base name. */
	public static final String BASE_NAME = "artifactory-archive-content";

	/** Key prefix to map from revision to archive key. */
	private static final byte[] REVISION_TO_ARCHIVE_KEY_PREFIX = { 1 };

	/** Key prefix to indicate for an archive that it has been processed. */
	private static final byte[] ARCHIVE_PROCESSED_KEY_PREFIX = { 2 };

	/** Key prefix to map from revision and path to content key. */
	private static final byte[] PATH_KEY_PREFIX = { 3 };

	/** Key prefix to map from content SHA1 to content. */
	private static final byte[] CONTENT_KEY_PREFIX = { 4 };

	/** Key prefix to map from revision to timestamp. */
	private static final byte[] REVISION_TO_TIMESTAMP_KEY_PREFIX = { 5 };

	/** Constructor. */
	public ArtifactoryArchiveIndex(IStore store) {
		// The store is shared by every key kind; the one-byte prefixes keep each kind in its own
		// key range, so prefix scans never mix kinds.
		super(store);
	}

	/** Sets the archives for a given revision. Returns true if data changed. */
	public boolean updateArchivesForRevision(CommitTreeRevision revision, Collection<String> archives)
			throws StorageException {
		// The key depends only on the revision, so a second call for the same revision replaces
		// the earlier list instead of adding to it.
		byte[] key = makeRevisionToArchivesKey(revision);

		// sort to have a canonical representation
		ArrayList<String> sortedArtifacts = new ArrayList<>(CollectionUtils.sort(archives));
		// A missing row deserializes to null, which counts as changed, so the first registration
		// always writes and returns true.
		ArrayList<String> list = StorageUtils.deserializeStringList(store.get(key));
		// Comparing sorted lists means the same archives given in another order count as unchanged
		// and cause no write.
		if (list == null || !list.equals(sortedArtifacts)) {
			store.put(key, StorageUtils.serialize(sortedArtifacts));
			return true;
		}
		return false;
	}

	/**
	 * Returns the archives for the given revision or <code>null</code> if none
	 * have been registered.
	 */
	public List<String> getArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		return StorageUtils.deserializeStringList(store.get(makeRevisionToArchivesKey(revision)));
	}

	/**
	 * Checks whether the given archive has been processed (i.e. we've attempted
	 * to retrieve its contents in the past).
	 */
	public boolean isArchiveProcessed(String archiveName) throws StorageException {
		return store.get(makeArchiveProcessedKey(archiveName)) != null;
	}

	/**
	 * Mark the given archive as processed. This must be called even for
	 * archives that have no content so that we don't repeatedly fail to read the
	 * archive.
	 */
	public void setArchiveProcessed(String archiveName) throws StorageException {
		// Only the presence of the key is read back, so the value is irrelevant; the prefix byte
		// is reused as a small non-null payload.
		store.put(makeArchiveProcessedKey(archiveName), ARCHIVE_PROCESSED_KEY_PREFIX);
	}

	/**
	 * Stores a binary file's contents in the index under the given revision and
	 * path.
	 */
	public void setContent(CommitTreeRevision revision, String path, byte[] content) throws StorageException {
		// Store the content *once* per SHA1
		byte[] contentHash = Digester.getSHA1().digest(content);
		// Identical bytes give the same SHA1 and so the same key, so content shared by several
		// paths or revisions is stored once.
		byte[] contentKey = makeContentKey(contentHash);
		// Existing content is not rewritten, because bytes with the same hash are taken as
		// identical.
		if (store.get(contentKey) == null) {
			store.put(contentKey, content);
		}
		// Store a reference from revision and path to the contents
		store.put(makePathKey(revision, path), contentHash);
	}

	/** Retrieves content for the given revision and paths from the index. */
	public List<byte[]> getContent(CommitTreeRevision revision, List<String> paths) throws StorageException {
		// Lookups are batched: one multi-get for the path keys, then one for the content keys,
		// matching the two reads per path described for the class.
		List<byte[]> pathKeys = CollectionUtils.map(paths, path -> makePathKey(revision, path));
		// A path with no stored hash yields null here, which becomes the bare content prefix
		// rather than a failure, so that path's result may come back empty or null.
		List<byte[]> contentKeys = CollectionUtils.map(store.get(pathKeys), value -> makeContentKey(value));
		return store.get(contentKeys);
	}

	/**
	 * Retrieves all artifact paths available for the given revision, mapped to
	 * the SHA1 of their content.
	 */
	public Map<String, byte[]> getAllPathsForRevision(CommitTreeRevision revision) throws StorageException {
		// An empty path gives "\x03 + revision + \x03", which prefixes every path key of this
		// revision and only those, because of the closing separator.
		byte[] prefix = makePathKey(revision, "");

		final Map<String, byte[]> result = new HashMap<>();

		// The scan callback may run on several threads, so the HashMap is updated under a lock.
		store.scan(prefix, (key, value) -> {
			// Removing the prefix leaves only the relative path, e.g. key "\x03 + rev + \x03 +
			// lib/a.jar" gives "lib/a.jar".
			String path = StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length));
			synchronized (result) {
				result.put(path, value);
			}
		});

		return result;
	}

	/**
	 * Returns the server timestamp for when the given artifactory revision was
	 * created, or -1 if none is stored.
	 */
	public long getTimestampForRevision(String revision) throws StorageException {
		byte[] value = store.get(makeRevisionToTimestampKey(revision));
		if (value == null) {
			// -1 marks a missing timestamp, so -1 cannot be told apart from a stored value of -1.
			return -1L;
		}
		return ByteArrayUtils.byteArrayToLong(value);
	}

	/**
	 * Stores a mapping from revision to server timestamp of creation time. Any
	 * existing mapping is overridden.
	 */
	public void setTimestampForRevision(String revision, long timestamp) throws StorageException {
		store.put(makeRevisionToTimestampKey(revision), ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Returns the row key for the archives for the given revision. Format:
	 * <code>\x01 + revision.toStorageKey()</code>
	 */
	private static byte[] makeRevisionToArchivesKey(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(REVISION_TO_ARCHIVE_KEY_PREFIX, revision.toStorageKey());
	}

	/**
	 * Returns the key for indicating that the given archive has been processed.
	 * Format: <code>\x02 + archiveName</code>.
	 */
	private static byte[] makeArchiveProcessedKey(String archiveName) {
		return ByteArrayUtils.concat(ARCHIVE_PROCESSED_KEY_PREFIX, StringUtils.stringToBytes(archiveName));
	}

	/**
	 * Returns the row key for a path. Format:
	 * <code>\x03 + revision.toStorageKey() + \x03 + relativePath</code>
	 */
	private static byte[] makePathKey(CommitTreeRevision revision, String path) {
		// The second prefix byte separates revision and path, so a scan over one revision does not
		// pick up another revision whose key merely begins with the same bytes.
		return ByteArrayUtils.concat(PATH_KEY_PREFIX, revision.toStorageKey(), PATH_KEY_PREFIX,
				StringUtils.stringToBytes(path));
	}

	/**
	 * Returns the key to access contents with a given hash (or the row start if
	 * the hash is <code>null</code>). Format: <code>\x04 + SHA1(content)</code>
	 */
	private static byte[] makeContentKey(byte[] hash) {
		if (hash == null) {
			// The bare prefix lets getContent turn a missing path entry into a key instead of
			// throwing.
			return CONTENT_KEY_PREFIX;
		}
		return ByteArrayUtils.concat(CONTENT_KEY_PREFIX, hash);
	}

	/**
	 * Returns the row key for a revision and its corresponding timestamp.
	 * Format: <code>\x05 + revision</code>
	 */
	private static byte[] makeRevisionToTimestampKey(String revision) {
		return ByteArrayUtils.concat(REVISION_TO_TIMESTAMP_KEY_PREFIX, StringUtils.stringToBytes(revision));
	}
}
