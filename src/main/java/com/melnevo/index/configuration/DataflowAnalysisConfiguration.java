package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.DeadStoreAnalysis;
import com.melnevo.index.dataflow.NullPointerAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration of the data flow analyses (null pointer and dead store findings), which
 * {@link DataFlowFindingsSynchronizer} runs on the control flow graphs of the code.
 */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Name of the data flow analysis group. */
	public static final String DATAFLOW_ANALYSIS_GROUP_NAME = "Data Flow Analysis";

	/** The languages for which control flow graphs and data flow heuristics exist. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS,
			ELanguage.ABAP, ELanguage.CPP);

	/** Findings for dereferences of variables that may be null. */
	private final FindingDescriptor nullPointerFinding = new FindingDescriptor(NullPointerAnalysis.GROUP_NAME,
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"A variable is dereferenced although it is null on some path to this statement. "
					+ "This leads to a null pointer exception at runtime.");

	/** Findings for values that are written to variables and never read. */
	private final FindingDescriptor deadStoreFinding = new FindingDescriptor(DeadStoreAnalysis.GROUP_NAME,
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"A value is assigned to a variable but never read afterwards. "
					+ "The assignment is superfluous or the value was meant to be used.");

	/** Constructor. */
	public DataflowAnalysisConfiguration() {
		addFindingDescriptor(nullPointerFinding);
		addFindingDescriptor(deadStoreFinding);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> relevantTools) {
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(DATAFLOW_ANALYSIS_GROUP_NAME,
				nullPointerFinding, deadStoreFinding);
		template.registerAnalysisGroup(group);
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		boolean nullPointerEnabled = nullPointerFinding.getEnablement() != EFindingEnablement.OFF;
		boolean deadStoreEnabled = deadStoreFinding.getEnablement() != EFindingEnablement.OFF;
		// Without any enabled analysis, neither the trigger nor the schema entries are needed.
		if (!nullPointerEnabled && !deadStoreEnabled) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(DataFlowFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// Keys match the processor parameters of DataFlowFindingsSynchronizer.
		trigger.addBlockParameter("enable-null-pointer.processor", Boolean.toString(nullPointerEnabled));
		trigger.addBlockParameter("enable-dead-store.processor", Boolean.toString(deadStoreEnabled));
		proxy.createTrigger(trigger);

		proxy.addFindingsSchemaEntry(DataflowFindingsCreatorBase.FINDING_CATEGORY, NullPointerAnalysis.GROUP_NAME,
				nullPointerFinding);
		proxy.addFindingsSchemaEntry(DataflowFindingsCreatorBase.FINDING_CATEGORY, DeadStoreAnalysis.GROUP_NAME,
				deadStoreFinding);
	}
}
