/*
 * Runs dead-store, null-pointer and division-by-zero data-flow analyses over the added or changed
 * token elements of the content delta, then passes the collected findings to the base class for
 * synchronization. execute splits the changed paths into parallel batches handled by runBatch.
 * runBatch drops unsupported languages, builds one CFG constructor per configured code scope,
 * computes one CFG per element and runs each analysis that is enabled for that element's scope.
 * All batches add their findings to the shared concurrent map findingsByCodeScope. execute
 * converts that map into a code-scope-aware object once executeInParallelBatches returns.
 */
package com.melnevo.index.dataflow;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.CodeScopeAwareObjectBuilder;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Synchronizer for data-flow findings. Runs data-flow analyses and adds the resulting findings.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class DataFlowFindingsSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** Project configuration for data-flow analyses. */
	public static final String DATA_FLOW_ANALYSIS_CONFIGURATION = "dataflow-analysis-configuration-parameters";

	/** Step parameter to enable or disable dead stores. */
	public static final String ENABLE_DEAD_STORE_PARAMETER = "enable-dead-store";

	/** Step parameter to enable or disable null pointers. */
	public static final String ENABLE_NULL_POINTER_PARAMETER = "enable-null-pointer";

	/** Step parameter to enable or disable division by zero. */
	public static final String ENABLE_DIV_BY_ZERO_PARAMETER = "enable-division-by-zero";

	/** The data-flow analysis configurations per code scope. */
	@StepParameter(value = DATA_FLOW_ANALYSIS_CONFIGURATION)
	private final CodeScopeAware<DataflowConfigurationParameters> configurations = CodeScopeAware.empty();

	/** The configuration for null pointer findings. */
	@StepParameter(value = ENABLE_NULL_POINTER_PARAMETER)
	private CodeScopeAware<Boolean> enableNullPointerAnalysis;

	/** The configuration for dead store findings. */
	@StepParameter(value = ENABLE_DEAD_STORE_PARAMETER)
	private CodeScopeAware<Boolean> enableDeadStoreAnalysis;

	/** The configuration for division by zero findings. */
	@StepParameter(value = ENABLE_DIV_BY_ZERO_PARAMETER)
	private CodeScopeAware<Boolean> enableDivisionByZeroAnalysis;

	private static final Logger LOGGER = LogManager.getLogger();

	/** The findings per code scope. */
	private final ConcurrentMap<CodeScopeName, ListMap<String, IndexFinding>> findingsByCodeScope =
			new ConcurrentHashMap<>();

	/** Runs this analysis. */
	@Override
	public void execute() throws StorageException, ExecutionException {
		// Only keys that the content delta reports as added or changed are loaded and analyzed
		// here.
		List<UniformPath> uniformPaths =
				UniformPathCompatibilityUtil.convertCollection(contentDelta.getAddedOrChangedKeysAsStrings());

		// Batches may run concurrently and all of them write into findingsByCodeScope, which is
		// why that field is a ConcurrentMap.
		executeInParallelBatches(uniformPaths, batch -> runBatch(batch));

		// Synchronization runs once, with the findings accumulated across every batch, rather than
		// once per batch.
		synchronizeFindingsForTokenElementIndexDelta(convertToCodeScopeAwareObject(findingsByCodeScope),
				"dataflow-findings");

	}

	private static CodeScopeAware<ListMap<String, IndexFinding>> convertToCodeScopeAwareObject(
			ConcurrentMap<CodeScopeName, ListMap<String, IndexFinding>> findingsByCodeScope) {
		// Each map entry becomes the contents for its code scope. An empty map builds an object
		// with no scope contents set.
		CodeScopeAwareObjectBuilder<ListMap<String, IndexFinding>> builder = new CodeScopeAwareObjectBuilder<>(null);
		for (Map.Entry<CodeScopeName, ListMap<String, IndexFinding>> entry : findingsByCodeScope.entrySet()) {
			CodeScopeName codeScopeName = entry.getKey();
			ListMap<String, IndexFinding> findings = entry.getValue();
			builder.setContents(codeScopeName, findings);
		}
		return builder.build();
	}

	private void runBatch(List<UniformPath> uniformPaths) throws StorageException {
		List<TokenElementInfo> elements =
				contentIndex.getTokenElements(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
		// An element is kept only if both the shallow parser and the data-flow heuristics support
		// its language. For example, a language the parser handles but that has no heuristics is
		// dropped before any CFG work.
		elements.removeIf(element ->
				!ShallowParserFactory.supportsLanguage(element.getLanguage())
				|| !DataFlowHeuristicFactory.supportsLanguage(element.getLanguage()));

		// Constructors are built for every configured code scope, not only for scopes present in
		// this batch. A scope whose token transformations fail to build is absent from the map.
		Map<CodeScopeName, CFGConstructor> cfgConstructors = buildCfgConstructorsPerCodeScope(elements);

		for (TokenElementInfo element : elements) {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			// Checked before the configuration lookup and CFG construction, so scopes with every
			// analysis switched off cost no CFG work.
			if (allAnalysesDisabled(codeScopeName)) {
				continue;
			}

			DataflowConfigurationParameters configuration = configurations.getValueOrNull(codeScopeName);
			// Missing configurations were already logged, once per scope, inside
			// buildCfgConstructorsPerCodeScope.
			if (configuration == null) {
				continue;
			}

			// no constructor if the token transformations of this code scope could not be built
			CFGConstructor cfgConstructor = cfgConstructors.get(codeScopeName);
			if (cfgConstructor == null) {
				continue;
			}

			CfgConstructorResult cfgInElement;
			try {
				// The CFG is computed once per element and shared by up to three analyses below.
				cfgInElement = cfgConstructor.computeCfgForElement(element);
			} catch (SolmeRioException e) {
				// A failing element is logged and skipped, and the loop continues with the
				// remaining elements of the batch.
				LOGGER.error(e.toString(), e);
				continue;
			}

			CodeScopeName codeScope = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			// getValue yields a Boolean that is unboxed here, so each scope reaching this point
			// must have a value for all three flags.
			if (enableDeadStoreAnalysis.getValue(codeScope)) {
				addFindings(codeScope,
						runDataflowAnalysis(element, cfgInElement, EDataflowAnalysis.DEAD_STORE, configuration));
			}

			if (enableNullPointerAnalysis.getValue(codeScope)) {
				addFindings(codeScope,
						runDataflowAnalysis(element, cfgInElement, EDataflowAnalysis.NULL_POINTER, configuration));
			}

			if (enableDivisionByZeroAnalysis.getValue(codeScope)) {
				addFindings(codeScope,
						runDataflowAnalysis(element, cfgInElement, EDataflowAnalysis.DIVISION_BY_ZERO, configuration));
			}
		}
	}

	// Errors for missing configurations are logged first. A failure to build transformations for
	// one scope only omits that scope, and the other scopes still get constructors.
	private Map<CodeScopeName, CFGConstructor> buildCfgConstructorsPerCodeScope(List<TokenElementInfo> elements) {
		logErrorsForCodeScopesWithoutConfiguration(elements, configurations);
		Map<CodeScopeName, CFGConstructor> cfgConstructors = new HashMap<>();
		for (CodeScopeName codeScopeName : configurations.getCodeScopeNames()) {
			DataflowConfigurationParameters configuration = configurations.getValue(codeScopeName);
			try {
				cfgConstructors.put(codeScopeName, new CFGConstructor(configuration.buildTokenTransformations()));
			} catch (SolmeRioException e) {
				LOGGER.error("Could not generate token transformations for code scope {}. Skipping files. Error: {}",
						codeScopeName, e.getMessage(), e);
			}
		}
		return cfgConstructors;
	}

	private boolean allAnalysesDisabled(CodeScopeName codeScopeName) {
		// Returns true only when all three flags are false. For example, dead store true with the
		// other two false returns false, so the element is analyzed.
		return !enableDeadStoreAnalysis.getValue(codeScopeName) &&
			   !enableNullPointerAnalysis.getValue(codeScopeName) &&
			   !enableDivisionByZeroAnalysis.getValue(codeScopeName);
	}

	private static void logErrorsForCodeScopesWithoutConfiguration(List<TokenElementInfo> elements,
																   CodeScopeAware<DataflowConfigurationParameters> configurations) {
		HashSet<CodeScopeName> codeScopesWithoutConfiguration = new HashSet<>();
		for (TokenElementInfo element : elements) {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			// The set ensures each unconfigured scope is logged once per batch, at the first
			// element that belongs to it.
			if (codeScopesWithoutConfiguration.contains(codeScopeName)) {
				continue;
			}
			DataflowConfigurationParameters configuration = configurations.getValueOrNull(codeScopeName);
			if (configuration == null) {
				codeScopesWithoutConfiguration.add(codeScopeName);
				LOGGER.error("Could not find data-flow analysis configuration for code scope {} when analyzing file {}" +
							 " of language {}. Skipping all files in this code scope.", codeScopeName,
						element.getUniformPath(), element.getLanguage());
			}
		}
	}

	private void addFindings(CodeScopeName codeScope, ListMap<String, IndexFinding> entries) {
		// Every finding is tagged with its code scope before merging. computeIfAbsent creates the
		// ListMap on a scope's first findings, and later calls append to it.
		entries.getValues().forEach(value -> value.setCodeScopeName(codeScope));
		findingsByCodeScope.computeIfAbsent(codeScope, codeScopeName -> new ListMap<>()).addAll(entries);
	}

	private static ListMap<String, IndexFinding> runDataflowAnalysis(TokenElementInfo elementInfo,
			CfgConstructorResult cfg, EDataflowAnalysis analysisType, DataflowConfigurationParameters configuration) {
		// A new runner is created for each element and analysis type, so runners never carry state
		// across elements or batches.
		DataflowAnalysisRunner runner = new DataflowAnalysisRunner(configuration, analysisType);
		return runner.process(elementInfo, cfg);
	}

}
