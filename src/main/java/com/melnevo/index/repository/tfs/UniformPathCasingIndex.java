package com.melnevo.index.repository.tfs;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.ResultStringListCallback;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A set of uniform paths (using {@link UniformPathUtils}) stored under their lower-case form. The set is used to
 * determine the correct casing of changed files (e.g., after renaming a file 'a/B.java' to 'a/b.java'). In such cases
 * we look up the stored casing of the path, or of one of its parent paths, in this index.
 */
@Index(
	name = com.melnevo.index.repository.tfs.UniformPathCasingIndex.INDEX_NAME,
	options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class UniformPathCasingIndex extends IndexBase implements IProjectIndex {

	/** A map from uniform parent paths to their corresponding first child's casing. */
	private final Map<String, String> uniformParentPathCasingCache = new HashMap<>();

	/** Name of this index and its underlying store. */
	public static final String INDEX_NAME = "path-casing";

	/** Constructor. */
	public UniformPathCasingIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds paths to the index.
	 */
	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		for (String uniformPath : uniformPaths) {
			// Keys are lower-cased, so paths differing only in case overwrite each other. The last
			// one in iteration order wins.
			values.add(makeKey(uniformPath), makeValue(uniformPath));
		}
		store.putWithStrings(values);
	}

	/**
	 * Adds a uniform path to the index.
	 */
	public void addPath(String uniformPath) throws StorageException {
		store.putWithString(makeKey(uniformPath), makeValue(uniformPath));
	}

	/** Gets the cased uniform path for a given uniform path. */
	private String getPath(String uniformPath) throws StorageException {
		// A null result means the lower-case key is unknown.
		return StringUtils.bytesToString(store.getWithString(makeKey(uniformPath)));
	}

	/** Gets all the uniform paths starting with the given uniformPath and an arbitrary suffix. */
	private List<String> getPathsStartingWith(String uniformPath) throws StorageException {
		ResultStringListCallback callback = new ResultStringListCallback();
		// A prefix scan on the lower-cased key. It also matches siblings such as "a/bc" for "a/b",
		// since no separator is appended.
		store.scan(StringUtils.stringToBytes(makeKey(uniformPath)), callback);
		return callback.getResultOrThrowException();
	}

	/** Makes the byte value from the given uniform path. */
	private static byte[] makeValue(String uniformPath) {
		return StringUtils.stringToBytes(uniformPath);
	}

	/** Makes a key for the given uniform path. We use lower case to handle casing of files. */
	private static String makeKey(String uniformPath) {
		return uniformPath.toLowerCase();
	}

	/**
	 * Determines the uniform path with the proper casing depending on the change type and the existence of the given
	 * path in the index.
	 */
	public String getCasedPath(String path, ERepositoryChangeType changeType) throws RepositoryException {
		try {
			String casedPath = getPath(path);
			if (casedPath != null) {
				return casedPath;
			}

			// Only added files inherit a parent's stored casing. Edits and deletes of unknown
			// paths keep the given casing.
			if (changeType == ERepositoryChangeType.ADD) {
				String parent = UniformPathUtils.getParentPath(path);
				while (!StringUtils.isEmpty(parent)) {
					String prefixCased = determineCasedParentPath(parent);
					if (prefixCased != null) {
						// The stored casing is used for the deepest known parent, and the rest of
						// the path keeps its own casing. For example, for "a/b/New.java" where
						// "A/B" is stored, the result is "A/B/New.java".
						return prefixCased + path.substring(prefixCased.length());
					}

					parent = UniformPathUtils.getParentPath(parent);
				}
			}

			// If nothing is stored for the path or any parent, the input is returned unchanged.
			return path;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Determines the proper cased path depending on the first found child path. */
	private String determineCasedParentPath(String parent) throws StorageException {
		parent = makeKey(parent);
		// The cache is per instance and never invalidated, so paths added later do not change a
		// cached parent casing.
		if (uniformParentPathCasingCache.containsKey(parent)) {
			return uniformParentPathCasingCache.get(parent);
		}

		List<String> children = getPathsStartingWith(parent + "/");
		if (children.isEmpty()) {
			return null;
		}

		// The child's casing of the parent prefix is reused. The scan is by lower-case key, and
		// makeKey keeps length for these paths, so the prefix length matches the parent.
		String casedPath = children.get(0).substring(0, parent.length());
		uniformParentPathCasingCache.put(parent, casedPath);
		return casedPath;
	}
}
