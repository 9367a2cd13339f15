package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indexes storing repository changes.
 */
public abstract class RepositoryChangeIndexBase extends IndexBase implements IRollbackableIndex {
  /** Separator between different fields of a key or value. */
  private static final String SEPARATOR = ";-;";

  /**
   * Key prefix used for all changed file entries. Only one is necessary as
   * scanning that prefix shows all entries.
   */
  private static final String FILES_KEY_PREFIX = "files:";

  /** Key prefix used for the rollback entries. */
  private static final byte[] ROLLBACK_KEY_PREFIX = StringUtils.stringToBytes("rollback:");

  /** Constructor. */
  public RepositoryChangeIndexBase(IStore store) {
    super(store);
  }

  /**
   * Builds a flat list of repository paths with revisions from a list of changed
   * file keys from the index. All elements of the key list must further start
   * with {@link #FILES_KEY_PREFIX}, all other elements are filtered out.
   */
  public static List<String> getPathAndRevisionsFromKeys(List<String> changeFileKeys) {
    return CollectionUtils.filterAndMap(changeFileKeys, key -> key.startsWith(FILES_KEY_PREFIX),
        key -> StringUtils.stripPrefix(key, FILES_KEY_PREFIX));
  }

  /**
   * Adds a list of change entries to the index.
   */
  public void addChangedFiles(List<RepositoryChangeEntry> changeEntries) throws StorageException {
    PairList<byte[], byte[]> entries = new PairList<>();

    for (RepositoryChangeEntry changeEntry : changeEntries) {

      // Save change info
      String originPath = changeEntry.getOriginPath();
      // The stored value is "<changeType>;-;<commit>", followed by
      // ";-;<originCommit>;-;<originPath>" for renames and copies. So a value has either two or
      // four fields, and buildEntry tells them apart by counting fields.
      String valueAsString = changeEntry.getChangeType().name() + SEPARATOR + changeEntry.getCommit();

      // Origin data is written only when originPath is set. getOriginCommit() is then dereferenced
      // as well, so it must be non-null whenever originPath is non-null.
      if (originPath != null) {
        valueAsString += SEPARATOR + changeEntry.getOriginCommit().toString() + SEPARATOR + originPath;
      }

      // Example: path "src/A.java", revision "r5", branch "main" gives the key
      // "files:src/A.java;-;r5;-;main". A path or revision containing ";-;" would be split at the
      // wrong place when read back.
      byte[] fileKey = StringUtils.stringToBytes(makeFileKey(changeEntry.getRepositoryPath(),
          changeEntry.getRevision(), changeEntry.getCommit().getBranchName()));
      entries.add(fileKey, StringUtils.stringToBytes(valueAsString));

      // Save rollback info
      entries.add(makeRollbackKey(changeEntry.getCommit(), fileKey), fileKey);
    }

    // Each change entry is written in the same put as its rollback entry. The rollback entry's
    // value is the file key, which is what lets performRollback and getEntriesForCommit find the
    // change entry again.
    store.put(entries);
  }

  /** Creates a rollback key for the given commit and file key. */
  private static byte[] makeRollbackKey(CommitDescriptor commit, byte[] fileKey) {
    // Layout: prefix, then branch/timestamp key, then the 16-byte MD5 of the file key. The digest
    // keeps different files of one commit apart at a fixed length. extractTimestampFromRollbackKey
    // and the length check in performRollback both depend on this exact layout.
    return ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, commit.toBranchTimestampKey(),
        Digester.createBinaryMD5Digest(fileKey));
  }

  /** Creates the key for an entry. */
  public static String makeFileKey(String repositoryPath, String revision, String branch) {
    return FILES_KEY_PREFIX + repositoryPath + SEPARATOR + revision + SEPARATOR + branch;
  }

  /**
   * Returns the entries for the given path and revision strings, looking up the
   * exact key for each item of the given list.
   * <p>
   * As this method uses multi-get, it is only usable for file keys created with
   * {@link #makeFileKey(String, String, String)} (since this method delegates to
   * the fast {@link IStore#getWithStrings(Iterable)}).
   * 
   * 
   * @return List of {@link RepositoryChangeEntry} for the found keys. If
   *         {@code preserveNull} is {@code true}, missing keys are represented by
   *         {@code null} entries, so the list corresponds to
   *         {@code pathAndRevisions}; otherwise missing keys are skipped.
   */
  public List<RepositoryChangeEntry> getEntries(List<String> pathAndRevisions, boolean preserveNull)
      throws StorageException {

    List<String> keys = new ArrayList<>();
    List<String> paths = new ArrayList<>();
    List<String> revisions = new ArrayList<>();

    for (String pathAndRevision : pathAndRevisions) {
      // Every item needs at least one separator, otherwise reading index 1 of the split fails.
      String revision = getRevisionPart(pathAndRevision);
      revisions.add(revision);
      String path = getPathPart(pathAndRevision);
      paths.add(path);
      // Items are expected to be file keys without the prefix (path;-;revision;-;branch), such as
      // those returned by getPathAndRevisionsFromKeys.
      keys.add(FILES_KEY_PREFIX + pathAndRevision);
    }

    List<byte[]> bytes = store.getWithStrings(keys);
    List<RepositoryChangeEntry> result = new ArrayList<>();
    // Results are matched to paths and revisions by index, so the store must return exactly one
    // slot per key, with null for missing keys.
    for (int i = 0; i < bytes.size(); ++i) {
      if (bytes.get(i) != null) {
        result.add(buildEntry(paths.get(i), revisions.get(i), bytes.get(i)));
      } else if (preserveNull) {
        result.add(null);
      }
    }
    return result;
  }

  /** Returns all files that have been changed in the given commit. */
  public List<RepositoryChangeEntry> getEntriesForCommit(CommitDescriptor commitDescriptor) throws StorageException {
    List<byte[]> filesKeys = new ArrayList<byte[]>();

    // Scanning rollback prefix plus this commit's branch/timestamp key yields only rollback
    // entries of this commit. Their values are the file keys.
    store.scan(ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, commitDescriptor.toBranchTimestampKey()),
        (key, value) -> {
          // The add is synchronized so the list stays consistent if the store calls the callback
          // concurrently.
          synchronized (filesKeys) {
            filesKeys.add(value);
          }
        });

    // values lines up index by index with filesKeys.
    List<byte[]> values = store.get(filesKeys);

    List<RepositoryChangeEntry> result = new ArrayList<>();
    for (int i = 0; i < filesKeys.size(); i++) {
      String keyString = StringUtils.bytesToString(filesKeys.get(i));
      // The split yields path, revision and branch; the branch part is not used.
      String[] pathAndRevision = StringUtils.stripPrefix(keyString, FILES_KEY_PREFIX).split(SEPARATOR);
      RepositoryChangeEntry entry = buildEntry(pathAndRevision[0], pathAndRevision[1], values.get(i));
      result.add(entry);
    }
    return result;
  }

  /** Returns the path part of a path and revision entry. */
  private static String getPathPart(String pathAndRevision) {
    // A limit of 2 makes everything before the first separator the path, even when later fields
    // contain more separators.
    return pathAndRevision.split(SEPARATOR, 2)[0];
  }

  /** Returns the revision part of a path and revision entry. */
  private static String getRevisionPart(String pathAndRevision) {
    // A limit of 3 isolates the second field, so the trailing branch is not included in the
    // revision.
    return pathAndRevision.split(SEPARATOR, 3)[1];
  }

  /** Builds a change entry from a path, a revision and the persisted value. */
  private static RepositoryChangeEntry buildEntry(String repositoryPath, String revision, byte[] valueBytes) {

    String valueAsString = StringUtils.bytesToString(valueBytes);
    String[] fields = valueAsString.split(SEPARATOR);

    ERepositoryChangeType changeType = EnumUtils.valueOf(ERepositoryChangeType.class, fields[0]);
    CommitDescriptor commit = CommitDescriptor.fromStringRepresentation(fields[1]);

    CommitDescriptor originCommit = null;
    String originPath = null;
    // Any field count other than 4 is read as "no origin".
    if (fields.length == 4) {
      originCommit = CommitDescriptor.fromStringRepresentation(fields[2]);
      originPath = fields[3];
    }

    return new RepositoryChangeEntry(repositoryPath, revision, changeType, commit, originPath, originCommit);
  }

  /**
   * Returns <b>all</b> change entries for the complete index. Do not use this
   * unless absolutely necessary!
   */
  public Set<RepositoryChangeEntry> getChanges() throws StorageException {
    // Duplicates collapse according to RepositoryChangeEntry equality. The callback is
    // synchronized because HashSet is not thread-safe.
    final Set<RepositoryChangeEntry> result = new HashSet<RepositoryChangeEntry>();

    store.scan(FILES_KEY_PREFIX, new IKeyValueCallback() {
      @Override
      public synchronized void callback(byte[] key, byte[] value) {
        String keyString = StringUtils.bytesToString(key);
        String pathAndRevision = StringUtils.stripPrefix(keyString, FILES_KEY_PREFIX);

        result.add(buildEntry(getPathPart(pathAndRevision), getRevisionPart(pathAndRevision), value));
      }
    });

    return result;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Note that this is relatively efficient, as it scans the custom rollback index
   * instead of the standard index.
   */
  @Override
  public void performRollback(Map<String, Long> preservedTimestampByBranch) throws StorageException {
    // Synchronized because the scan callback below appends to it.
    final List<byte[]> deleteKeys = Collections.synchronizedList(new ArrayList<byte[]>());

    for (String branchName : preservedTimestampByBranch.keySet()) {
      long preservedTimestamp = preservedTimestampByBranch.get(branchName);

      byte[] prefix = ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, StringUtils.stringToBytes(branchName));
      // Example: branch "main" gives 9 + 4 + 8 + 16 = 37 bytes. This assumes the branch/timestamp
      // key is the branch bytes followed by an 8-byte long.
      final int expectedKeyLength = prefix.length + Long.BYTES + 16;
      // we first check if the length matches, because the prefix scan may also
      // return keys of other branches whose names start with this branch name,
      // so we cannot rely on the prefix only.
      store.scan(prefix, (keyBytes, valueBytes) -> {
        if (keyBytes.length == expectedKeyLength) {
          long timestamp = extractTimestampFromRollbackKey(keyBytes);
          // Strictly greater: entries whose timestamp equals the preserved one are kept.
          if (timestamp > preservedTimestamp) {
            deleteKeys.add(keyBytes);   // the rollback info itself
            deleteKeys.add(valueBytes); // the change entry referenced
          }
        }
      });
    }
    // The remove call is skipped entirely when nothing is newer than the preserved timestamps.
    if (!deleteKeys.isEmpty()) {
      store.remove(deleteKeys);
    }
  }

  /** Extracts the timestamp value from a rollback key. */
  private static long extractTimestampFromRollbackKey(byte[] keyBytes) {
    // the timestamp (a long value which occupies 8 bytes) directly precedes the
    // 16-byte MD5 digest at the end of the key. This implementation is tightly
    // coupled with the makeRollbackKey() implementation.
    byte[] longBytes = Arrays.copyOfRange(keyBytes, keyBytes.length - 8 - 16, keyBytes.length - 16);
    // For a 37-byte key this reads bytes 13 to 20, which lie just before the 16-byte digest.
    return ByteArrayUtils.byteArrayToLong(longBytes);
  }

}
