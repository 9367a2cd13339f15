package com.melnevo.index.naming;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Synchronizes naming convention findings with the Melnevo index.
 */
public class NamingConventionSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * The prefix must equal the lower-cased ELanguage name so that getParameterName resolves to
	 * this analyzer's parameters.
	 */
	@StepParameterObject(namePrefix = "oscript-")
	private final NamingConventionAnalyzer oscriptAnalyzer = new OScriptNamingConventionAnalyzer();

	@StepParameterObject(namePrefix = "gosu-")
	private final NamingConventionAnalyzer gosuAnalyzer = new GosuNamingConventionAnalyzer();

	@StepParameterObject(namePrefix = "java-")
	private final NamingConventionAnalyzer javaAnalyzer = new JavaNamingConventionAnalyzer();

	@StepParameterObject(namePrefix = "cpp-")
	private final NamingConventionAnalyzer cppAnalyzer = new CppNamingConventionAnalyzer();

	@StepParameterObject(namePrefix = "c-")
	private final NamingConventionAnalyzer cAnalyzer = new CNamingConventionAnalyzer();

	@StepParameterObject(namePrefix = "cs-")
	private final NamingConventionAnalyzer csAnalyzer = new CsNamingConventionAnalyzer();

	@StepParameterObject(namePrefix = "javascript-")
	private final NamingConventionAnalyzer javascriptAnalyzer = new JavaScriptNamingConventionAnalyzer();

	@StepParameterObject(namePrefix = "matlab-")
	private final NamingConventionAnalyzer matlabAnalyzer = new MatlabNamingConventionAnalyzer();

	@StepParameterObject(namePrefix = "php-")
	private final NamingConventionAnalyzer phpAnalyzer = new PhpNamingConventionAnalyzer();

	private final List<NamingConventionAnalyzer> allAnalyzers = List.of(
			oscriptAnalyzer,
			gosuAnalyzer,
			javaAnalyzer,
			cppAnalyzer,
			cAnalyzer,
			csAnalyzer,
			javascriptAnalyzer,
			matlabAnalyzer,
			phpAnalyzer);

	@Override
	public void execute() throws StorageException {
		// Only paths added or changed in this delta are analyzed; unchanged files keep the
		// findings they already have.
		List<String> scope = contentDelta.getAddedOrChangedKeysAsStrings();
		CodeScopeAware<ListMap<String, IndexFinding>> findings = CodeScopeAware.empty();
		for (NamingConventionAnalyzer namingConventionAnalyzer : allAnalyzers) {
			// Each analyzer contributes its own findings and code scope; on a merge the two
			// finding maps are copied into a new ListMap, so neither input map is modified.
			findings.merge(analyzeNamingConventions(scope, namingConventionAnalyzer), (findings1, findings2) -> {
				ListMap<String, IndexFinding> result = new ListMap<>(findings1);
				result.addAll(findings2);
				return result;
			});
		}
		// All languages are synchronized together under the single "naming-conventions" key, so
		// one analyzer's findings must not be written separately.
		synchronizeFindingsForTokenElementIndexDelta(findings, "naming-conventions");
	}

	private CodeScopeAware<ListMap<String, IndexFinding>> analyzeNamingConventions(
			List<String> uniformPaths,
			NamingConventionAnalyzer analyzer
	) throws StorageException {
		ELanguage language = analyzer.getLanguage();
		// A path can map to several languages, so it is kept if any of them matches the analyzer's
		// language.
		uniformPaths = CollectionUtils.filter(uniformPaths, path -> ELanguage.getAllLanguagesForPath(path).contains(
				language));
		List<TokenElementInfo> elements = getContentIndexCache().getTokenElementInfos(UniformPathCompatibilityUtil.convertCollection(uniformPaths));
		// Token elements are filtered again by their own language, because a path kept for several
		// languages can yield elements of another language.
		elements = CollectionUtils.filter(elements, tokenElementInfo -> tokenElementInfo.getLanguage() == language);
		analyzer.performAnalysis(elements);
		return analyzer.getFindings();
	}

	/**
	 * Returns the parameter name used for specifying the naming convention patterns of the given
	 * {@link ELanguage}.
	 */
	public static String getPatternParameterName(ELanguage language) {
		return getParameterName(language, "patterns");
	}

	/**
	 * Returns the parameter name used for specifying the naming convention enablement of the given
	 * {@link ELanguage}.
	 */
	public static String getEnablementParameterName(ELanguage language) {
		return getParameterName(language, "enabled");
	}

	private static String getParameterName(ELanguage language, String parameter) {
		// For example, Java with "patterns" gives "java-patterns", which matches the "java-"
		// prefix of the step parameter objects above.
		return language.name().toLowerCase() + "-" + parameter;
	}
}
