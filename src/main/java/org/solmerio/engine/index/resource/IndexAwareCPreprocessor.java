package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.EmptyMacroProvider;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.OverlayMacroProvider;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This {@link CPreprocessor} implementation uses a token index to look up
 * header files referenced by include statements.
 */
public class IndexAwareCPreprocessor extends CPreprocessor {

	/** The include path of the file. */
	private final List<String> includePath;

	/** The file for which macros are calculated. */
	private final BasicTokenElementInfo tokenElementInfo;

	/** Path lookup index. */
	private final FileIncludeLookup includeLookup;

	/** Logger instance. */
	private final ISolmeRioLogger logger;

	/**
	 * This variable contains uniform path of all files, which were not found in
	 * the index.
	 */
	private final Set<String> nonExistingPaths;

	/**
	 * Map containing the preprocessor sub tree for a particular file path
	 * (uniform path string as key). This acts as an in-memory cache for headers
	 * that appear often in the index (e.g., standard headers).
	 */
	private final Map<String, List<IToken>> cachedTokens;

	/** Input index to look up the include files from. */
	private final BasicTokenElementIndex inputIndex;

	/** Constructor. */
	public IndexAwareCPreprocessor(BasicTokenElementInfo tokenElementInfo,
			FileIncludeLookup includeLookup,
			DefinitionsDetail globalMacroDefinitions, ISolmeRioLogger logger,
			Set<String> nonExistingPaths, Map<String, List<IToken>> cachedTokens, BasicTokenElementIndex inputIndex) {
		// The macro provider must exist before the superclass is built, so it is assembled by a
		// static helper.
		super(buildMacroProvider(tokenElementInfo, globalMacroDefinitions));

		this.includePath = buildIncludePath(tokenElementInfo);
		this.tokenElementInfo = tokenElementInfo;
		this.includeLookup = includeLookup;
		this.logger = logger;
		this.nonExistingPaths = nonExistingPaths;
		this.cachedTokens = cachedTokens;
		this.inputIndex = inputIndex;
	}

	/** Builds the macro provider for the given file. */
	private static OverlayMacroProvider buildMacroProvider(
			BasicTokenElementInfo tokenElementInfo,
			DefinitionsDetail globalMacroDefinitions) {
		OverlayMacroProvider macroProvider = new OverlayMacroProvider(
				new EmptyMacroProvider());
		DefinitionsDetail localMacroDefinitions = tokenElementInfo
				.getFirstDetailOfType(DefinitionsDetail.class);
		// Global definitions go in first so that local definitions of the same name, defined
		// afterwards, take effect.
		insertDefinitionsDetail(globalMacroDefinitions, macroProvider);
		insertDefinitionsDetail(localMacroDefinitions, macroProvider);
		return macroProvider;
	}

	/** Builds the include path and returns the {@link List}. */
	private static List<String> buildIncludePath(
			BasicTokenElementInfo tokenElementInfo) {

		List<String> includePath = new ArrayList<String>();
		IncludePathDetail includeDetail = tokenElementInfo
				.getFirstDetailOfType(IncludePathDetail.class);
		// Without an include path detail the list stays empty, which switches lookup to the
		// heuristic resolver.
		if (includeDetail != null) {
			includePath.addAll(includeDetail.getIncludePath());
		}
		return includePath;
	}

	/** Inserts single DefinitionsDetail to a macro provider */
	private static void insertDefinitionsDetail(DefinitionsDetail defines,
			OverlayMacroProvider macroProvider) {
		// A file without its own definitions detail, or no global definitions, leaves the provider
		// unchanged.
		if (defines == null) {
			return;
		}

		for (Map.Entry<String, String> definition : defines
				.getDefinitions().entrySet()) {
			macroProvider.define(definition.getKey(), definition.getValue());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath,
			String includedName) {

		List<String> lookupPaths = calculateLookupPaths(includingUniformPath,
				includedName);

		List<IncludedTokens> uniformPathAndTokenLists;
		try {
			uniformPathAndTokenLists = getUniformPathTokenLists(lookupPaths);
		} catch (StorageException e) {
			// An index failure degrades to an empty include instead of aborting preprocessing of
			// the including file.
			logger.error("Failed to query content index: " + e.getMessage(), e);
			return IncludedTokens.empty();
		}

		// Candidates are tried in lookup order and the first one found wins; null entries mark
		// paths not found.
		for (IncludedTokens uniformPathAndTokenList : uniformPathAndTokenLists) {

			if (uniformPathAndTokenList != null) {
				return uniformPathAndTokenList;
			}
		}

		return IncludedTokens.empty();
	}

	/**
	 * For each searchName, get a tuple of uniform path and list of tokens from
	 * the input index.
	 * 
	 * @return The list is of the same length as searchNames. If searchName[i]
	 *         was found, the i-th element of the returned list will contain the
	 *         IncludedTokens, otherwise it will be null.
	 * 
	 * @throws StorageException
	 */
	private List<IncludedTokens> getUniformPathTokenLists(
			List<String> searchNames) throws StorageException {

		// The two lists run in parallel: missingIndexes.get(i) is the result slot for
		// missingPaths.get(i).
		List<Integer> missingIndexes = new ArrayList<Integer>();
		List<String> missingPaths = new ArrayList<String>();

		List<IncludedTokens> result = fillNonExistingAndCachedTokens(
				searchNames, missingIndexes, missingPaths);

		if (!missingIndexes.isEmpty()) {
			insertMissingTokens(result, missingIndexes, missingPaths);
		}

		return result;
	}

	/** This method fills the non existing paths and cache for searchNames. */
	private List<IncludedTokens> fillNonExistingAndCachedTokens(
			List<String> searchNames, List<Integer> missingIndexes,
			List<String> missingPaths) {
		int count = 0;
		List<IncludedTokens> result = new ArrayList<IncludedTokens>();
		for (String path : searchNames) {
			// Skip path which is not existing
			if (nonExistingPaths.contains(path)) {
				result.add(null);
			}
			// Use the cached tokens of the path
			else if (cachedTokens.containsKey(path)) {
				result.add(new IncludedTokens(path, cachedTokens.get(path)));
			} else {
				// A placeholder keeps the result the same length as searchNames until
				// insertMissingTokens fills the slot.
				result.add(null);
				missingIndexes.add(count);
				missingPaths.add(path);
			}
			count++;
		}
		return result;
	}

	/** This method fills the values from index to result list. */
	private void insertMissingTokens(List<IncludedTokens> result,
			List<Integer> missingIndexes, List<String> missingPaths)
					throws StorageException {
		// The returned values are expected in the same order as missingPaths, with null for paths
		// not in the index.
		List<BasicTokenElementInfo> elements = inputIndex
				.getValues(missingPaths);
		for (int i = 0; i < missingIndexes.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			if (element == null) {
				result.set(missingIndexes.get(i), null);
				// Remembering the miss in the shared set stops later includes from querying this
				// path again.
				nonExistingPaths.add(missingPaths.get(i));
			} else {
				List<IToken> tokens = extractPrepocessorTokens(
						element.getUniformPath(), element.getText());
				result.set(missingIndexes.get(i), new IncludedTokens(
						element.getUniformPath(), tokens));
				// The cache is keyed by the searched path, while the included tokens carry the
				// element's own uniform path.
				cachedTokens.put(missingPaths.get(i), tokens);
			}
		}
	}

	/**
	 * Extracts the preprocessor directives to use as including file content in
	 * this preprocessors' current file.
	 */
	public static List<IToken> extractPrepocessorTokens(String uniformPath,
			String code) {
		// Only directive lines and comment boundaries are scanned, which keeps header token lists
		// small for caching.
		String relevantContent = getPreprocessorRelevantContent(code);
		List<IToken> tokens = ScannerUtils.getTokens(relevantContent,
				ELanguage.CPP, uniformPath);
		return CollectionUtils
				.filter(tokens, IndexAwareCPreprocessor::isPreprocessorToken);
	}

	/** Returns only preprocessor-related content from #code. */
	private static String getPreprocessorRelevantContent(String text) {
		StringBuilder relevantContentBuilder = new StringBuilder();
		boolean continuation = false;
		for (String line : StringUtils.splitLinesAsList(text)) {
			// Comment start and end lines are kept so that a directive-like line inside a block
			// comment is still scanned as comment.
			if (!continuation && !isPreprocessorLine(line)
					&& !isCommentStartOrEnd(line)) {
				continue;
			}
			relevantContentBuilder.append(line);
			relevantContentBuilder.append("\n");
			// A trailing backslash carries the directive onto the next line, which is then kept
			// whatever its content.
			continuation = line.endsWith("\\");
		}
		return relevantContentBuilder.toString();
	}

	/** Returns true if #line contains the start or end of a comment. */
	private static boolean isCommentStartOrEnd(String line) {
		return line.contains("/*") || line.contains("*/");
	}

	/** Returns true if #line is a preprocessor related statement. */
	private static boolean isPreprocessorLine(String line) {
		return line.trim().startsWith("#");
	}

	/** Returns true if #token is a preprocessor related statement. */
	private static boolean isPreprocessorToken(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				|| token.getType() == ETokenType.PREPROCESSOR_INCLUDE;
	}

	/**
	 * Calculates the paths that have to be checked for resolving the include.
	 * We not only look at the current file's folder and the include path, but
	 * also search all folders based on heuristics. The latter is done if no
	 * include path data is found.
	 */
	private List<String> calculateLookupPaths(String includingUniformPath,
			String includedName) {
		List<String> lookupPaths = new ArrayList<>();

		// first try the folder of the current file
		lookupPaths
				.add(UniformPathUtils.resolveRelativePath(includingUniformPath,
						includedName));

		if (includePath.isEmpty()) {
			// second try the heuristic look up
			String resolvedName = includeLookup.heuristicallyResolveInclude(
					tokenElementInfo.getUniformPath(), includedName);
			if (resolvedName != null) {
				lookupPaths.add(resolvedName);
			}
		} else {
			// search first-come-first-serve in the include folders given by the
			// the include path
			for (String includeEntry : includePath) {
				// Entries are joined with the separator and then normalized and cleaned so that
				// duplicate or mixed separators still match index keys.
				String path = includeEntry + UniformPathUtils.SEPARATOR
						+ includedName;
				lookupPaths.add(UniformPathUtils
						.cleanPath(UniformPathUtils.normalizeAllSeparators(
								path)));
			}
		}

		return lookupPaths;
	}
}
