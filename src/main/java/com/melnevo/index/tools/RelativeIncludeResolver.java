package com.melnevo.index.tools;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analyzes files and tries to find an entire path-tree for includes containing
 * file-contents and their detail objects (define-directives, paths, etc.).
 * 
 * Must be used deterministically, i.e., only call resolveInclude in a fixed
 * order or you get random results.
 */
public class RelativeIncludeResolver {

	/** Index lookup of included files for heuristic include resolving */
	private final BasicTokenElementIndex basicTokenElementIndex;

	/** Max. inclusion depth to analyze */
	private final int maximumInclusionDepth;

	/** Relative tree of included elements found during analysis */
	private final Map<String, BasicTokenElementInfo> relativeIncludes = new HashMap<>();

	/**
	 * Directories to be added to the PC-Lint call, determined by heuristic
	 * include resolving.
	 */
	private final Set<String> includeDirectories = new LinkedHashSet<>();

	/** Lookup for heuristic include resolving */
	private final FileIncludeLookup includeLookup;

	/**
	 * Constructor.
	 * 
	 * @param basicTokenElementIndex
	 *            Index used to resolve dependencies of the files
	 * @param initialInclusionDepth
	 *            Max. inclusion depth. Must be &gt; 0.
	 */
	public RelativeIncludeResolver(BasicTokenElementIndex basicTokenElementIndex,
			int initialInclusionDepth) throws StorageException {
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.maximumInclusionDepth = initialInclusionDepth;
		// The lookup is built once from every key in the index, which may be expensive for large
		// indexes.
		this.includeLookup = new FileIncludeLookup(basicTokenElementIndex.getAllKeys());
	}

	/** Getter. */
	public Collection<BasicTokenElementInfo> getIncludedElements() {
		return relativeIncludes.values();
	}

	/**
	 * Tries to resolve includes based on the include paths from the index of
	 * other header files and also relative paths.
	 */
	public void resolveIncludes(TokenElementInfo tokenElement, List<String> includedPaths)
			throws StorageException {
		// Absolute include paths are handled by PCLintExecutor as -I options; only relative ones
		// are resolved against the source file's location here.
		List<String> relativeIncludedPaths = CollectionUtils.filter(includedPaths,
				path -> !FileSystemUtils.isAbsolutePath(path));
		resolveIncludes(tokenElement, relativeIncludedPaths, maximumInclusionDepth);
	}

	/** Resolves includes from the include directives of the given file. */
	private void resolveIncludes(BasicTokenElementInfo tokenElement, List<String> includedPaths,
			int inclusionDepth) throws StorageException {
		// This depth limit is the only thing that stops recursion on include cycles that the
		// visited check misses.
		if (inclusionDepth <= 0) {
			return;
		}
		for (String line : StringUtils.splitLinesAsList(tokenElement.getText())) {
			// Skipping lines that don't start with # avoids running the regex on ordinary code.
			// Includes inside inactive #if blocks are still followed.
			if (!line.trim().startsWith("#")) {
				continue;
			}

			Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(line);
			if (!matcher.find()) {
				// load next line
				continue;
			}

			resolveInclude(tokenElement, includedPaths, matcher.group(1), inclusionDepth);
		}
	}

	/**
	 * Tries to resolve a single include using the specified include paths.
	 */
	private void resolveInclude(BasicTokenElementInfo tokenElement, List<String> includedPaths,
			String includedName, int inclusionDepth) throws StorageException {
		List<String> lookUpPaths = createLookUpPaths(tokenElement, includedName, includedPaths);
		for (String lookUpPath : lookUpPaths) {
			// Stopping at the first lookup path that was already resolved stops its subtree from
			// being processed again. Because results depend on which file reached it first, the
			// call order matters.
			if (relativeIncludes.containsKey(lookUpPath)) {
				// Skip any previously analysed includes
				break;
			}

			BasicTokenElementInfo includedTokenElement = basicTokenElementIndex.getValue(lookUpPath);
			if (includedTokenElement != null) {
				// The include is recorded before recursing, so a cycle back to this file stops at
				// the containsKey check.
				relativeIncludes.put(lookUpPath, includedTokenElement);
				// The includer's include paths are reused for nested headers, and each nested
				// level uses up one unit of depth.
				resolveIncludes(includedTokenElement, includedPaths, inclusionDepth - 1);
				break;
			}
		}
	}

	/**
	 * Returns include path information from the passed source file as well as
	 * the built absolute ones for reaching subdirectory include directories.
	 */
	private List<String> createLookUpPaths(BasicTokenElementInfo tokenElement, String includedName,
			List<String> includedPaths) {
		String basePath = tokenElement.getUniformPath();
		// Lookup order sets precedence: the directory of the including file comes first, then the
		// include paths, and the heuristic match last.
		String localIncludePath = UniformPathUtils.resolveRelativePath(basePath, includedName);

		List<String> lookUpPaths = new ArrayList<>();
		lookUpPaths.add(localIncludePath);
		for (String includedPath : includedPaths) {
			String baseWithIncludePath = UniformPathUtils.resolveRelativePath(basePath,
					includedPath);
			lookUpPaths
					.add(UniformPathUtils.resolveRelativePath(baseWithIncludePath, includedName));
		}

		String heuristicIncludePath = includeLookup.heuristicallyResolveInclude(
				tokenElement.getUniformPath(), includedName);
		if (heuristicIncludePath != null) {
			lookUpPaths.add(heuristicIncludePath);
			// The include name is stripped from the match, which leaves the directory to add. For
			// example, lib/inc/a/b.h with name a/b.h gives lib/inc/. The directory is recorded
			// even if an earlier lookup path wins.
			includeDirectories.add(StringUtils.stripSuffix(heuristicIncludePath, includedName));
		}

		return lookUpPaths;
	}

	/** Getter. */
	public Set<String> getIncludeDirectories() {
		return includeDirectories;
	}
}
