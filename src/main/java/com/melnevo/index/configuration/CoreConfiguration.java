package com.melnevo.index.configuration;

import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingsBlacklistMerger;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeIndexSynchronizer;
import com.melnevo.index.code_change.MatchRegionCloneIndex;
import com.melnevo.index.code_change.TemporaryCodeChangeSynchronizerDataIndex;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalAnalysisResultsUpdater;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.parse_log.ParseLogSynchronizer;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.AnalysisReportPersister;
import com.melnevo.index.report.AnalysisReportSorter;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.report.ReportResultByCodePathIndex;
import com.melnevo.index.search.CodeSearchIndex;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.InvertedCodeSearchSynchronizer;
import com.melnevo.index.tracking.FindingsTracker;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

/**
 * Melnevo's core analysis configuration, required for all analysis projects: findings tracking and blacklisting,
 * external analysis results and their upload sessions, the merge-base cache, commit alerts, analysis reports found
 * in the repository, parse logs and code search. The engine's own core configuration provides the content, findings,
 * metrics and repository indexes these triggers read.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public CoreConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);
		createTriggers(proxy);
	}

	/**
	 * Creates the indexes the triggers below (and the project's services) read and write and that no other
	 * configuration creates.
	 */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(TrackedFindingsIndex.class);
		proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
		proxy.createProjectIndex(FindingChurnListIndex.class);
		proxy.createProjectIndex(FindingChurnCountIndex.class);
		proxy.createProjectIndex(FindingIdentificationIndex.class);
		proxy.createProjectIndex(CodeChangeIndex.class);
		proxy.createProjectIndex(TemporaryCodeChangeSynchronizerDataIndex.class);
		proxy.createProjectIndex(MatchRegionCloneIndex.class);

		proxy.createProjectIndex(FindingBlacklistIndex.class);
		proxy.createProjectIndex(BranchAgnosticFindingBlacklistIndex.class);
		proxy.createProjectIndex(FindingBlacklistStagingIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME);

		proxy.createProjectIndex(ExternalAnalysisResultIndex.class);
		proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, ExternalAnalysisResultsChangeRetriever.COMMIT_TREE_INDEX_NAME);
		// The upload sessions of the session-based upload services and of the imported results integration.
		proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);

		// The merge bases the merge-request services compute and cache.
		proxy.createProjectIndex(MergeBaseCacheIndex.class);

		// The commit alerts, which the repository log and churn services of every project read; the inconsistent
		// clone change alerter writes them only where its configuration is selected (with cloning).
		proxy.createProjectIndex(CommitAlertIndex.class);

		// The project's options, which the project-option and threshold services read and write.
		proxy.createProjectIndex(ProjectOptionIndex.class);

		proxy.createProjectIndex(ParsedReportIndex.class);
		proxy.createProjectIndex(ReportResultByCodePathIndex.class);
		proxy.createProjectIndex(MethodUsageCountIndex.class);

		proxy.createProjectIndex(ParseLogIndex.class);

		// The search services read the inverted index and the issues beside the code search index.
		proxy.createProjectIndex(CodeSearchIndex.class);
		proxy.createProjectIndex(InvertedCodeSearchIndex.class);
		proxy.createProjectIndex(IssueIndex.class);
	}

	/**
	 * Creates the triggers. The change retrievers are scheduled by their simple name (blacklist service, imported
	 * results integration), so they are created without a name prefix.
	 */
	private static void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Fills the code changes (read by the findings tracker) and the method infos (read by the test gap triggers).
		proxy.createTrigger(new TriggerBuilder(CodeChangeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		// All pending findings deltas of a commit are tracked in one run, whose churn list is the commit's.
		proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));

		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(FindingBlacklistChangeRetriever.class));
		proxy.createTrigger(new TriggerBuilder(FindingBlacklistChangePersister.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(FindingsBlacklistMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(ExternalAnalysisResultsChangeRetriever.class));
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsPersister.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(ExternalAnalysisResultsUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		// Reports mapped by a repository connector are parsed, sorted by code path and persisted. Each step merges
		// into its own output (usage counts, results by path, issues and partitions), so each runs output isolated.
		TriggerBuilder reportIntegrator = new TriggerBuilder(AnalysisReportIntegrator.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		reportIntegrator.addBlockParameter("integrate-usage-data", "value", Boolean.toString(true));
		proxy.createTrigger(reportIntegrator);
		proxy.createTrigger(new TriggerBuilder(AnalysisReportSorter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(AnalysisReportPersister.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		proxy.createTrigger(new TriggerBuilder(ParseLogSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(CodeSearchSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(
				new TriggerBuilder(InvertedCodeSearchSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}
}
