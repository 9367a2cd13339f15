package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Class for uploading pre-commit information from the pre-commit hook to the
 * server.
 */
public class PreCommitUploadData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Map containing content per file */
	@JsonProperty("uniformPathToContentMap")
	private final HashMap<String, String> uniformPathToContentMap = new HashMap<>();

	/** UniformPaths of deleted files */
	@JsonProperty("deletedUniformPaths")
	private final HashSet<String> deletedUniformPaths = new HashSet<>();

	/**
	 * This object is not unused. Its whole purpose is to enable jackson
	 * serialization/de-serialization by providing a default no-arg
	 * constructor.
	 */
	@JsonCreator
	public PreCommitUploadData() {
		// This is only necessary because jackson (de-)serialization
	}

	/**
	 * {@link PreCommitUploadData} is still using {@link String}s for paths,
	 * even though {@link UniformPath} objects are used internally inside the
	 * respective preCommitAnalysis.
	 */
	public static PreCommitUploadData from(Map<String, String> uniformPathToContentMap,
			Collection<String> deletedUniformPaths) {
		// Each string path is converted to a UniformPath and then back again in the constructor.
		// The stored keys are therefore UniformPath#toString of the input, not necessarily the raw
		// strings. Content values pass through unchanged.
		return new PreCommitUploadData(
				CollectionUtils.map(uniformPathToContentMap, UniformPathCompatibilityUtil::convert, Function.identity()),
				CollectionUtils.map(deletedUniformPaths, UniformPathCompatibilityUtil::convert));
	}

	/** Creates a {@link PreCommitUploadData} object */
	public PreCommitUploadData(Map<UniformPath, String> uniformPathToContentMap,
			Collection<UniformPath> deletedUniformPaths) {

		for (Map.Entry<UniformPath, String> entry : uniformPathToContentMap.entrySet()) {
			UniformPath uniformPath = entry.getKey();
			String content = entry.getValue();
			// Paths whose toString is equal share one key, and only one content for them is kept.
			this.uniformPathToContentMap.put(uniformPath.toString(), content);
		}

		for (UniformPath uniformPath : deletedUniformPaths) {
			this.deletedUniformPaths.add(uniformPath.toString());
		}
	}

	/** Returns a map containing content per file */
	public UnmodifiableMap<String, String> getUniformPathToContentMap() {
		return CollectionUtils.asUnmodifiable(uniformPathToContentMap);
	}

	/** Returns a set of UniformPaths of deleted files */
	public UnmodifiableSet<String> getDeletedUniformPaths() {
		return CollectionUtils.asUnmodifiable(deletedUniformPaths);
	}

	/** Checks if object is valid */
	public boolean isValid() {
		return deletedUniformPaths != null && uniformPathToContentMap != null;
	}

	/** Checks if object is empty */
	public boolean isEmpty() {
		return deletedUniformPaths.isEmpty() && uniformPathToContentMap.isEmpty();
	}

	/**
	 * Returns <code>true</code> if this represents an deletion only upload,
	 * <code>false</code> if it additionally contains content or
	 * is {@link #isEmpty() empty}.
	 */
	public boolean isDeletionOnlyUpload() {
		// An empty upload gives false here, because at least one deletion is required.
		return !deletedUniformPaths.isEmpty() && uniformPathToContentMap.isEmpty();
	}

}
