/*
 * Sets up Simulink clone detection for a project. configureProject always creates four
 * clone-related project indexes. It then stops if the clone finding is OFF and the coverage metric
 * is disabled. Otherwise it adds the coverage metrics (only when that metric is enabled), a
 * findings schema entry under "Redundancy", and four triggers: a parallel fragment synchronizer,
 * then an inverter, a change index synchronizer and a detector, which are output-isolated and
 * merge input deltas. The configurable minimum clone size, ten by default, reaches the detector as
 * a block parameter. For Simulink projects, the finding, the metric and the size option form one
 * analysis group, which is also added to the shared redundancy indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.simulink.clones.InvertedSimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneChangeIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneChangeIndexSynchronizer;
import com.melnevo.index.simulink.clones.SimulinkCloneDetector;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentInverter;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentSynchronizer;
import com.melnevo.index.simulink.clones.SimulinkCoverableBlockCountIndex;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.CloningConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Configuration for Simulink clones. */
public class SimulinkCloneConfiguration extends AnalysisConfigurationBase {

	/** The metric whose assessment is the number of non-trivial blocks in the model. */
	public static final String NON_TRIVIAL_BLOCKS_METRIC_NAME = "non-trivial-blocks";
	/** The metric whose assessment is the number of cloned blocks in the model. */
	public static final String CLONED_BLOCKS_METRIC_NAME = "cloned-blocks";
	/**
	 * This one name serves as the finding group name, the findings schema entry name and the
	 * analysis group name.
	 */
	public static final String CLONES_GROUP_NAME = "Simulink Clones";
	
	/**
	 * Initial value of cloneMinSize, counted in non-trivial blocks according to the exposed
	 * option's description.
	 */
	private static final int DEFAULT_CLONE_MIN_SIZE = 10;

	/**
	 * Markdown-style text with bullet lines and a heading, used as the clone finding's
	 * description.
	 */
	private static final String DESCRIPTION = "Clones are source code duplicates that are very similar on a "
			+ "syntactic level and are typically created using copy&amp;paste. "
			+ "Clones are considered problematic, as \n" + "* they needlessly increase the amount of program code "
			+ "and can thus require higher efforts for program comprehension and quality assurance "
			+ "activities. \n"
			+ "* Changes, such as bug fixes, that affect one of the clones usually have to be propagated "
			+ "to all of its copies. This creates additional overhead for localization and modification "
			+ "of the copies. This implies a potential for errors, as single clones are easily missed "
			+ "when changing the code. This can lead to inconsistencies resulting in non-uniform behavior "
			+ "or errors.\n\n" + "#### Clone Removal Strategies\n "
			+ "The best strategy for removal of a clone depends on the context. Typical "
			+ "solutions are \n" + "* the extraction of utility methods, " + "\n* introduction of common base "
			+ "classes, or\n * application of code generators. \n\n" + "For some clones, removal is too "
			+ "complex or needs too much effort. The clone information, however, should be preserved to "
			+ "ease propagation of changes to all instances of the clone.";

	/** The finding that represents detected Simulink clones. */
	private final FindingDescriptor cloneFindingDescriptor;
	
	/**
	 * getOptionForField in registerQualityIndicators refers to this field by the literal name
	 * "cloneMinSize", so the two must be renamed together.
	 */
	@ConfigExposed(name = "Minimal clone size", description = "The minimal size of detected clones in non-trivial blocks.")
	private int cloneMinSize;

	private final MetricDescriptor cloneCoverageMetric;

	public SimulinkCloneConfiguration() {
		// The finding applies only to Simulink and starts with YELLOW enablement.
		cloneFindingDescriptor = new FindingDescriptor(CLONES_GROUP_NAME, EAnalysisTool.MELNEVO,
				EnumSet.of(ELanguage.SIMULINK), EFindingEnablement.YELLOW, DESCRIPTION);
		cloneFindingDescriptor.setPropertyDescription("Instances", "The number of instances of the clone, "
				+ "i.e. in how many locations in the model does the fragment exist.");
		cloneFindingDescriptor.setPropertyDescription("Size",
				"The size of the clone, i.e. how many statements are duplicated.");

		// The default is set before autoExpose() runs at the end of the constructor.
		cloneMinSize = DEFAULT_CLONE_MIN_SIZE;

		cloneCoverageMetric = new MetricDescriptor("Block Clone Coverage",
				"The relative amount of blocks covered by at least one clone.");

		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// These indexes are created even when the finding and the metric are both off, so the
		// early return below skips only the schema and trigger setup.
		proxy.createProjectIndex(SimulinkCoverableBlockCountIndex.class);
		proxy.createProjectIndex(SimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(InvertedSimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(SimulinkCloneChangeIndex.class);

		// Setup continues if either one is active. For example, if the finding is OFF but the
		// metric is enabled, the findings schema entry and all triggers are still added. Only when
		// both are off does the method return here.
		if (cloneFindingDescriptor.getEnablement() == EFindingEnablement.OFF
				&& !cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		createCloneCoverageMetric(proxy);

		proxy.addFindingsSchemaEntry("Redundancy", CLONES_GROUP_NAME,
				cloneFindingDescriptor);

		createTriggers(proxy);
	}

	private void createCloneCoverageMetric(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The metric is checked again because configureProject also gets this far when only the
		// finding is enabled.
		if (!cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// The two hidden counts are summed over the directory tree and feed the visible ratio
		// below.
		schema.addNumericMetric(NON_TRIVIAL_BLOCKS_METRIC_NAME, "Non-Trivial Blocks",
				"Number of blocks that are not considered to be trivial by the clone detection",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
		schema.addNumericMetric(CLONED_BLOCKS_METRIC_NAME, "Cloned Blocks",
				"Number of blocks that are part of at least one clone", MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.HIDDEN);
		// Coverage is cloned-blocks divided by non-trivial-blocks. For example, a directory with
		// 30 cloned of 120 non-trivial blocks gives 0.25. No aggregation is passed, and the metric
		// is flagged as a ratio.
		schema.addMetric("block-clone-coverage",
				schema.createDivisionMetricSource(CLONED_BLOCKS_METRIC_NAME, NON_TRIVIAL_BLOCKS_METRIC_NAME),
				"Block Clone Coverage", "The relative amount of non-trivial blocks covered by at least one clone.",
				EMetricValueType.NUMERIC, null, EMetricProperty.RATIO_METRIC);
	}

	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Only the fragment synchronizer runs in parallel. The three triggers after it are
		// output-isolated and have MERGE_INPUT_DELTAS set to "true".
		proxy.createTrigger(new TriggerBuilder(SimulinkCloneFragmentSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(SimulinkCloneFragmentInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));

		proxy.createTrigger(
				new TriggerBuilder(SimulinkCloneChangeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));

		TriggerBuilder detector = new TriggerBuilder(SimulinkCloneDetector.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		// The minimum size is passed as text under min-size.value, so the default 10 becomes "10".
		detector.addBlockParameter("min-size.value", Integer.toString(cloneMinSize));
		detector.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(detector);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Templates whose languages do not include Simulink get no clone group at all.
		if (!languages.contains(ELanguage.SIMULINK)) {
			return;
		}

		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(CLONES_GROUP_NAME, getOptionForField("cloneMinSize"),
				cloneFindingDescriptor, cloneCoverageMetric);
		template.registerAnalysisGroup(group);

		// The same group object, after being registered on its own, is also added to the
		// redundancy indicator obtained or created through CloningConfiguration.
		CloningConfiguration.getOrCreateRedundancyIndicator(template).addGroup(group);
	}
}
