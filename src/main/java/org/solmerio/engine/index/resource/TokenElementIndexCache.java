package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Cache implementation for the {@link TokenElementIndex}.
 */
public class TokenElementIndexCache extends ValueIndexCacheBase<TokenElementIndex, TokenElementInfo> {

	/** Create a new cache. */
	public TokenElementIndexCache(TokenElementIndex index, List<UniformPath> uniformPaths) throws StorageException {
		// All given paths are converted to strings and preloaded into the cache when it is
		// created.
		super(index, UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
	}

	/** Reads the {@link TokenElementInfo} for a given path. */
	@Override
	@Deprecated
	public TokenElementInfo getValue(String uniformPath) throws StorageException {
		// Kept only to override and deprecate the string variant; callers should use the
		// UniformPath-typed method below.
		return super.getValue(uniformPath);
	}

	/**
	 * Reads the cached {@link TokenElementInfo} for a given path.
	 */
	public TokenElementInfo getTokenElementInfo(UniformPath uniformPath) throws StorageException {
		// The string form of the path is the cache key, so it must match the form used when
		// preloading.
		return super.getValue(uniformPath.toString());
	}

	/**
	 * Convenience method that obtains a list of {@link TokenElementInfo} for the provided uniform paths.
	 * 
	 * @see TokenElementIndex#getValues(List)
	 */
	@Override
	@Deprecated
	public List<TokenElementInfo> getValues(List<String> uniformPaths) throws StorageException {
		// Deprecated in favour of the UniformPath-typed variant below.
		return super.getValues(uniformPaths);
	}

	/**
	 * Convenience method that obtains a list of {@link TokenElementInfo} for the provided uniform paths.
	 * 
	 * @see #getValues(List)
	 */
	public List<TokenElementInfo> getTokenElementInfos(List<UniformPath> uniformPaths) throws StorageException {
		// Same path-to-string conversion as in the constructor, so these keys hit the preloaded
		// entries.
		return super.getValues(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
	}
}
