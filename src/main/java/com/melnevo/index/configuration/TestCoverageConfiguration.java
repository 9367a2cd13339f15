/*
 * Sets up up to three test coverage metric kinds (line, branch and MC/DC), each switched on by a
 * boolean option and split into named metrics by a list of name-to-partition-regex pairs.
 * configureProject calls createCoverageSupportIfEnabled once per kind. That method checks each
 * regex, gives the first group the base metric ID and covered partition and gives later groups a
 * numeric suffix. It adds the schema through addCoverageMetricSchema and gathers the covered
 * partition and pattern of every group onto one trigger for that kind's synchronizer.
 * registerQualityIndicators always shows the line options, and shows branch and MC/DC options only
 * for matching tools.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testcoverage.BranchCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.McDcCoverageMetricSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Configuration class for test coverage metric indices. */
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

	/** ID of the line coverage metric. */
	private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";

	/** ID of the branch coverage metric. */
	private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";

	/** ID of the mcdc coverage metric. */
	private static final String MCDC_COVERAGE_METRIC_ID = "mcdc-coverage";

	/** Suffix added to the group names. */
	private static final String GROUPING_SUFFIX = " Partition Grouping";

	/** Describing text for all groupings */
	private static final String GROUPING_DESCRIPTION = "Mapping of names of coverage metrics to regular expressions"
			+ " that match the upload partitions that should be grouped into this metric."
			+ " Patterns are not required to be disjunctive."
			+ " Separate the name and pattern with -> and multiple name/pattern pairs with comma."
			+ " Example: 'UI Test Coverage -> ui-test-.*'";

	/** Tools that report Branch Coverage. */
	public static final Set<EAnalysisTool> COVERAGE_TOOLS_WITH_BRANCH_COVERAGE = EnumSet.of(
			EAnalysisTool.CTC_TESTCOVERAGE, EAnalysisTool.BULLSEYE_TESTCOVERAGE, EAnalysisTool.JACOCO);

	/** Enables the Line Coverage metric. */
	@ConfigExposed(name = "Line Coverage", description = "Enables a metric for the relative amount of coverable lines"
			+ " covered by at least one test. Partially covered lines are counted as fully covered.")
	private boolean enableLineCoverageMetric = true;

	/**
	 * Mapping of names of coverage metrics to regular expressions that match the upload partitions
	 * that should be grouped into this metric.
	 */
	@ConfigExposed(name = "Line Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> lineCoverageGrouping = PairList.from("Line Coverage", ".*");

	/** Enables the Branch Coverage metric. */
	@ConfigExposed(name = "Branch Coverage", description = "Enables a metric for the relative amount of coverable"
			+ " branches covered by at least one test.")
	private boolean enableBranchCoverageMetric = false;

	/**
	 * Mapping of names of coverage metrics to regular expressions that match the upload partitions
	 * that should be grouped into this metric.
	 */
	@ConfigExposed(name = "Branch Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> branchCoverageGrouping = PairList.from("Branch Coverage", ".*");

	/** Enables the Mcdc Coverage metric. */
	@ConfigExposed(name = "MC/DC Coverage", description = "Enables a metric for the relative amount of MC/DC conditions that were met.")
	private boolean enableMcdcCoverageMetric = false;

	/**
	 * Mapping of names of coverage metrics to regular expressions that match the upload partitions
	 * that should be grouped into this metric.
	 */
	@ConfigExposed(name = "MC/DC Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> mcdcCoverageGrouping = PairList.from("MC/DC Coverage", ".*");

	/** Constructor. */
	public TestCoverageConfiguration() {
		// registerQualityIndicators looks up the annotated fields by their names as strings, so a
		// renamed field must be renamed there too.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The ID bases passed here hold the same strings as the *_METRIC_ID constants. Each kind
		// has one coverable partition, while its covered partition is the base that later groups
		// extend with a suffix.
		createCoverageSupportIfEnabled(enableLineCoverageMetric, lineCoverageGrouping, "Line Coverage",
				LineCoverageMetricSynchronizer.class, "Lines", "test-coverage", "test-coverable-lines",
				"test-covered-lines", "Metric for the relative amount of coverable lines"
						+ " covered by at least one test. Partially covered lines are counted as fully covered.",
				proxy);
		createCoverageSupportIfEnabled(enableBranchCoverageMetric, branchCoverageGrouping, "Branch Coverage",
				BranchCoverageMetricSynchronizer.class, "Branches", "branch-coverage", "test-coverable-branches",
				"test-covered-branches", "Metric for the relative amount of coverable"
						+ " branches covered by at least one test.",
				proxy);
		createCoverageSupportIfEnabled(enableMcdcCoverageMetric, mcdcCoverageGrouping, "MC/DC Coverage",
				McDcCoverageMetricSynchronizer.class, "MC/DC critera", "mcdc-coverage", "test-coverable-mcdc",
				"test-covered-mcdc", "Metric for the relative amount of MC/DC conditions that were met.",
				proxy);
	}

	/**
	 * Helper that creates one coverage metric for each matched coverage metric pattern, or a single
	 * coverage metric if no patterns are provided.
	 */
	private void createCoverageSupportIfEnabled(boolean enabled,
			PairList<String, String> grouping, String defaultMetricName,
			Class<? extends CoverageMetricSynchronizerBase> triggerClass, String volumeName, String metricIdBase,
			String coverablePartition, String coveredPartitionBase, String description, ProjectCreationProxy proxy)
					throws ProjectConfigurationException {
		if (!enabled) {
			return;
		}

		// An empty grouping falls back to a single group under the default name that matches every
		// partition. Only the parameter is reassigned, so the field itself stays empty.
		if (grouping.isEmpty()) {
			grouping = PairList.from(defaultMetricName, ".*");
		}

		// One trigger per kind collects the parameters of all groups and is created only after the
		// loop. If a pattern in group 2 is bad, group 0's and group 1's schema metrics are already
		// added, but no trigger exists.
		TriggerBuilder trigger = new TriggerBuilder(triggerClass, ETriggerConcurrency.PARALLEL);

		for (int i = 0; i < grouping.size(); i++) {
			String name = grouping.getFirst(i);
			String pattern = grouping.getSecond(i);

			try {
				// The pattern is compiled only to check it; the raw string is what gets passed on.
				// A pattern of "[" in the Line Coverage group fails with "Could not compile
				// pattern '[' for Lines coverage metric Line Coverage: " followed by the regex
				// error.
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Could not compile pattern '" + pattern + "' " + "for " + volumeName + " coverage metric "
								+ name + ": " + e.getMessage(),
						e);
			}

			String metricId = metricIdBase;
			String coveredPartition = coveredPartitionBase;
			// With bases test-coverage and test-covered-lines, group 0 keeps both names, group 1
			// gets test-coverage1 and test-covered-lines1, and group 2 gets test-coverage2 and
			// test-covered-lines2. The coverable partition never gets a suffix, so all groups
			// share one denominator.
			if (i > 0) {
				metricId += i;
				coveredPartition += i;
			}

			// The descriptor description is the group name, ": " and the kind's text. Only group 0
			// passes true, so the shared coverable metric is added once per kind.
			addCoverageMetricSchema(proxy.getCodeMetricSchema(),
					new MetricDescriptor(name, name + ": " + description), coverablePartition, coveredPartition,
					metricId, volumeName, i == 0);

			// Both parameters are added once per group, so the covered-partition and pattern lists
			// keep the same length and order.
			trigger.addBlockParameter("coverage-group.covered-partition", coveredPartition);
			trigger.addBlockParameter("coverage-group.pattern", pattern);
		}

		proxy.createTrigger(trigger);
	}

	/**
	 * Adds two hidden summed count metrics (the coverable one only on request) and one ratio
	 * metric. The ratio is built by a division source from the covered and coverable partitions,
	 * has no aggregation and is marked so that low values count as bad. For example, 30 covered of
	 * 40 coverable lines gives a ratio of 0.75.
	 */
	protected void addCoverageMetricSchema(MetricSchemaProxy schema, MetricDescriptor coverageMetric,
			String coverableVolumePartition, String coveredVolumePartition, String coverageMetricName,
			String volumeName, boolean createCoverableMetric) throws ProjectConfigurationException {
		// Step 1: A metric for the total number of coverable locations in the currently analyzed
		// binary.
		if (createCoverableMetric) {
			schema.addMetric(coverableVolumePartition, schema.createMetricIndexSource(coverableVolumePartition),
					"Test Coverable " + volumeName, "", EMetricValueType.NUMERIC,
					MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
		}

		// Step 2: A metric for the total number of covered locations in the currently analyzed
		// binary.
		schema.addMetric(coveredVolumePartition, schema.createMetricIndexSource(coveredVolumePartition),
				"Test Covered " + volumeName, "", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		// Step 3: A metric for relative coverage.
		schema.addMetric(coverageMetricName, schema.createDivisionMetricSource(coveredVolumePartition,
				coverableVolumePartition, 1.0), coverageMetric.getName(), coverageMetric.getDescription(),
				EMetricValueType.NUMERIC, null, EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD);
	}

	/**
	 * Only relevantTools decides the shape of the group. Branch options need any tool from
	 * COVERAGE_TOOLS_WITH_BRANCH_COVERAGE, and MC/DC options need CTC_TESTCOVERAGE specifically.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> relevantTools) {
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Test Coverage",
				getOptionForField("enableLineCoverageMetric"), getOptionForField("lineCoverageGrouping"));

		if (!CollectionUtils.intersectionSet(relevantTools, COVERAGE_TOOLS_WITH_BRANCH_COVERAGE).isEmpty()) {
			group.add(getOptionForField("enableBranchCoverageMetric"));
			group.add(getOptionForField("branchCoverageGrouping"));
		}

		if (relevantTools.contains(EAnalysisTool.CTC_TESTCOVERAGE)) {
			group.add(getOptionForField("enableMcdcCoverageMetric"));
			group.add(getOptionForField("mcdcCoverageGrouping"));

		}

		template.registerAnalysisGroup(group);
		// The same group object is registered on its own and again inside the Testing quality
		// indicator template.
		template.registerQualityIndicatorTemplate(
				new QualityIndicatorTemplate("Testing", new AnalysisGroupDescriptor[]{group}));
	}
}
