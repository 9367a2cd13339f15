package com.melnevo.index.repository.git;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Persistent index which stores some additional information about a repository which are not currently provided by
 * other indices and do not really belong to any other information stored in a persistent context. Currently, stores
 * a mapping from commit name to its branch name as well as the timestamp of the latest gc call against the repository.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class GitRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** Base name of the index */
	public static final String BASE_NAME = "git-repository-infos";

	/** The key to store the branch info. The mapping is persisted as a {@link Map<String, String>} */
	private static final String BRANCHNAME_BY_COMMIT_NAME_KEY = "branch-names";

	/** Key used to store the time of the last gc call. */
	private static final String LAST_GC_CALL_INSTANT_KEY = "last-gc-call";

	/** The key used to store the oldest commit analyzed before calculating the pre-start buffer */
	private static final String PRE_START_ROOT_NODE_KEY = "pre-start-root-node";

	// Key for a serialized Boolean; when absent, isCommitTreeExpansionNeeded reports true, so a
	// missing entry forces an expansion.
	private static final String COMMIT_TREE_EXPANSION_NEEDED_KEY = "commit-tree-expansion-needed";

	/** The key used to store the hash of all refs present in the repository. */
	private static final String REFS_HASH_KEY = "refs-hash";

	/** The key used to store the instant of the last run of the commit tree expansion. */
	private static final String LAST_COMMIT_TREE_EXPANSION = "commit-tree-last-expanded";

	/** The key used to store the default branch name of the repository. */
	private static final String DEFAULT_BRANCH_KEY = "default-branch-name";

	/** The key used to store nodes that are in combination with their primary parent safe to process */
	private static final String NODES_SAFE_TO_PROCESS = "nodes-safe-to-process";

	// Lazily loaded cache of the stored branch mapping; null means not loaded yet or invalidated
	// by the last persist call.
	private Map<String, String> branchNamesByCommitName;

	/** Constructor */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Retrieves the branch and which contains the commit represented by the commit hash. */
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		// Repeated calls return the same cached map instance, so changes a caller makes to it are
		// visible to later callers until the next persist.
		if (branchNamesByCommitName != null) {
			return branchNamesByCommitName;
		}

		byte[] bytes = store.getWithString(BRANCHNAME_BY_COMMIT_NAME_KEY);

		// No stored entry yields null here, which is replaced by an empty map so callers never
		// receive null.
		branchNamesByCommitName = StorageUtils.<HashMap<String, String>>deserialize(bytes);
		if (branchNamesByCommitName == null) {
			branchNamesByCommitName = new HashMap<>();
		}
		return branchNamesByCommitName;
	}

	/** Stores a mapping between commit hashes and the branch it appears in. */
	public void persistBranchNamesByCommitName(Map<String, String> branchNamesByCommitName) throws StorageException {
		// A HashMap copy is serialized so the stored type matches the HashMap that the getter
		// deserializes, whatever Map type the caller passed.
		store.putWithString(BRANCHNAME_BY_COMMIT_NAME_KEY, StorageUtils.serialize(new HashMap<>(branchNamesByCommitName)));
		// Drops the cache so the next read reloads from the store instead of returning a stale or
		// caller-owned map.
		this.branchNamesByCommitName = null;
	}

	/** Retrieves the {@link Instant} of the latest "git gc" call. */
	public Optional<Instant> getLastGarbageCollectionInstant() throws StorageException {
		byte[] value = store.getWithString(LAST_GC_CALL_INSTANT_KEY);
		if (value == null) {
			return Optional.empty();
		}
		// The stored value is a long of epoch milliseconds, so sub-millisecond precision of the
		// stored Instant is lost.
		return Optional.of(Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(value)));
	}

	/** Stores the instant of the latest "git gc" call. */
	public void storeGarbageCollectionTimestamp(Instant instant) throws StorageException {
		store.putWithString(LAST_GC_CALL_INSTANT_KEY, ByteArrayUtils.longToByteArray(instant.toEpochMilli()));
	}

	/**
	 * Gets the oldest commit analyzed before calculating the pre-start buffer.
	 * Returns an empty optional if none is stored.
	 */
	public Optional<String> getPreStartRootNode() throws StorageException {
		byte[] value = store.getWithString(PRE_START_ROOT_NODE_KEY);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(StringUtils.bytesToString(value));
	}

	/** Stores the oldest commit analyzed before calculating the pre-start buffer. */
	public void storePreStartRootNode(String commitHash) throws StorageException {
		store.putWithString(PRE_START_ROOT_NODE_KEY, StringUtils.stringToBytes(commitHash));
	}

	/** Removes the pre-start root node property. */
	public void removePreStartRootNode() throws StorageException {
		store.removeWithString(PRE_START_ROOT_NODE_KEY);
	}

	/**
	 * Creates the store name of this index for the given repository identifier.
	 */
	public static String createIndexName(String repositoryIdentifier) {
		// For example, a repository identifier "repo1" gives the store name
		// "repo1-git-repository-infos".
		return repositoryIdentifier + "-" + GitRepositoryInfoIndex.BASE_NAME;
	}

	/**
	 * Indicates whether the commit representation of the index needs an expansion of unknown commits at the next content
	 * update.
	 */
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		store.putWithString(COMMIT_TREE_EXPANSION_NEEDED_KEY, StorageUtils.serialize(expansionNeeded));
	}

	/** Returns {@code true|false} if expansion is needed, else {@code true} as last resort. */
	public boolean isCommitTreeExpansionNeeded() throws StorageException {
		// A missing key deserializes to null, and true is then the conservative default, so an
		// expansion is done rather than skipped.
		Boolean expansionNeeded = StorageUtils.deserialize(store.getWithString(COMMIT_TREE_EXPANSION_NEEDED_KEY));
		return Optional.ofNullable(expansionNeeded).orElse(true);
	}

	/** Stores the {@link Instant} of the last call of the commit expansion. */
	public void setLastCommitTreeExpansion(Instant lastCommitTreeExpansion) throws StorageException {

		store.putWithString(LAST_COMMIT_TREE_EXPANSION,
				ByteArrayUtils.longToByteArray(lastCommitTreeExpansion.toEpochMilli()));
	}

	/** Gets the {@link Instant} of the last call of the commit expansion. */
	public Optional<Instant> getLastCommitTreeExpansion() throws StorageException {
		byte[] value = store.getWithString(LAST_COMMIT_TREE_EXPANSION);
		// A missing entry gives an empty Optional; otherwise the bytes are read as epoch
		// milliseconds, matching the setter.
		return Optional.ofNullable(value).map(ByteArrayUtils::byteArrayToLong).map(Instant::ofEpochMilli);
	}

	/** Stores the default branch name */
	public void setPreviousDefaultBranchName(String defaultBranch) throws StorageException {
		store.putWithString(DEFAULT_BRANCH_KEY, StringUtils.stringToBytes(defaultBranch));
	}

	/** Gets the previous default branch name. */
	public Optional<String> getPreviousDefaultBranchName() throws StorageException {
		// Absent and stored values both pass through bytesToString, so an absent key gives an
		// empty Optional only if that conversion returns null.
		return Optional.ofNullable(StringUtils.bytesToString(store.getWithString(DEFAULT_BRANCH_KEY)));
	}

	/** Clears the store */
	public void clearStore() throws StorageException {
		// The empty prefix matches every key, so this removes all entries of this index, including
		// the branch mapping in the store.
		store.removeByPrefix(new byte[0]);
		this.branchNamesByCommitName = null;
	}

	/** Sets the hash of all refs od the repository */
	public void setRefsHash(byte[] refsHash) throws StorageException {
		store.putWithString(REFS_HASH_KEY, refsHash);
	}

	/** Gets the hash of all refs pf the repository */
	public byte[] getRefsHash() throws StorageException {
		return store.getWithString(REFS_HASH_KEY);
	}

	/** Stores the bfs safe nodes of a repo */
	public void setNodesSafeToProcess(HashSet<String> nodesCheckedForHugeDiff) throws StorageException {
		// Serialized as a HashSet so the getter can deserialize it straight back to the same type.
		store.putWithString(NODES_SAFE_TO_PROCESS, StorageUtils.serialize(nodesCheckedForHugeDiff));
	}

	/** Getter for bfs safe nodes */
	public HashSet<String> getNodesSafeToProcess() throws StorageException {
		byte[] value = store.getWithString(NODES_SAFE_TO_PROCESS);
		if (value == null) {
			// No stored set gives a new empty set, never null.
			return new HashSet<>();
		}
		return StorageUtils.deserialize(value);
	}

	// A rollback removes only the expansion flag and the refs hash; the flag then reads as true
	// and the refs hash as null, so the next update re-expands the commit tree. All other entries
	// are kept.
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Resets the commit tree expansion flag and the refs hash.
		store.removeWithStrings(Arrays.asList(COMMIT_TREE_EXPANSION_NEEDED_KEY, REFS_HASH_KEY));
	}
}
