/*
 * Sets up the test impact analysis in a project. configureProject creates six project indexes
 * through the proxy and then registers three triggers, one each for TestImpactSynchronizer,
 * TestwiseCoverageSynchronizer and TestDetailsSynchronizer. All three triggers use the same
 * ETriggerConcurrency.OUTPUT_ISOLATED setting. The class reports itself as a core configuration
 * and adds itself to the configuration template whatever languages or tools are selected.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.TemporaryTestwiseCoverageIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestDetailsSynchronizer;
import com.melnevo.index.testimpact.TestImpactSynchronizer;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.index.testimpact.TestwiseCoverageSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Analysis configuration for testgap data. */
public class TestImpactConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Every index is created before any trigger in this method, so each index named here
		// already exists in the project when the triggers are registered.
		proxy.createProjectIndex(TemporaryTestwiseCoverageIndex.class);
		proxy.createProjectIndex(TestsToMethodsMapIndex.class);
		proxy.createProjectIndex(ImpactedTestsIndex.class);
		proxy.createProjectIndex(TestDetailsIndex.class);
		proxy.createProjectIndex(MethodInfoIndex.class);
		proxy.createProjectIndex(LineCoverageIndex.class);

		TriggerBuilder triggerBuilder = new TriggerBuilder(TestImpactSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		proxy.createTrigger(triggerBuilder);
		TriggerBuilder testwiseCoverageTriggerBuilder = new TriggerBuilder(TestwiseCoverageSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		proxy.createTrigger(testwiseCoverageTriggerBuilder);
		TriggerBuilder testDetailsSynchronizer = new TriggerBuilder(TestDetailsSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		proxy.createTrigger(testDetailsSynchronizer);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Languages and tools are ignored, so this configuration is registered on every call.
		// ToolConfigurationBase, by contrast, returns early when its tool is not selected.
		template.registerConfiguration(this);
	}

}
