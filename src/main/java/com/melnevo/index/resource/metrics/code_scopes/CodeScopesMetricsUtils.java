package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.index.resource.CodeScopesMappingIndex;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utilities related to code scope paths.
 */
public class CodeScopesMetricsUtils {

	/** The uniform path of the root of the code-scopes system. */
	public static final String CODE_SCOPES_ROOT_PATH = UniformPath.EType.CODE_SCOPES.getPrefix();

	/** Whether the given path is precisely the code scopes root path. */
	public static boolean isCodeScopesRootPath(String uniformPath) {
		// A trailing slash is stripped, so the root matches with or without one.
		return StringUtils.stripSuffix(uniformPath, "/").equals(CODE_SCOPES_ROOT_PATH);
	}

	/**
	 * Whether the given path references code scopes (including the code scope root path).
	 */
	public static boolean isCodeScopesPath(String uniformPath) {
		// A plain prefix test, so the root path itself also counts.
		return uniformPath.startsWith(CODE_SCOPES_ROOT_PATH);
	}

	/**
	 * Whether the given path is a code scope path that consists of exactly the code scopes root and the code scope
	 * name.
	 */
	public static boolean isCodeScopeBasePath(String uniformPath) {
		if (!isCodeScopesPath(uniformPath)) {
			return false;
		}
		String[] segments = UniformPathUtils.splitPath(uniformPath);
		// Exactly two segments: the code scopes root and the scope name.
		return segments.length == 2;
	}

	/**
	 * Removes the code scopes prefix ({@link #CODE_SCOPES_ROOT_PATH} and the code scope name) from the given path, if
	 * present. Leaves other paths unchanged. This can be used to map from paths in the code scopes system to regular
	 * resource paths again.
	 */
	public static String removeCodeScopesPathPrefix(String uniformPath) {
		if (!isCodeScopesPath(uniformPath)) {
			return uniformPath;
		}

		// The root has no scope name to strip, so it maps to the empty path.
		if (isCodeScopesRootPath(uniformPath)) {
			return "";
		}

		// Drops the root segment and the scope name segment.
		return UniformPathUtils.removeFirstSegments(uniformPath, 2);
	}

	/**
	 * Removes the root code scopes path fragments. See {@link #removeCodeScopesPathPrefix(String)}.
	 */
	public static UniformPath removeCodeScopesPathPrefix(UniformPath uniformPath) {
		// Paths with fewer than two segments have no scope name, so they are returned unchanged.
		if (!uniformPath.isCodeScopesPath() || uniformPath.getPathSegments().size() < 2) {
			return uniformPath;
		}
		// Skips the first segment, the scope name, and puts the rest under the code root.
		return UniformPath.codeRoot().resolve(uniformPath.getSubPath(1));
	}

	/**
	 * Extracts the code scope name for paths starting with the {@link #CODE_SCOPES_ROOT_PATH} --- if any. Does not
	 * check that the code scope name is valid.
	 */
	public static Optional<CodeScopeName> extractCodeScopeNameFromPath(String uniformPath) {
		if (!isCodeScopesPath(uniformPath)) {
			// no code scope path at all
			return Optional.empty();
		}

		String[] segments = UniformPathUtils.splitPath(uniformPath);
		// Fewer than two segments means there is no scope name segment.
		if (segments.length < 2) {
			// e.g. probably the root path
			return Optional.empty();
		}

		// The second segment is taken as the scope name without any validity check.
		return Optional.of(new CodeScopeName(segments[1]));
	}

	/**
	 * Returns all sub-paths in the same code scope as given path. Returns an empty set if the path is not a code scope
	 * path, and all mapped paths if the path contains no code scope name.
	 */
	public static Set<UniformPath> getAllSubPathsInSameCodeScope(CodeScopesMappingIndex codeScopesMappingIndex, String uniformPath) throws StorageException {
		if (!isCodeScopesPath(uniformPath)) {
			return CollectionUtils.emptySet();
		}

		Map<UniformPath, CodeScopeName> codeScopeMappings = codeScopesMappingIndex.getAllMappings();

		Optional<CodeScopeName> codeScopeName = extractCodeScopeNameFromPath(uniformPath);
		if (codeScopeName.isEmpty()) {
			// With no scope name, every mapped path counts as a sub-path.
			return codeScopeMappings.keySet();
		}

		// Sub-paths are matched as plain resource paths, so the code scope prefix is removed
		// first.
		UniformPath uniformPathWithoutCodeScope = UniformPathCompatibilityUtil.convert(removeCodeScopesPathPrefix(uniformPath));

		// match all entries with same code scope name and the same base path
		Set<UniformPath> codeScopeMappingsForSubPath = new HashSet<>();
		for (var entry : codeScopeMappings.entrySet()) {
			if (entry.getKey().hasAncestor(uniformPathWithoutCodeScope)
					&& entry.getValue().equals(codeScopeName.get())) {
				codeScopeMappingsForSubPath.add(entry.getKey());
			}
		}
		return codeScopeMappingsForSubPath;
	}
}
