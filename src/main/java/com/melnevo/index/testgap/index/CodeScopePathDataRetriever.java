/*
 * Fetches unassessed test-gap data for a code-scope path. It strips the code-scope prefix and
 * loads every method under the resulting plain path prefix. It keeps only methods whose file is
 * mapped to a code scope, rewriting each kept method's path into that scope's path. When the path
 * names a scope, methods mapped to any other scope are discarded. When that named scope has
 * test-gap analysis disabled, empty data is returned before any index is read.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.query.MethodInfoFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class CodeScopePathDataRetriever implements ITgaDataRetriever {
	private final String uniformPath;
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;
	private final TestInfoFilter testInfoFilter;
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public CodeScopePathDataRetriever(String uniformPath, List<String> partitions,
									  TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator,
									  TestInfoFilter testInfoFilter, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.testInfoFilter = testInfoFilter;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		Optional<CodeScopeName> codeScopeName = CodeScopesMetricsUtils.extractCodeScopeNameFromPath(uniformPath);
		// When no scope name can be extracted from the path, the enablement check is skipped and
		// methods from all scopes are fetched and later filtered only by mapping.
		if (codeScopeName.isPresent() && !tgaEnablementPerCodeScope.getValue(codeScopeName.get())) {
			return new UnassessedTestGapData();
		}

		UnassessedTestGapData codeScopeUnawareData = fetchDataCodeScopeUnaware(methodInfoFilter);

		return filterAndConvertUniformPathsToCodeScopePaths(codeScopeUnawareData);
	}

	private UnassessedTestGapData fetchDataCodeScopeUnaware(MethodInfoFilter methodInfoFilter) throws StorageException {
		// A prefix lookup is used here, unlike exact-path retrieval, so everything below the plain
		// path is loaded before the scope filtering happens.
		String codeScopeUnawarePath = CodeScopesMetricsUtils.removeCodeScopesPathPrefix(this.uniformPath);
		String pathPrefixWithSlash =
				ResourceServiceUtils.getUniformPathPrefixContainerAware(dataRetrieverIndexes.getContainerIndex(), codeScopeUnawarePath);
		List<AssociatedMethodInfo> methodInfos =
				dataRetrieverIndexes.getMethodInfoIndex().getMethodInfosForPathPrefix(pathPrefixWithSlash);
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, partitions, crossAnnotator,
				dataRetrieverIndexes, methodInfoFilter, testInfoFilter, tgaEnablementPerCodeScope);
	}

	private UnassessedTestGapData filterAndConvertUniformPathsToCodeScopePaths(UnassessedTestGapData codeScopeUnawareData)
			throws StorageException {
		// All mappings are loaded once, so each method below costs only a map lookup rather than
		// an index read.
		Map<UniformPath, CodeScopeName> codeScopeMappings = dataRetrieverIndexes.getCodeScopesMappingIndex().getAllMappings();

		Optional<CodeScopeName> originalCodeScopeName = CodeScopesMetricsUtils.extractCodeScopeNameFromPath(this.uniformPath);

		List<UnassessedTestGapData.UnassessedMethodData> filteredAndTranslatedMethods = new ArrayList<>();
		for (UnassessedTestGapData.UnassessedMethodData method : codeScopeUnawareData.getMethods()) {
			// The stored location is a string, while the mapping is keyed by UniformPath, so the
			// string must be converted before the lookup can match.
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(method.getLocation().getUniformPath());
			CodeScopeName codeScopeOfMethod = codeScopeMappings.get(uniformPath);
			// Files with no code-scope mapping cannot be shown under any code-scope path and are
			// dropped.
			if (codeScopeOfMethod == null) {
				continue;
			}

			// With a named scope, only methods whose file maps to that same scope survive. For
			// example, a request for scope X drops a method whose file maps to Y.
			if (originalCodeScopeName.isPresent() && !originalCodeScopeName.get().equals(codeScopeOfMethod)) {
				continue;
			}

			filteredAndTranslatedMethods.add(method.withUniformPath(uniformPath.asCodeScopePath(codeScopeOfMethod)
					.toStringAsMigrationFrontier()));
		}

		return new UnassessedTestGapData(filteredAndTranslatedMethods);
	}
}
