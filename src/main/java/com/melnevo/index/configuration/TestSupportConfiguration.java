/*
 * Creates the indexes and triggers behind test impact analysis, test links, test metrics and test
 * history. Nine indexes and seven triggers are always created. Two term-frequency indexes and the
 * information retrieval synchronizer are created only while the
 * INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION feature toggle is enabled.
 * registerQualityIndicators only registers the configuration and reads neither languages nor
 * tools. As a result, what configureProject creates depends only on that toggle.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.report.result.processor.CoverageUnitTempIndex;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.CoverageUnitChangeIndex;
import com.melnevo.index.testimpact.CoverageUnitIntegrator;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.TestElementContentSynchronizer;
import com.melnevo.index.testimpact.TestExecutionMerger;
import com.melnevo.index.testimpact.TestHistorySynchronizer;
import com.melnevo.index.testimpact.TestImpactSynchronizer;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TestLinksSynchronizer;
import com.melnevo.index.testimpact.TestMetricsSynchronizer;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TestInformationRetrievalSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

public class TestSupportConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy projectProxy) throws ProjectConfigurationException {
		// The indexes are created before any trigger, so every index exists before the triggers
		// are declared.
		projectProxy.createProjectIndex(MethodIdIndex.class);
		projectProxy.createProjectIndex(CoverageUnitToMethodsMapIndex.class);
		projectProxy.createProjectIndex(ImpactedTestsIndex.class);
		projectProxy.createProjectIndex(CoverageUnitTempIndex.class);
		projectProxy.createProjectIndex(TestImplementationIndex.class);
		projectProxy.createProjectIndex(TestLinksIndex.class);
		projectProxy.createProjectIndex(ExecutionUnitIndex.class);
		projectProxy.createProjectIndex(CoverageUnitChangeIndex.class);
		projectProxy.createProjectIndex(CodeToTestPathsMapIndex.class);

		// The toggle is read here and again before the trigger below. Keep both checks on the same
		// toggle so the indexes and their synchronizer appear together.
		if (EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			projectProxy.createProjectIndex(PathTermFrequencyIndex.class);
			projectProxy.createProjectIndex(TermPathFrequencyIndex.class);
		}

		// Every trigger here is output-isolated and has no cost set, unlike the expensive test gap
		// trigger.
		projectProxy.createTrigger(new TriggerBuilder(TestLinksSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(new TriggerBuilder(TestMetricsSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(new TriggerBuilder(TestElementContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(new TriggerBuilder(TestHistorySynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(new TriggerBuilder(TestExecutionMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(new TriggerBuilder(TestImpactSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(new TriggerBuilder(CoverageUnitIntegrator.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		// Same toggle as above; it guards the synchronizer that uses the two term-frequency
		// indexes.
		if (EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			projectProxy.createTrigger(
					new TriggerBuilder(TestInformationRetrievalSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	@Override
	public boolean isCoreConfiguration() {
		// Marks this configuration as part of the core set.
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> enabledLanguages,
										  Set<EAnalysisTool> enabledTools)
			throws ProjectConfigurationException {
		// Exposes no options and derives no state from the enabled languages or tools.
		template.registerConfiguration(this);
	}
}
