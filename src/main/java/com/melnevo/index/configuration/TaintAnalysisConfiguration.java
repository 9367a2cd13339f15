/*
 * Sets up the taint propagation analysis: one finding descriptor per taint sink type, plus one for
 * a failed taint graph build, split over two analysis groups. A set of experimental options joins
 * the taint group only when the license check passes. The boolean options are folded into the
 * configurationOptions enum set. configureProject rebuilds that set, records schema entries for
 * the descriptors not switched off, creates the method, call, taint graph and barrier indices, and
 * then creates triggers. Their block parameters carry the filtered options, the sanitizer patterns
 * and the path limit.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphBarrierIndex;
import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration class for both the dataflow and taint propagation findings.
 */
public class TaintAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * The supported languages.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);

	/**
	 * Returns the findings group name for a given taint sink type.
	 */
	public static String getFindingGroupName(ETaintSinkType sinkType) {
		// For a sink type whose toString is X this yields "Taint Propagation - X", so each sink
		// type gets its own finding group. The constant is declared below, but as a compile-time
		// constant it is already set when this runs.
		return TAINT_ANALYSIS_GROUP_NAME + " - " + sinkType.toString();
	}

	/**
	 * Name of the taint propagation analysis group.
	 */
	private static final String TAINT_ANALYSIS_GROUP_NAME = "Taint Propagation";

	/**
	 * Data flow analysis group comprising the real data flow analyses.
	 */
	private final AnalysisGroupDescriptor taintAnalysisGroup = new AnalysisGroupDescriptor(TAINT_ANALYSIS_GROUP_NAME);

	/**
	 * Data flow analysis group comprising the taint graph generation analysis.
	 */
	private final AnalysisGroupDescriptor taintGraphGenerationGroup =
			new AnalysisGroupDescriptor("Taint Graph Generation");

	/**
	 * The actual taint finding descriptors, one for each taint sink type and one for the case that the taint graph could
	 * not be generated.
	 */
	private final List<FindingDescriptor> taintFindingDescriptors = new ArrayList<>();

	/**
	 * Each boolean option here is turned into an ETaintAnalysisOptions value by a matching branch
	 * in processConfigurationOptions. It appears in the taint group only through the
	 * getOptionForField call in the constructor, so a new option needs both.
	 */
	@ConfigExposed(name = "Support sideeffects on unused fields", visibility = EConfigVisibility.EXPERIMENTAL, description = "If this option is disabled, the analysis will track field changes done by called methods only if"
			+ "\tthe respective field is" + "\treferenced in the current method.")
	private boolean supportSideeffectsOnUnusedFields = false;

	@ConfigExposed(name = "Store partial graph on abort", visibility = EConfigVisibility.EXPERIMENTAL, description = "If this option is enabled, we will store a (partial) method taint graph even if the generation is aborted (e.g., due to timeout).")
	private boolean storePartialGraphOnAbort = false;

	@ConfigExposed(name = "No single static assignment", visibility = EConfigVisibility.EXPERIMENTAL, description = "Don't generate Single-static-assignment indices.")
	private boolean noSingleStaticAssignment = false;

	/**
	 * Defaults to true, so IGNORE_LOOP_RETURN_EDGES is in configurationOptions unless a user turns
	 * it off.
	 */
	@ConfigExposed(name = "Ignore loop return edges", visibility = EConfigVisibility.EXPERIMENTAL, description = "Don't handle edges that return from the end of a loop body to the head.")
	private boolean ignoreLoopReturnEdges = true;

	@ConfigExposed(name = "Assume that unknown methods clear taints", visibility = EConfigVisibility.EXPERIMENTAL, description = "Assume that methods for which we don't have implementations do not propagate taints.")
	private boolean assumeUnknownMethodsClearTaints = false;

	/**
	 * Like ignoreLoopReturnEdges, this is on by default and so lands in configurationOptions
	 * unless disabled.
	 */
	@ConfigExposed(name = "Ignore calls to SAP library methods", visibility = EConfigVisibility.EXPERIMENTAL, description = "Assume that calls to SAP library methods don't propagate taints and that we never have their implementation.")
	private boolean ignoreCallsToSapLibrary = true;

	/**
	 * Each entry goes unchanged into its own sanitizer-patterns.values block parameter in
	 * createTriggers, and all the defaults use the sink-type prefix form. Arrays.asList gives a
	 * fixed-size list, so the default has to be replaced as a whole rather than added to.
	 */
	@ConfigExposed(name = "Sanitizer functions", visibility = EConfigVisibility.EXPERIMENTAL, description = "List of ant patterns describing sanitizer function names (functions that clear tainted input variables).  Each line contains a pattern. If a line starts with a sink-type name and a colon, the sanitizer only applies to this sink type (e.g, \"SQL_INJECTION: escapeSQL\").")
	public List<String> sanitizerPatterns = Arrays.asList("FILENAME: FILE_GET_NAME",
			"FILENAME: file_get_name_and_validate", "FILENAME: FILE_GET_NAME_AND_LOGICAL_PATH",
			"FILENAME: FILE_VALIDATE_NAME");

	/**
	 * The number of simple paths to be found between important statements (such as source and sink statements).
	 */
	@ConfigExposed(name = "Max. number of paths between statements", visibility = EConfigVisibility.EXPERIMENTAL, description = "Config parameter for the maximum number of paths considered between two statements.")
	private int maxPathsBetweenStatements = 5;

	/**
	 * The selected data flow analyses, transformed into a {@link EnumSet}.
	 */
	public final EnumSet<ETaintAnalysisOptions> configurationOptions = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/**
	 * Constructor.
	 */
	public TaintAnalysisConfiguration() {
		// The getOptionForField lookups below name the annotated fields as strings, so renaming a
		// field means updating those strings.
		autoExpose();

		// Each sink-type descriptor starts enabled as RED. It is kept in taintFindingDescriptors
		// for configureProject, shown in the taint group and registered with the base class.
		for (ETaintSinkType sinkType : ETaintSinkType.values()) {
			FindingDescriptor descriptor = new FindingDescriptor(getFindingGroupName(sinkType),
					EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED, sinkType.getFindingDescription());

			taintFindingDescriptors.add(descriptor);
			taintAnalysisGroup.add(descriptor);
			addFindingDescriptor(descriptor);
		}

		// The extra descriptor defaults to YELLOW and lives in the separate generation group, so
		// the list ends up one entry longer than ETaintSinkType has values.
		FindingDescriptor descriptor = new FindingDescriptor("Taint Graph Generation", EAnalysisTool.MELNEVO,
				SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW, "Taint Graph could not be generated.");
		taintFindingDescriptors.add(descriptor);
		taintGraphGenerationGroup.add(descriptor);
		addFindingDescriptor(descriptor);

		// Without the license the taint group holds only the sink-type descriptors and none of the
		// tuning options.
		if (LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			taintAnalysisGroup.add(getOptionForField("supportSideeffectsOnUnusedFields"));
			taintAnalysisGroup.add(getOptionForField("storePartialGraphOnAbort"));
			taintAnalysisGroup.add(getOptionForField("noSingleStaticAssignment"));
			taintAnalysisGroup.add(getOptionForField("ignoreLoopReturnEdges"));
			taintAnalysisGroup.add(getOptionForField("assumeUnknownMethodsClearTaints"));
			taintAnalysisGroup.add(getOptionForField("ignoreCallsToSapLibrary"));
			taintAnalysisGroup.add(getOptionForField("sanitizerPatterns"));
			taintAnalysisGroup.add(getOptionForField("maxPathsBetweenStatements"));
		}

		// This fills configurationOptions from the field defaults. configureProject calls it again
		// so that values set after construction are seen. The set is cleared on each call, so it
		// reflects only the current field values.
		processConfigurationOptions();
	}

	/**
	 * Processes the selected data flow analyses, transforming them into an {@link EnumSet}.
	 */
	private void processConfigurationOptions() {
		configurationOptions.clear();
		// sanitizerPatterns and maxPathsBetweenStatements have no enum value; createTriggers
		// passes them as their own block parameters.
		if (supportSideeffectsOnUnusedFields) {
			configurationOptions.add(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS);
		}

		if (storePartialGraphOnAbort) {
			configurationOptions.add(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT);
		}

		if (noSingleStaticAssignment) {
			configurationOptions.add(ETaintAnalysisOptions.NO_SINGLE_STATIC_ASSIGNMENT);
		}

		if (ignoreLoopReturnEdges) {
			configurationOptions.add(ETaintAnalysisOptions.IGNORE_LOOP_RETURN_EDGES);
		}

		if (assumeUnknownMethodsClearTaints) {
			configurationOptions.add(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS);
		}

		if (ignoreCallsToSapLibrary) {
			configurationOptions.add(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY);
		}
	}

	/**
	 * Registers both groups only if licensed and only if the requested languages share at least
	 * one entry with SUPPORTED_LANGUAGES. An empty intersection registers nothing.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> relevantTools) {
		if (!LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			return;
		}

		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		template.registerAnalysisGroup(taintAnalysisGroup);
		template.registerAnalysisGroup(taintGraphGenerationGroup);
	}

	@Override
	public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException {
		// Unlicensed projects get no schema entries, indices or triggers.
		if (!LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			return;
		}
		// Descriptors set to OFF are dropped. If every descriptor is OFF, nothing is configured,
		// so indices and triggers exist only when some taint finding can be reported.
		Set<FindingDescriptor> enabledDescriptors = taintFindingDescriptors.stream()
				.filter(descriptor -> descriptor.getEnablement() != EFindingEnablement.OFF).collect(Collectors.toSet());

		if (enabledDescriptors.isEmpty()) {
			return;
		}

		for (FindingDescriptor descriptor : enabledDescriptors) {
			// Each remaining descriptor goes under the Dataflow schema section, keyed by its name.
			project.addFindingsSchemaEntry("Dataflow", descriptor.getName(), descriptor);
		}

		// Must come before createTriggers, which reads configurationOptions when building block
		// parameters.
		processConfigurationOptions();
		createIndices(project);
		createTriggers(project);
	}

	/**
	 * Creates the required indices.
	 */
	private static void createIndices(ProjectCreationProxy project) throws ProjectConfigurationException {
		// MethodCallIndex is created twice, and only the names method-calls and
		// inverse-method-calls tell the two instances apart.
		project.createProjectIndex(MethodIndex.class);
		project.createProjectIndex(MethodCallIndex.class, "method-calls");
		project.createProjectIndex(MethodCallIndex.class, "inverse-method-calls");
		project.createProjectIndex(MethodTaintGraphIndex.class);
		project.createProjectIndex(EnrichedMethodTaintGraphIndex.class);
		project.createProjectIndex(MethodTaintGraphBarrierIndex.class);
	}

	/**
	 * Creates the required triggers.
	 */
	private void createTriggers(ProjectCreationProxy project) throws ProjectConfigurationException {
		// The method index synchronizer may run in parallel, while the call index synchronizer is
		// created with OUTPUT_ISOLATED concurrency.
		project.createTrigger(new TriggerBuilder(MethodIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		project.createTrigger(
				new TriggerBuilder(MethodCallIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder taintGraphSynchronizerTriggerBuilder = new TriggerBuilder(
				MethodTaintGraphGenerationAnalysisRunner.class, ETriggerConcurrency.PARALLEL);
		// Only the options that ETaintAnalysisOptions.filterOptionsFor returns for the graph
		// generation runner are sent, as strings, under taint-analysis-option.values.
		taintGraphSynchronizerTriggerBuilder.addBlockParameters("taint-analysis-option.values", CollectionUtils
				.toStringSet(ETaintAnalysisOptions.filterOptionsFor(MethodTaintGraphGenerationAnalysisRunner.class,
						configurationOptions)));
		project.createTrigger(taintGraphSynchronizerTriggerBuilder);

		TriggerBuilder taintFindingsSynchronizerTriggerBuilder = new TriggerBuilder(TaintAnalysisRunner.class,
				ETriggerConcurrency.PARALLEL);
		// Asks the scheduler to merge input deltas for the findings runner; the value is passed as
		// the string "true".
		taintFindingsSynchronizerTriggerBuilder.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		taintFindingsSynchronizerTriggerBuilder.addBlockParameters("taint-analysis-option.values",
				CollectionUtils.toStringSet(
						ETaintAnalysisOptions.filterOptionsFor(TaintAnalysisRunner.class, configurationOptions)));

		// Adds one block parameter per pattern in list order; an empty list adds none.
		for (String pattern : sanitizerPatterns) {
			taintFindingsSynchronizerTriggerBuilder.addBlockParameter("sanitizer-patterns.values", pattern);
		}
		// The path limit travels as a string, so the default 5 becomes "5".
		taintFindingsSynchronizerTriggerBuilder.addBlockParameter("path-limit.value",
				String.valueOf(maxPathsBetweenStatements));
		project.createTrigger(taintFindingsSynchronizerTriggerBuilder);
	}

	/**
	 * Returns the limit as an int, without the string conversion that createTriggers applies.
	 */
	public int getMaxPathsBetweenStatements() {
		return maxPathsBetweenStatements;
	}
}
