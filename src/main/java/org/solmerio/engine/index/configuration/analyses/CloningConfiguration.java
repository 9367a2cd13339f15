/*
 * Configures clone detection for a project: it exposes the detection options, registers the
 * Cloning analysis group under the Code Duplication quality indicator, and at project creation
 * sets up the clone indexes, the clone coverage metric, the clone finding group and the clone
 * triggers. The option fields are shared state: registerQualityIndicators may raise cloneMinLength
 * for COBOL-only projects, and configureProject copies the option values into trigger block
 * parameters. Which triggers are created depends on whether the coverage metric or the clone
 * finding is enabled, and on the move-tracking switch.
 */
package org.solmerio.engine.index.configuration.analyses;

import static org.solmerio.engine.index.shared.EMetricProperty.HIDDEN;
import static org.solmerio.engine.index.shared.EMetricProperty.RATIO_METRIC;
import static org.solmerio.engine.index.shared.EMetricProperty.SIZE_METRIC;
import static org.solmerio.engine.index.shared.EMetricValueType.NUMERIC;
import static org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation.SUM;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.code_clones.CloneChunkIndexSynchronizer;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.code_clones.CloneInformationChangeConsolidator;
import org.solmerio.engine.index.code_clones.CloneInformationChangeIndex;
import org.solmerio.engine.index.code_clones.CloneInformationChangeSynchronizer;
import org.solmerio.engine.index.code_clones.CloneInformationPreChangeIndex;
import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.code_clones.CloneSynchronizer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration of the code clone detection and its integration with Melnevo.
 * 
 */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** The name of the duplicated code quality indicator. */
	public static final String CLONING_QUALITY_INDICATOR_NAME = "Code Duplication";

	/** The name of the Cloning analysis display group. */
	public static final String CLONING_ANALYSIS_GROUP_NAME = "Cloning";

	/** Initial clone length (in statements). */
	private static final int DEFAULT_CLONE_MIN_LENGTH = 10;

	/** Initial clone length for COBOL projects (in statements). */
	private static final int DEFAULT_CLONE_MIN_LENGTH_COBOL = 20;

	/** The clone limit constant */
	private static final int DEFAULT_CLONE_CLASS_SIZE_LIMIT = 50;

	/** Configure the chunk size for the clone index chunking. */
	private static final int CLONE_INDEX_CHUNK_SIZE = 5;

	/** Configure the chunk size for the clone index chunking allowing gaps. */
	private static final int CLONE_INDEX_CHUNK_SIZE_GAPPED = 3;

	/** Clone description */
	public static final String CLONE_DESCRIPTION = "Clones are source code duplicates that are very similar on a syntactic level and are typically created using copy&amp;paste. Clones are considered problematic, as \n"
			+ "* they needlessly increase the amount of program code and can thus require higher efforts for program comprehension and quality assurance activities. \n"
			+ "* Changes, such as bug fixes, that affect one of the clones usually have to be propagated to all of its copies. This creates additional overhead for localization and modification of the copies. This implies a potential for errors, as single clones are easily missed when changing the code. This can lead to inconsistencies resulting in non-uniform behavior or errors.\n\n"
			+ "#### Clone Removal Strategies\n" + " The best strategy for removal of a clone depends on the context. "
			+ "Typical solutions are \n"
			+ "* the extraction of utility methods, \n* introduction of common base classes, or\n" + " * application of code generators. \n\n"
			+ "For some clones, removal is too complex or needs too much effort. "
			+ "The clone information, however, should be preserved to ease propagation of changes to all instances of the clone.";

	/** Clones group */
	public static final String CLONES_GROUP_NAME = "Clones";

	/** Parameter: minimum clone length */
	@ConfigExposed(name = "Minimal clone length", description = "The minimal length of detected clones in statements.")
	private int cloneMinLength = DEFAULT_CLONE_MIN_LENGTH;

	/** Parameter: Clone class size limit */
	@ConfigExposed(name = "Clone instance limit", visibility = EConfigVisibility.EXPERT, description = "Clone classes with more than the given number of clone instances will not be reported. Note that very large clone classes will increase the memory consumption and run-time significantly. If clones are potentially lost due to these settings, this will be shown in the worker log.")
	private int cloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	/** List of ant patterns to be ignored. */
	@ConfigExposed(name = "Exclude Path Patterns", visibility = EConfigVisibility.EXPERT, description = "List of ant patterns for which paths should be ignored in the clone detection. (e.g. **/Foo.java)")
	private List<String> ignorePatternList = CollectionUtils.emptyList();

	/** Whether gaps are allowed in detected clones. */
	@ConfigExposed(name = "Allow gaps", description = "Whether to allow gaps in the detected clones.", visibility = EConfigVisibility.EXPERIMENTAL)
	private boolean allowGaps = false;

	/** Disables clone-based file origin analysis */
	@ConfigExposed(name = "Disable clone-based move tracking", description = "Disables the clone-based tracking of file moves (will only be disabled if clone detection is disabled).", visibility = EConfigVisibility.EXPERT)
	private boolean disableOriginAnalysis = false;

	/** Metric descriptor: clone coverage */
	private final MetricDescriptor cloneCoverageMetric = new MetricDescriptor("Clone Coverage",
			"The relative amount of statements covered by at least one clone.");

	/** Finding descriptor: clones */
	private final FindingDescriptor cloneFinding = new FindingDescriptor("Clones", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW, CLONE_DESCRIPTION);

	/** Constructor to do some setup work */
	public CloningConfiguration() {
		// Attaches explanations to the Instances, Length and Gaps properties of the clone finding;
		// the descriptor is built by its field initializer, so it already exists when the
		// constructor body runs.
		cloneFinding.setPropertyDescription("Instances",
				"The number of instances of the clone, i.e. in how many locations in the source code does the fragment exist.");
		cloneFinding.setPropertyDescription("Length",
				"The length of the clone, i.e. how many statements are duplicated.");
		cloneFinding.setPropertyDescription("Gaps",
				"The maximal number of different statements between any pair of the cloned fragments.");
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes are created first and unconditionally, so they exist even when cloning is
		// switched off; the metric step returns early on its own when the coverage metric is
		// disabled.
		createIndexes(proxy);
		createCloneCoverageMetric(proxy);

		// always create and set the finding group
		proxy.addFindingsSchemaEntry("Redundancy", CLONES_GROUP_NAME, cloneFinding);
		// Cloning counts as enabled when either output is wanted: the coverage metric is on, or
		// the clone finding has any enablement other than OFF, such as the default YELLOW.
		boolean isCloningEnabled = cloneCoverageMetric.isMetricEnabled()
				|| cloneFinding.getEnablement() != EFindingEnablement.OFF;
		// The chunk index trigger is skipped only when move tracking is disabled and cloning is
		// off, as the option's description states; with disableOriginAnalysis true but the finding
		// at YELLOW, it is still created.
		if (!disableOriginAnalysis || isCloningEnabled) {
			createCloneIndexTrigger(proxy);
		}
		// The detection and synchronization triggers run only when cloning is enabled, whatever
		// the move-tracking setting.
		if (isCloningEnabled) {
			createCloneInformationChangeTrigger(proxy);
			createCloneSynchronizerTrigger(proxy);
		}
	}

	/**
	 * Create the trigger maintaining the clone chunk index
	 * 
	 * @throws ProjectConfigurationException
	 *             if the configuration is broken
	 */
	private void createCloneIndexTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder cloneIndexSynchronizer = new TriggerBuilder(CloneChunkIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The chunk length follows allowGaps: 5 statements normally, 3 when gaps are allowed.
		cloneIndexSynchronizer.addBlockParameter("chunk.length", String.valueOf(determineChunkLength()));
		// Each ignore pattern adds a pair of block parameters, the pattern and a case-sensitive
		// flag of true, in list order; two patterns yield pattern, true, pattern, true, and the
		// default empty list adds none.
		for (String pattern : ignorePatternList) {
			cloneIndexSynchronizer.addBlockParameter("ant-pattern.pattern", pattern);
			cloneIndexSynchronizer.addBlockParameter("ant-pattern.case-sensitive", "true");
		}
		proxy.createTrigger(cloneIndexSynchronizer);

		// The chunk synchronizer runs in parallel while this inverter runs output-isolated with
		// MERGE_INPUT_DELTAS set to "true"; the clone information change triggers use the same
		// pairing of a parallel trigger and an output-isolated one with merged deltas.
		TriggerBuilder cloneIndexInverter = new TriggerBuilder(CloneChunkIndexInverter.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		cloneIndexInverter.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(cloneIndexInverter);
	}

	/** Configure clone chunk length */
	private int determineChunkLength() {
		// With allowGaps false the result is 5, with allowGaps true it is 3; the value is passed
		// to the chunk synchronizer as chunk.length.
		int chunkLength = CLONE_INDEX_CHUNK_SIZE;
		if (allowGaps) {
			chunkLength = CLONE_INDEX_CHUNK_SIZE_GAPPED;
		}
		return chunkLength;
	}

	/** Create triggers required for synchronization */
	private void createCloneInformationChangeTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder cloneInformationChangeBuilder = new TriggerBuilder(CloneInformationChangeSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// Uses the same helper as createCloneSynchronizerTrigger, so both detection triggers
		// receive identical clone.minlength, clone-class-size.limit and allow-gaps.value settings.
		addDetectionConstraintParameters(cloneInformationChangeBuilder);
		proxy.createTrigger(cloneInformationChangeBuilder);

		// The consolidator follows the parallel change synchronizer and runs output-isolated with
		// merged input deltas, mirroring the chunk synchronizer and inverter pair.
		TriggerBuilder cloneInformationConsolidator = new TriggerBuilder(CloneInformationChangeConsolidator.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		cloneInformationConsolidator.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		proxy.createTrigger(cloneInformationConsolidator);
	}

	/** Add parameters that define which type of clones to detect */
	private void addDetectionConstraintParameters(TriggerBuilder cloneInformationChangeBuilder) {
		// Values are written as strings from the current fields; the defaults give clone.minlength
		// 10, clone-class-size.limit 50 and allow-gaps.value false, and clone.minlength is 20 if
		// registerQualityIndicators saw a COBOL-only language set on this instance.
		cloneInformationChangeBuilder.addBlockParameter("clone.minlength", String.valueOf(cloneMinLength));
		cloneInformationChangeBuilder.addBlockParameter("clone-class-size.limit", String.valueOf(cloneClassSizeLimit));
		cloneInformationChangeBuilder.addBlockParameter("allow-gaps.value", String.valueOf(allowGaps));
	}

	/** Create the trigger synchronizing the clone index */
	private void createCloneSynchronizerTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Unlike the chunk synchronizer, this trigger gets no ignore patterns and no chunk length,
		// only the detection limits.
		TriggerBuilder cloneSynchronizer = new TriggerBuilder(CloneSynchronizer.class, ETriggerConcurrency.PARALLEL);
		addDetectionConstraintParameters(cloneSynchronizer);
		proxy.createTrigger(cloneSynchronizer);
	}

	/**
	 * Creates the clone coverage metric.
	 */
	private void createCloneCoverageMetric(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Nothing is added to the code metric schema when the coverage metric is disabled, so the
		// unit counters exist only together with clone coverage.
		if (!cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// units and cloned-units are hidden, summed counters that feed the derived value; units is
		// also marked as the size metric.
		schema.addNumericMetric("units", "Units", "Number of Units", SUM, SIZE_METRIC, HIDDEN);
		schema.addNumericMetric("cloned-units", "Cloned Units", "Number of units that are part of at least one clone",
				SUM, HIDDEN);
		// Clone coverage is derived by dividing cloned-units by units; for example, 30 cloned
		// units out of 200 units gives 0.15.
		schema.addMetric("clone-coverage", schema.createDivisionMetricSource("cloned-units", "units"), "Clone Coverage",
				"The relative amount of statements covered by at least one clone.", NUMERIC, null, RATIO_METRIC);
	}

	/** Ensures all required indexes are available. */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// All seven clone-related indexes, including the external clone index, are created on
		// every project, whether or not cloning or move tracking is enabled.
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createProjectIndex(CloneInformationPreChangeIndex.class);
		proxy.createProjectIndex(CloneInformationChangeIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
		proxy.createProjectIndex(ExternalXCloneIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The move-tracking switch is registered as a global option before the language check, so
		// it is offered even when no code language is configured and the Cloning group is not
		// registered.
		template.registerGlobalOption(getOptionForField("disableOriginAnalysis"));

		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			return;
		}

		// Only a language set holding COBOL alone raises the minimum length from 10 to 20
		// statements; a set of COBOL and JAVA keeps 10. This overwrites the field that
		// addDetectionConstraintParameters passes on as clone.minlength.
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			cloneMinLength = DEFAULT_CLONE_MIN_LENGTH_COBOL;
		}
		// The group bundles four exposed options with the coverage metric and the clone finding
		// under the Cloning name; it is then registered with the template and added to the Code
		// Duplication indicator.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(CLONING_ANALYSIS_GROUP_NAME,
				getOptionForField("cloneMinLength"), getOptionForField("cloneClassSizeLimit"),
				getOptionForField("allowGaps"), cloneCoverageMetric, cloneFinding,
				getOptionForField("ignorePatternList"));

		template.registerAnalysisGroup(group);
		QualityIndicatorTemplate redundancyIndicator = getOrCreateRedundancyIndicator(template);

		redundancyIndicator.addGroup(group);
	}

	/**
	 * Returns the existing code duplication indicator or creates the indicator if it does not exist and registers it to
	 * the supplied template.
	 */
	public static QualityIndicatorTemplate getOrCreateRedundancyIndicator(ConfigurationTemplate template) {
		// Lookup by name means repeated calls on one template share one indicator: the first call
		// creates and registers it, and later calls find the registered one instead of adding a
		// duplicate.
		QualityIndicatorTemplate qualityIndicator = template.getQualityIndicator(CLONING_QUALITY_INDICATOR_NAME);
		if (qualityIndicator == null) {
			qualityIndicator = new QualityIndicatorTemplate(CLONING_QUALITY_INDICATOR_NAME);
			template.registerQualityIndicatorTemplate(qualityIndicator);
		}

		return qualityIndicator;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Cloning configuration requires CoreMetricConfiguration to be part of the project setup.
		return Arrays.asList(CoreMetricConfiguration.class);
	}

}
