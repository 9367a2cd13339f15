package com.melnevo.index.repository;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.jetbrains.annotations.VisibleForTesting;

public class RepositoryContentUpdaterCodeScopeSupport {

	public static final String CODE_SCOPE_PATH_INCLUDE_PATTERNS_PARAMETER = "code-scope-path-include-patterns";
	public static final String CODE_SCOPE_PATH_EXCLUDE_PATTERNS_PARAMETER = "code-scope-path-exclude-patterns";
	public static final String CODE_SCOPE_CONTENT_INCLUDE_PATTERNS_PARAMETER = "code-scope-content-include-patterns";
	public static final String CODE_SCOPE_CONTENT_EXCLUDE_PATTERNS_PARAMETER = "code-scope-content-exclude-patterns";

	/**
	 * The ant patterns to match against the uniform path of each file.
	 */
	@StepParameter(CODE_SCOPE_PATH_INCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopePathIncludes;

	/**
	 * The ant patterns to match against the uniform path of each file. This
	 * works exactly opposite to the include patterns, i.e. any file matching
	 * one of these pattern will not be included.
	 */
	@StepParameter(CODE_SCOPE_PATH_EXCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopePathExcludes;

	/**
	 * Content include patterns. If there is more than one code scope name
	 * passed, we can distinguish content include patterns based on the
	 * corresponding code scope name. For each item in the list, we match the
	 * pattern against the content and include the file in the assessment, if we
	 * find a match.
	 */
	@StepParameter(CODE_SCOPE_CONTENT_INCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopeContentIncludes;

	/** Same idea as with {@link #codeScopeContentIncludes}. */
	@StepParameter(CODE_SCOPE_CONTENT_EXCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopeContentExcludes;

	/** Caches for each code scope name the path patterns. */
	private final Map<CodeScopeName, IncludeExcludeAntPatternSupport> pathPatternIncludeExcludeSupportCache = new HashMap<>();

	/**
	 * Compiled content patterns per code scope, kept separate for includes and excludes because
	 * both are cached under the same scope name.
	 */
	private final Map<CodeScopeName, PatternList> contentIncludePatternCache = new HashMap<>();
	private final Map<CodeScopeName, PatternList> contentExcludePatternCache = new HashMap<>();

	public RepositoryContentUpdaterCodeScopeSupport() {
	}

	@VisibleForTesting
	public RepositoryContentUpdaterCodeScopeSupport(
			CodeScopeAware<List<String>> codeScopePathIncludes,
			CodeScopeAware<List<String>> codeScopePathExcludes,
			CodeScopeAware<List<String>> codeScopeContentIncludes,
			CodeScopeAware<List<String>> codeScopeContentExcludes) {
		this.codeScopePathIncludes = codeScopePathIncludes;
		this.codeScopePathExcludes = codeScopePathExcludes;
		this.codeScopeContentIncludes = codeScopeContentIncludes;
		this.codeScopeContentExcludes = codeScopeContentExcludes;
	}

	public static @NonNull RepositoryContentUpdaterCodeScopeSupport buildFromCodeScopes(List<CodeScope> codeScopes) {
		// Linked maps keep the order of the given code scopes, which determineCodeScope relies on
		// for its first-match rule.
		LinkedHashMap<CodeScopeName, List<String>> pathIncludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, List<String>> pathExcludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, List<String>> contentIncludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, List<String>> contentExcludesPerCodeScope = new LinkedHashMap<>();
		codeScopes.forEach(scope -> {
			pathIncludesPerCodeScope.put(scope.getName(), scope.getPathIncludes());
			pathExcludesPerCodeScope.put(scope.getName(), scope.getPathExcludes());
			contentIncludesPerCodeScope.put(scope.getName(), scope.getContentIncludes());
			contentExcludesPerCodeScope.put(scope.getName(), scope.getContentExcludes());
		});
		// Scopes missing from a map fall back to an empty pattern list.
		return new RepositoryContentUpdaterCodeScopeSupport(
				new CodeScopeAware<>(pathIncludesPerCodeScope, Collections.emptyList()),
				new CodeScopeAware<>(pathExcludesPerCodeScope, Collections.emptyList()),
				new CodeScopeAware<>(contentIncludesPerCodeScope, Collections.emptyList()),
				new CodeScopeAware<>(contentExcludesPerCodeScope, Collections.emptyList())
		);
	}
	
	/**
	 * Determines the first code scope whose path patterns and, if content is
	 * given, content patterns match the given <code>uniformPath</code>.
	 */
	public @NonNull CodeScopeName determineCodeScope(String uniformPath, @Nullable String content) throws SolmeRioException {
		// Scopes are tried in the order of the path include configuration, and the first match
		// wins, so the order of code scopes decides files matching several scopes.
		List<CodeScopeName> codeScopeNames = codeScopePathIncludes.getCodeScopeNames();
		for (CodeScopeName codeScopeName : codeScopeNames) {
			if (content != null) {
				if (!isPathIncluded(codeScopeName, uniformPath)) {
					continue;
				}

				// The exclude check reuses isContentIncluded: a match against any exclude pattern
				// rules the scope out for this file.
				List<String> excludePatternsForScope = codeScopeContentExcludes.getValue(codeScopeName);
				if (isContentIncluded(codeScopeName, content, excludePatternsForScope, contentExcludePatternCache)) {
					continue;
				}

				List<String> includePatternsForScope = codeScopeContentIncludes.getValue(codeScopeName);
				// An empty include list accepts any content; only a non-empty list requires a
				// match.
				if (!includePatternsForScope.isEmpty() && !isContentIncluded(codeScopeName, content, includePatternsForScope,
						contentIncludePatternCache)) {
					continue;
				}

				return codeScopeName;
			}
			// Without content, only the path patterns decide.
			if (isPathIncluded(codeScopeName, uniformPath)) {
				return codeScopeName;
			}
		}
		// Every path is expected to fall into some scope; no match is treated as a configuration
		// error rather than a default.
		throw new IllegalStateException(
				"expected a code scope for uniformPath %s".formatted(uniformPath));
	}

	/**
	 * Returns whether the {@code content} matches any of the given regex
	 * patterns, which are compiled once and cached per {@code codeScopeName}.
	 */
	private static boolean isContentIncluded(CodeScopeName codeScopeName, String
			content, List<String> regexPatterns, Map<CodeScopeName, PatternList> compiledPatternCache) throws SolmeRioException {
		// The cache is keyed only by scope name, so the pattern list given on the first call for a
		// scope is used for all later calls; each cache must stay paired with one kind of pattern
		// list.
		PatternList compiledPatterns = compiledPatternCache.get(codeScopeName);
		if (compiledPatterns == null) {
			compiledPatterns = new PatternList();
			for (String pattern : regexPatterns) {
				compiledPatterns.add(CommonUtils.compilePattern(pattern));
			}
			compiledPatternCache.put(codeScopeName, compiledPatterns);
		}

		return compiledPatterns.findsAnyIn(content);
	}

	private boolean isPathIncluded(CodeScopeName codeScopeName, String uniformPath) {
		// Path include and exclude patterns are built once per scope and then reused for every
		// file.
		IncludeExcludeAntPatternSupport codeScopeIncludesExcludes = pathPatternIncludeExcludeSupportCache.get(codeScopeName);
		if (codeScopeIncludesExcludes == null) {
			List<String> includePatterns = codeScopePathIncludes.getValue(codeScopeName);
			List<String> excludePatterns = codeScopePathExcludes.getValue(codeScopeName);
			codeScopeIncludesExcludes = new IncludeExcludeAntPatternSupport(includePatterns, excludePatterns);
			pathPatternIncludeExcludeSupportCache.put(codeScopeName, codeScopeIncludesExcludes);
		}
		return codeScopeIncludesExcludes.isIncluded(uniformPath);
	}
}
