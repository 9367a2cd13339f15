/*
 * Declares the indexes and triggers that the test gap analysis needs in a project. Language- and
 * tool-specific mapping parts are included only when the matching flag is set.
 * registerQualityIndicators derives those flags from the enabled languages and tools, registers
 * this configuration and publishes the enablement option as a global option. configureProject then
 * reads the flags when it builds indexes and triggers. The enableTga value never decides which
 * indexes exist; it only travels to the test gap trigger as a block parameter.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.analyses.CoreConfiguration;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapSynchronizer;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMovementSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingSynchronizer;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TestGapConfiguration extends AnalysisConfigurationBase {

	/**
	 * Public so the same text serves as the exposed option name here and can be referenced
	 * elsewhere.
	 */
	public static final String TGA_ENABLEMENT_OPTION_NAME = "Enable Test Gap Analysis, Pareto Optimization and Test Impact Analysis";
	/**
	 * Defaults to true. registerQualityIndicators looks this field up by the literal name
	 * "enableTga", so renaming the field breaks that global option registration.
	 */
	@ConfigExposed(name = TGA_ENABLEMENT_OPTION_NAME, description = "Enables Test Gap Analysis, Pareto Optimization and Test Impact Analysis")
	private boolean enableTga = true;

	/**
	 * These four flags are only written in registerQualityIndicators. If configureProject runs
	 * before that, they are still false and no mapping infrastructure is created.
	 */
	private boolean enableDotNetMethodMapping;
	/**
	 * True only when ABAP is among the enabled languages.
	 */
	private boolean enableAbapMethodMapping;
	/**
	 * True only when the PL/SQL HProf tool is enabled.
	 */
	private boolean enablePlSqlMethodMapping;
	/**
	 * True only when the profiler coverage tool is enabled.
	 */
	private boolean enableJavaScriptSourceMapping;

	@Override
	public void configureProject(ProjectCreationProxy projectProxy) throws ProjectConfigurationException {
		// These five result indexes are created unconditionally, whatever the flags say.
		projectProxy.createProjectIndex(MethodLastTestedIndex.class);
		projectProxy.createProjectIndex(NewlyCoveredMethodsIndex.class);
		projectProxy.createProjectIndex(TestCoverageDeltaIndex.class);
		projectProxy.createProjectIndex(ExecutedMethodIndex.class);
		projectProxy.createProjectIndex(MethodIssueIndex.class);
		// The inputs the test gap triggers read (methods, line and probe coverage, upload times of the external results).
		projectProxy.createProjectIndex(MethodInfoIndex.class);
		projectProxy.createProjectIndex(LineCoverageIndex.class);
		projectProxy.createProjectIndex(ProbeCoverageIndex.class);
		projectProxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
		// The JavaScript source maps (and their app versions) that profiler coverage uploads are mapped with.
		if (enableJavaScriptSourceMapping) {
			projectProxy.createProjectIndex(JavaScriptSourceMappingIndex.class);
			projectProxy.createProjectIndex(JavaScriptSourceMapVersionIndex.class);
		}

		// This ABAP coverage mapping index is created even when ABAP mapping is off, unlike the
		// rest of the ABAP infrastructure further down.
		projectProxy.createProjectIndex(AbapScovMethodMappingIndex.class);
		// The .NET mapping index and its version index are always created together.
		if (enableDotNetMethodMapping) {
			projectProxy.createProjectIndex(DotNetMethodMappingIndex.class);
			projectProxy.createProjectIndex(DotNetVersionIndex.class);
		}

		if (enableAbapMethodMapping) {
			createAbapMethodMappingInfrastructure(projectProxy);
		}

		if (enablePlSqlMethodMapping) {
			createPlSqlMethodMappingInfrastructure(projectProxy);
		}

		// The expensive test gap trigger receives the enablement value under the "enable-tga"
		// parameter. The trigger still exists when the option is false, so reading the parameter is
		// left to it.
		TriggerBuilder testGapTrigger = new TriggerBuilder(TestGapSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.EXPENSIVE);
		// String.valueOf turns the flag into the text "true" or "false".
		testGapTrigger.addBlockParameter("enable-tga", "value", String.valueOf(enableTga));
		projectProxy.createTrigger(testGapTrigger);
		// Unlike the trigger above, this trigger gets no cost and no enable-tga parameter.
		projectProxy.createTrigger(
				new TriggerBuilder(MethodIssueSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
		);
		// The merged test info (TestGapInfoMerger, MergedTestInfoIndex) is read by nothing in this build, so
		// neither its trigger nor its index is created.
	}

	/**
	 * Adds the HProf mapping index together with the synchronizer trigger that fills it; it is
	 * only called when the PL/SQL HProf tool is enabled.
	 */
	private static void createPlSqlMethodMappingInfrastructure(ProjectCreationProxy projectProxy) throws ProjectConfigurationException {
		projectProxy.createProjectIndex(HProfMethodMappingIndex.class);
		projectProxy.createTrigger(
				new TriggerBuilder(HProfMethodMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
		);
	}

	/**
	 * Adds the ABAP include index and three synchronizer triggers (includes, method movement,
	 * method mapping), all output-isolated and without a cost setting.
	 */
	private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy projectProxy) throws ProjectConfigurationException {
		projectProxy.createProjectIndex(AbapIncludeIndex.class);
		projectProxy.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(new TriggerBuilder(AbapMethodMovementSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(
				new TriggerBuilder(AbapMethodMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> enabledLanguages,
			Set<EAnalysisTool> enabledTools) {
		// Each flag is overwritten on every call, so a later call with other sets replaces the
		// earlier values.
		enableAbapMethodMapping = enabledLanguages.contains(ELanguage.ABAP);
		enablePlSqlMethodMapping = enabledTools.contains(EAnalysisTool.PLSQL_HPROF);
		enableJavaScriptSourceMapping = enabledTools.contains(EAnalysisTool.PROFILER_COVERAGE);
		// Either .NET language is enough. For example, languages {CS} with no tools gives .NET
		// true and ABAP, PL/SQL and JavaScript false.
		enableDotNetMethodMapping = enabledLanguages.contains(ELanguage.CS) || enabledLanguages.contains(ELanguage.VB);

		// register local configuration
		template.registerConfiguration(this);

		// create global options
		autoExpose();

		// register global option
		template.registerGlobalOption(getOptionForField("enableTga"));
	}

	@Override
	public boolean isCoreConfiguration() {
		// Marks this analysis as part of the core configuration set.
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Copying into a new ArrayList lets CoreConfiguration be appended without changing the
		// list the base class returned.
		List<Class<? extends AnalysisConfigurationBase>> result = new ArrayList<>(super.getRequiredConfigurations());
		result.add(CoreConfiguration.class);
		return result;
	}

}
