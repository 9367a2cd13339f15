package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link Index} for all {@link RepositoryLogFileEntry}s.
 */
@Index(name = RepositoryLogFileIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED })
public class RepositoryLogFileIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** Name constant. */
	public static final String INDEX_NAME = "repository-log-file";

	/** Separator between the commit and the path in the key. */
	private static final byte[] PATH_SEPARATOR = { (byte) 0x00, (byte) 0xFF, (byte) 0x00 };

	/** Constructor. */
	public RepositoryLogFileIndex(IStore store) {
		super(store);
	}

	/** Inserts the given {@link RepositoryLogFileEntry}s into the index. */
	public void insertEntries(Collection<RepositoryLogFileEntry> entries) throws StorageException {
		PairList<byte[], byte[]> insertions = new PairList<>();
		for (RepositoryLogFileEntry entry : entries) {
			// Two entries with the same commit and path produce the same key.
			insertions.add(makeCommitKey(entry), StorageUtils.serialize(entry));
		}
		store.put(insertions);
	}

	/**
	 * Creates a key using a given {@link RepositoryLogFileEntry}.
	 *
	 * @param entry for which a key should be created
	 * @return newly created key
	 */
	private static byte[] makeCommitKey(RepositoryLogFileEntry entry) {
		return makeKey(entry.getCommit(), entry.getUniformPath());
	}

	/**
	 * Creates a composite key using a given {@link CommitDescriptor} and a
	 * uniform path to a resource. The key consists of the branch timestamp key
	 * of the given {@link CommitDescriptor}, followed by
	 * {@link #PATH_SEPARATOR} and the byte representation of the path.
	 *
	 * @param commit {@link CommitDescriptor} to be used for creating the key.
	 * @param path Prefix of uniform paths of resources to be included.
	 *
	 * @return newly created key
	 */
	private static byte[] makeKey(CommitDescriptor commit, String path) {
		// The path is not terminated, so scanning with this key acts as a prefix search over
		// paths.
		return ByteArrayUtils.concat(commit.toBranchTimestampKey(), PATH_SEPARATOR,
					StringUtils.stringToBytes(path));
	}

	/**
	 * Creates a composite key using a given {@link CommitDescriptor} and an
	 * empty path. The key consists of the branch timestamp key of the given
	 * {@link CommitDescriptor}, followed by {@link #PATH_SEPARATOR}.
	 *
	 * @param commit {@link CommitDescriptor} to be used for creating the key.
	 *
	 * @return newly created key
	 */
	private static byte[] makeKey(CommitDescriptor commit) {
		// An empty path leaves only the commit part and the separator, which selects every entry
		// of the commit.
		return makeKey(commit, "");
	}

	/**
	 * Returns a list of all {@link RepositoryLogFileEntry}s for the
	 * {@link CommitDescriptor}s and a path.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommitsAndPath(List<? extends CommitDescriptor> commits,
			String path) throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		// One prefix scan runs per commit. A path of "src/" matches both "src/a.java" and
		// "src/b/c.java".
		store.scan(CollectionUtils.map(commits, commit -> makeKey(commit, path)), callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns a set of all {@link CommitDescriptor}s that have repository log
	 * entries in the given paths. The provided commits are used as a filter.
	 */
	public Set<CommitDescriptor> getCommitsWithEntriesAtPaths(List<CommitDescriptor> commits,
			List<String> paths) throws StorageException {
		// The key list holds one key per commit-path pair, e.g. 3 commits and 2 paths give 6 keys.
		List<byte[]> keys = new ArrayList<>(commits.size() * paths.size());
		for (String path : paths) {
			keys.addAll(CollectionUtils.map(commits, commit -> makeKey(commit, path)));
		}
		Set<CommitDescriptor> keysFromStore = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Callbacks without a key or value contribute nothing.
				if (key == null || value == null) {
					return;
				}
				// The set is guarded in case the store invokes the callback from several threads.
				synchronized (keysFromStore) {
					keysFromStore.add(extractCommit(key));
				}
			}
		};
		store.scan(keys, callback);
		// Exceptions raised inside the callback are rethrown here, after the scan has finished.
		callback.throwCaughtException();
		// Each commit appears only once, even when several of its paths matched.
		return keysFromStore;
	}

	/**
	 * @return A list of all {@link RepositoryLogFileEntry}s to the given {@link
	 * 	CommitDescriptor}.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommit(CommitDescriptor commit) throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		store.scan(makeKey(commit), callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Retrieves and returns a list of all {@link RepositoryLogFileEntry}s to the given
	 * {@link Collection} of {@link CommitDescriptor}s.
	 *
	 * @param commits collection of commit descriptors for which to get the entries
	 * @return list of all entries to the given commits
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommits(Collection<CommitDescriptor> commits) throws StorageException {
		List<byte[]> commitsTimestamps = commits.stream()
				.map(RepositoryLogFileIndex::makeKey).collect(Collectors.toList());

		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		store.scan(commitsTimestamps, callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * @return All {@link RepositoryLogFileEntry}s for the given {@link
	 * 	CommitDescriptor} and path.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndPath(CommitDescriptor commit, String pathPrefix)
			throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		store.scan(makeKey(commit, pathPrefix), callback);
		return callback.getResultOrThrowException();
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// Keys are collected first and removed in one call after all branches have been scanned.
		List<byte[]> deleteKeys = Collections.synchronizedList(new ArrayList<>());

		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			String branchName = entry.getKey();

			// Range bounds are not relied on alone. Each key's decoded commit must be on a
			// rolled-back branch and strictly newer than that branch's target timestamp.
			Predicate<byte[]> isValidKey = (key) -> {
				CommitDescriptor targetCommit = extractCommit(key);
				return timestampByBranch.containsKey(targetCommit.getBranchName())
						&& targetCommit.getTimestamp() > timestampByBranch.get(targetCommit.getBranchName());
			};

			// The scan covers timestamps after the target up to Long.MAX_VALUE. For example,
			// rolling branch "main" back to 100 removes entries at timestamp 101 and later.
			store.scanKeys(makeKey(new CommitDescriptor(branchName, entry.getValue() + 1)), makeKey(new CommitDescriptor(branchName, Long.MAX_VALUE)), (key, value) -> {
				if (isValidKey.test(key)) {
					deleteKeys.add(key);
				}
			});

		}
		store.remove(deleteKeys);
	}

	/** @return All {@link RepositoryLogFileEntry}s in the index. */
	List<RepositoryLogFileEntry> getAllValues() throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		// An empty prefix scans the whole index.
		store.scan("", callback);
		return callback.getResultOrThrowException();
	}

	/** Extracts the commit from the given byte array key. */
	private static CommitDescriptor extractCommit(byte[] key) {
		// The first separator occurrence is taken as the split point, so the commit part of a key
		// must never contain the separator bytes.
		int index = ByteArrayUtils.indexOf(PATH_SEPARATOR, key, 0);
		CCSMAssert.isTrue(index >= 0, "Missing path separator in key!");
		byte[] commitPartOfKey = Arrays.copyOfRange(key, 0, index);
		return CommitDescriptor.fromBranchTimestampKey(commitPartOfKey);
	}
}
