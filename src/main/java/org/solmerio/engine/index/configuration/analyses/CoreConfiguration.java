/*
 * Sets up every analysis project's indexes, triggers and metric schemas in a fixed order, all
 * through the ProjectCreationProxy passed to configureProject. Core index families are created
 * first, then the triggers that read and write them. Process artifact and test execution support
 * then create prefixed copies of the content, directory and metric index families. They re-point
 * fresh ContainerIndexSynchronizer and MetricDirectoryIndexSynchronizer builders at those copies
 * with renameIndex. Names such as "content", "dir", "metrics" and "metrics-dir" act as the shared
 * logical names those renames rebind. The metric schemas and the commit-to-task trigger are added
 * last.
 */
package org.solmerio.engine.index.configuration.analyses;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.notifications.NotificationTrigger;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryUpdater;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndexUpdater;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.PathLookupUpdater;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.HiddenMetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;

/**
 * Default configuration required for all analysis projects.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	public CoreConfiguration() {
		autoExpose();
	}

	/**
	 * Runs the configure steps in a set sequence. Every core index, including the named "content",
	 * "dir", "metrics", "metric-schema", "metrics-dir" and "metric-trend" ones, is created before
	 * configureTriggers registers the triggers that use them. The process and test execution steps
	 * add their renamed index copies and triggers. Only after that are the two metric schemas
	 * filled and the task mapping trigger added.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		configureRepositoryIndexes(proxy);
		configureResourceIndexes(proxy);
		configureSystemIndexes(proxy);

		configureMetricIndexes(proxy);
		configureTriggers(proxy);

		configureProcessArtifactSupport(proxy);
		configureTestExecutionSupport(proxy);

		configureProcessMetrics(proxy.getProcessMetricSchema());
		configureTestExecutionMetrics(proxy.getTestExecutionMetricsSchema());

		configureTimestampTaskMapping(proxy);
	}

	/** Configure indexes related to repository handling. */
	private static void configureRepositoryIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(TimestampAdjustmentIndex.class);

		proxy.createProjectIndex(FirstCodeCommitIndex.class);
		proxy.createProjectIndex(ProjectRepositoryChangeIndex.class);
		proxy.createProjectIndex(RepositoryLogIndex.class);
		proxy.createProjectIndex(RepositoryLogFileIndex.class);
		proxy.createProjectIndex(RepositoryCommitIssueMappingIndex.class);
		proxy.createProjectIndex(RepositoryCommitTaskMappingIndex.class);
		proxy.createProjectIndex(RepositoryRevisionIndex.class);

		proxy.createProjectIndex(RepositoryToTriggerMappingIndex.class);
	}

	/**
	 * Configure indexes related to resources, i.e. files and folders in the
	 * analyzed repositories.
	 */
	private static void configureResourceIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		// The name "content" is the logical name ContainerIndexSynchronizer uses. The core trigger
		// keeps it, while the process and test execution copies rename it to "process-artifacts"
		// and "test-executions-content".
		proxy.createProjectIndex(TokenElementIndex.class, "content");
		proxy.createProjectIndex(BinaryElementIndex.class);
		// "dir" is likewise the container trigger's logical output name; the prefixed copies
		// rename it to "process-dir" and "test-execution-dir".
		proxy.createProjectIndex(ContainerIndex.class, "dir");
		proxy.createProjectIndex(ExtendedResourceTypeIndex.class);
		proxy.createProjectIndex(ReportContentIndex.class);

	}

	/**
	 * Configure core indexes required by the system itself.
	 */
	private static void configureSystemIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(ElementHistoryIndex.class);
		proxy.createProjectIndex(PathByNameIndex.class);
		proxy.createProjectIndex(PathLookupIndex.class);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(DerivedFindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		proxy.createProjectIndex(AnalysisProgressIndex.class);
		proxy.createProjectIndex(BranchAnalysisStateIndex.class);
		proxy.createProjectIndex(ProjectPerformanceIndex.class);
		// Indexes the project services open for every project (baselines, tasks, issues).
		proxy.createProjectIndex(BaselineIndex.class);
		proxy.createProjectIndex(TaskIndex.class);
		proxy.createProjectIndex(IssueHistoryIndex.class);
		proxy.createProjectIndex(IssueMetricIndex.class);
	}

	/**
	 * Configure indexes related to metrics.
	 */
	private static void configureMetricIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// MetricsIndex is created twice, as "metrics" and "architecture-metrics". The two
		// instances of the same class are told apart only by these names.
		proxy.createProjectIndex(MetricsIndex.class, "metrics");
		// The names "metric-schema", "metrics-dir" and "metric-trend", along with "metrics", are
		// the ones MetricDirectoryIndexSynchronizer is later renamed away from for the process and
		// test execution copies.
		proxy.createProjectIndex(MetricSchemaIndex.class, "metric-schema");
		proxy.createProjectIndex(MetricsIndex.class, "architecture-metrics");
		proxy.createProjectIndex(MetricDirectoryIndex.class, "metrics-dir");
		// Created without a name. The process and test execution directory triggers hide the
		// optional "hidden-metrics-dir" instead of renaming it, so they get no prefixed
		// counterpart of this index.
		proxy.createProjectIndex(HiddenMetricDirectoryIndex.class);
		proxy.createProjectIndex(MetricTrendIndex.class, "metric-trend");
	}

	/**
	 * Configure the triggers.
	 */
	private static void configureTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// PARALLEL with no cost set, so the builder's default cost applies, unlike the CHEAP
		// triggers below.
		proxy.createTrigger(new TriggerBuilder(
				ContentIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));

		// The core container trigger keeps its default index names, so it works on the "content"
		// and "dir" indexes created above. The prefixed copies in the process and test execution
		// steps use separate builders with renamed indexes.
		proxy.createTrigger(new TriggerBuilder(ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));

		// These three are passed by class name as strings and go through the String overload. Each
		// is built as OUTPUT_ISOLATED, marked CHEAP with merged input deltas, and created without
		// a name prefix.
		createCheapCollectingTrigger(proxy,
				ArchitectureContainerIndexSynchronizer.class.getName());

		createCheapCollectingTrigger(proxy,
				MetricDirectoryIndexSynchronizer.class.getName());

		createCheapCollectingTrigger(proxy,
				ArchitectureMetricDirectoryIndexSynchronizer.class.getName());

		proxy.createTrigger(new TriggerBuilder(PathByNameIndexUpdater.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));

		// Unlike PathByNameIndexUpdater just above, no cost is set here, so this OUTPUT_ISOLATED
		// trigger keeps the builder's default cost.
		proxy.createTrigger(new TriggerBuilder(ElementHistoryUpdater.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));

		// PathLookupUpdater runs PARALLEL rather than OUTPUT_ISOLATED but is still marked CHEAP.
		proxy.createTrigger(new TriggerBuilder(PathLookupUpdater.class,
				ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));

		// Mails on new findings, metrics and project events are sent for newly analysed commits only.
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, NotificationTrigger.class);
	}

	/**
	 * Create a trigger that is able to deal with several inputs simultaneously,
	 * is very cheap, and thus doesn't require distributed execution.
	 */
	private static void createCheapCollectingTrigger(
			ProjectCreationProxy proxy, String blockName)
			throws ProjectConfigurationException {
		// Wraps the block name in an OUTPUT_ISOLATED builder and hands it to the builder overload.
		// Every string-based collecting trigger therefore shares that concurrency mode.
		TriggerBuilder trigger = new TriggerBuilder(blockName,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		createCheapCollectingTrigger(proxy, trigger);
	}

	/**
	 * Create a trigger that is able to deal with several inputs simultaneously,
	 * is very cheap, and thus doesn't require distributed execution.
	 */
	private static void createCheapCollectingTrigger(
			ProjectCreationProxy proxy, TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// A null prefix means the trigger is created under its plain name. The core triggers take
		// this path; the process and test execution variants pass "process" or "test-execution" to
		// the three-argument overload directly.
		createCheapCollectingTrigger(proxy, trigger, null);
	}

	/**
	 * Create a trigger that is able to deal with several inputs simultaneously,
	 * is very cheap, and thus doesn't require distributed execution.
	 */
	private static void createCheapCollectingTrigger(
			ProjectCreationProxy proxy, TriggerBuilder trigger,
			String namePrefix) throws ProjectConfigurationException {
		// Scheduling parameters are passed as strings, hence Boolean.toString(true). This is set
		// on the caller's builder, so any renames already applied to it are kept.
		trigger.setSchedulingParameter(
				ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		// This overwrites any cost the caller set, so every trigger sent through here ends up
		// CHEAP.
		trigger.setCost(ETriggerCost.CHEAP);
		proxy.createTrigger(trigger, namePrefix);
	}

	/**
	 * Configure process artifact support using dedicated project indexes for
	 * process artifacts.
	 */
	private static void configureProcessArtifactSupport(
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Six process artifact indexes are created under names that mirror the core ones with a
		// "process" prefix. The renames below depend on these exact strings matching.
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
				"process-artifacts");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
				"process-dir");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_INDEX_TYPE,
				"process-metrics");
		proxy.createProjectIndex(
				ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
				"process-metric-schema");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
				"process-metrics-dir");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE,
				"process-metric-trend");

		// A new builder is used instead of reusing the core container trigger. Its renames then
		// affect only this process copy.
		TriggerBuilder containerIndexSychronizerTrigger = new TriggerBuilder(
				ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP);
		// Maps the trigger's logical "content" input to the "process-artifacts" index created
		// above. Without this, the copy would work on the core content index.
		containerIndexSychronizerTrigger.renameIndex("content",
				"process-artifacts");
		containerIndexSychronizerTrigger.renameIndex("dir", "process-dir");
		// The "process" prefix keeps this trigger distinct from the core
		// ContainerIndexSynchronizer trigger of the same class.
		proxy.createTrigger(containerIndexSychronizerTrigger, "process");

		// No cost is set here, because createCheapCollectingTrigger below sets CHEAP and merged
		// input deltas on this builder.
		TriggerBuilder processDirSychronizer = new TriggerBuilder(
				MetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// All four metric index names are rebound, so this copy reads and writes only the
		// process-metrics family and none of the core metric indexes.
		processDirSychronizer.renameIndex("metrics", "process-metrics");
		processDirSychronizer.renameIndex("metrics-dir", "process-metrics-dir");
		processDirSychronizer.renameIndex("metric-trend",
				"process-metric-trend");
		processDirSychronizer.renameIndex("metric-schema",
				"process-metric-schema");
		// The optional hidden metric directory index is hidden instead of renamed, so no "process"
		// version of it is needed.
		processDirSychronizer.hideOptionalIndex("hidden-metrics-dir");
		createCheapCollectingTrigger(proxy, processDirSychronizer, "process");
	}

	/**
	 * Configure test execution support using dedicated project indexes for
	 * test executions.
	 */
	private static void configureTestExecutionSupport(
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// TestExecutionIndex is created by class with no name. The six named indexes that follow
		// mirror the core families with test execution prefixes.
		proxy.createProjectIndex(TestExecutionIndex.class);
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE,
				"test-executions-content");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE,
				"test-execution-dir");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_INDEX_TYPE,
				"test-execution-metrics");
		proxy.createProjectIndex(
				TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE,
				"test-execution-metric-schema");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
				"test-execution-metrics-dir");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE,
				"test-execution-metric-trend");

		// A separate builder is used for the test execution copy. Its "content" and "dir" names
		// are rebound to "test-executions-content" and "test-execution-dir".
		TriggerBuilder containerIndexSychronizerTrigger = new TriggerBuilder(
				ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP);
		containerIndexSychronizerTrigger.renameIndex("content",
				"test-executions-content");
		containerIndexSychronizerTrigger.renameIndex("dir",
				"test-execution-dir");
		// The "test-execution" prefix separates this trigger from the core and process container
		// triggers of the same class.
		proxy.createTrigger(containerIndexSychronizerTrigger, "test-execution");

		TriggerBuilder testExecutionDirSychronizer = new TriggerBuilder(
				MetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// These renames repeat the process pattern for the test execution metric family. Each of
		// the four source names must match an index name created at the top of this method.
		testExecutionDirSychronizer.renameIndex("metrics",
				"test-execution-metrics");
		testExecutionDirSychronizer.renameIndex("metrics-dir",
				"test-execution-metrics-dir");
		testExecutionDirSychronizer.renameIndex("metric-trend",
				"test-execution-metric-trend");
		testExecutionDirSychronizer.renameIndex("metric-schema",
				"test-execution-metric-schema");
		// As in the process copy, the hidden metric directory index is hidden instead of renamed.
		testExecutionDirSychronizer.hideOptionalIndex("hidden-metrics-dir");
		createCheapCollectingTrigger(proxy, testExecutionDirSychronizer,
				"test-execution");
	}

	/** Configure the trigger mapping repository commits to tasks. */
	private static void configureTimestampTaskMapping(
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Runs PARALLEL at the builder's default cost. It is the last trigger configureProject
		// creates.
		proxy.createTrigger(new TriggerBuilder(
				RepositoryCommitTaskMappingSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
	}

	/** Configure metrics related to process artifacts. */
	private static void configureProcessMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// Each metric id matches the index source name passed to createMetricIndexSource. All
		// three aggregate by SUM; for example, two child values 3 and 5 for "time" combine to 8.
		// Only "count" and "time" carry SIZE_METRIC.
		schema.addMetric(
				"count",
				schema.createMetricIndexSource("count"),
				"Count",
				"Counts the number of process steps.",
				EMetricValueType.NUMERIC,
				EAggregation.SUM, EMetricProperty.SIZE_METRIC);
		// An ASSESSMENT value type with SUM aggregation and no SIZE_METRIC property, unlike the
		// two numeric metrics.
		schema.addMetric(
				"assessment",
				schema.createMetricIndexSource("assessment"),
				"Assessment",
				"An assessment of the success of the process step.",
				EMetricValueType.ASSESSMENT, EAggregation.SUM);
		schema.addMetric(
				"time",
				schema.createMetricIndexSource("time"),
				"Execution Time",
				"The execution time of the process step.",
				EMetricValueType.NUMERIC,
				EAggregation.SUM, EMetricProperty.SIZE_METRIC);
	}

	/** Configure metrics related to test executions. */
	private static void configureTestExecutionMetrics(
			MetricSchemaProxy schema) throws ProjectConfigurationException {
		// This mirrors the process metrics with "count", "result" and "duration". Each id again
		// matches its index source name, and only the two NUMERIC metrics are flagged SIZE_METRIC.
		schema.addMetric(
				"count",
				schema.createMetricIndexSource("count"),
				"Count",
				"The number of test cases",
				EMetricValueType.NUMERIC,
				EAggregation.SUM, EMetricProperty.SIZE_METRIC);
		// An ASSESSMENT metric summed over its children and not flagged as a size metric.
		schema.addMetric(
				"result",
				schema.createMetricIndexSource("result"),
				"Result",
				"The result of this test execution",
				EMetricValueType.ASSESSMENT, EAggregation.SUM);
		schema.addMetric(
				"duration",
				schema.createMetricIndexSource("duration"),
				"Duration",
				"The duration of this test execution",
				EMetricValueType.NUMERIC,
				EAggregation.SUM, EMetricProperty.SIZE_METRIC);
	}

	/**
	 * Returns true unconditionally, marking this configuration as the core one.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * The languages and tools arguments are ignored. This configuration registers itself with the
	 * template in every case.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}
}
