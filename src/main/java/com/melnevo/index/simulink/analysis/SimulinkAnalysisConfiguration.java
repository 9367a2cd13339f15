/*
 * Builds the Simulink part of a project. The constructor turns the ten metric classes and eight
 * finding classes listed here into descriptors, then calls autoExpose. configureProject creates
 * three project indexes and three triggers. The analysis trigger for SimulinkAnalysisProcessor
 * gets the metric and finding setup plus one yellow and one red parameter for each of the eight
 * threshold fields. The processor hands all of these parameters, as one map of strings, to every
 * finding analysis when it initializes it.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;
import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.MaximumBlocksInSubsystemMetric;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationSynchronizer;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;

/**
 * Configuration of the Simulink analyses: reads the Simulink models into the model info and data
 * dictionary indexes ({@link SimulinkFileSynchronizer}) and computes the Simulink metrics and the
 * findings for metric values above their thresholds ({@link SimulinkAnalysisProcessor}), and fills the
 * {@link TracelinkAbbreviationIndex} that the trace links of generated code read
 * ({@link TracelinkAbbreviationSynchronizer}).
 */
public class SimulinkAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

	/** The metric analyses. */
	@SuppressWarnings("unchecked")
	private static final Class<? extends SimulinkMetricAnalysisBase>[] METRIC_ANALYSES = new Class[] {
			BlockCountMetric.class, SubsystemCountMetric.class, NestingDepthMetric.class,
			MaximumBlocksInSubsystemMetric.class, LibraryLinkCountMetric.class, LoopCountMetric.class,
			MatlabFunctionCountMetric.class, SFunctionCountMetric.class, StateflowChartCountMetric.class,
			StateCountMetric.class };

	/** The finding analyses. */
	@SuppressWarnings("unchecked")
	private static final Class<? extends SimulinkFindingAnalysisBase>[] FINDING_ANALYSES = new Class[] {
			SubsystemCountFinding.class, NestingDepthFinding.class, MaximumBlocksInSubsystemFinding.class,
			LibraryLinkCountFinding.class, LoopCountFinding.class, MatlabFunctionCountFinding.class,
			SFunctionCountFinding.class, StateflowChartCountFinding.class };

	/** Thresholds of {@link NestingDepthFinding}. */
	@ConfigExposed(name = "Model Nesting Depth Thresholds", description = "Thresholds for the nesting depth of a model.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(5, 8);

	/** Thresholds of {@link LibraryLinkCountFinding}. */
	@ConfigExposed(name = "Library Link Thresholds", description = "Thresholds for the number of library links in a model.")
	private NumericThresholds libraryLinksThresholds = new NumericThresholds(50, 100);

	/** Thresholds of {@link LoopCountFinding}. */
	@ConfigExposed(name = "Loop Thresholds", description = "Thresholds for the number of loops in a model.")
	private NumericThresholds loopThresholds = new NumericThresholds(5, 10);

	/** Thresholds of {@link SubsystemCountFinding}. */
	@ConfigExposed(name = "Subsystem Thresholds", description = "Thresholds for the number of subsystems in a model.")
	private NumericThresholds subsystemThresholds = new NumericThresholds(50, 100);

	/** Thresholds of {@link MatlabFunctionCountFinding}. */
	@ConfigExposed(name = "MATLAB Function Thresholds", description = "Thresholds for the number of MATLAB functions in a model.")
	private NumericThresholds matlabFunctionThresholds = new NumericThresholds(5, 10);

	/** Thresholds of {@link MaximumBlocksInSubsystemFinding}. */
	@ConfigExposed(name = "Blocks in Subsystem Thresholds", description = "Thresholds for the number of blocks in a subsystem.")
	private NumericThresholds maximumBlocksInSubsystemThresholds = new NumericThresholds(30, 50);

	/** Thresholds of {@link StateflowChartCountFinding}. */
	@ConfigExposed(name = "Stateflow Chart Thresholds", description = "Thresholds for the number of Stateflow charts in a model.")
	private NumericThresholds stateflowChartsThresholds = new NumericThresholds(5, 10);

	/** Thresholds of {@link SFunctionCountFinding}. */
	@ConfigExposed(name = "S-Function Thresholds", description = "Thresholds for the number of S-functions in a model.")
	private NumericThresholds sFunctionThresholds = new NumericThresholds(5, 10);

	/** Constructor. */
	public SimulinkAnalysisConfiguration() {
		// A metric or finding class has to appear in METRIC_ANALYSES or FINDING_ANALYSES to get a
		// descriptor here. A class that only exists in the package gets none.
		createMetricDescriptors(METRIC_ANALYSES);
		createFindingDescriptors(FINDING_ANALYSES);
		// autoExpose is called last, after both descriptor sets exist.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The model info and data dictionary indexes are filled by SimulinkFileSynchronizer, which
		// gets its trigger further down.
		proxy.createProjectIndex(SimulinkModelInfoIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		// Read by the trace links of generated code, filled from its system hierarchy comments.
		proxy.createProjectIndex(TracelinkAbbreviationIndex.class);
		// The two synchronizers run with OUTPUT_ISOLATED concurrency. The analysis trigger built
		// below runs with PARALLEL.
		proxy.createTrigger(
				new TriggerBuilder(TracelinkAbbreviationSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(SimulinkFileSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		// This one builder collects the metric, finding and threshold blocks. It becomes a trigger
		// only when it is passed to createTrigger at the end of the method.
		TriggerBuilder analysis = new TriggerBuilder(SimulinkAnalysisProcessor.class, ETriggerConcurrency.PARALLEL);
		configureMetrics(proxy, analysis);
		// Each finding analysis still reports its own partition through getFindingIndexPartition.
		// The processor groups its findings under that partition name.
		configureFindings(proxy, analysis, SimulinkFindingAnalysisBase.SIMULINK_FINDINGS_PARTITION);
		// Each threshold field is read when this method runs, so a changed field takes effect the
		// next time the project is configured. With the default thresholds (5, 8), this call adds
		// nestingDepthThresholds-yellow with value 5 and nestingDepthThresholds-red with value 8.
		addThresholds(analysis, "nestingDepthThresholds", nestingDepthThresholds);
		addThresholds(analysis, "libraryLinksThresholds", libraryLinksThresholds);
		addThresholds(analysis, "loopThresholds", loopThresholds);
		addThresholds(analysis, "subsystemThresholds", subsystemThresholds);
		addThresholds(analysis, "matlabFunctionThresholds", matlabFunctionThresholds);
		addThresholds(analysis, "maximumBlocksInSubsystemThresholds", maximumBlocksInSubsystemThresholds);
		addThresholds(analysis, "stateflowChartsThresholds", stateflowChartsThresholds);
		addThresholds(analysis, "sFunctionThresholds", sFunctionThresholds);
		// The trigger is created only after every block parameter has been added to the builder,
		// so it carries the full setup.
		proxy.createTrigger(analysis);
	}

	/**
	 * Passes the thresholds to the analysis as the analysis parameters
	 * <code>&lt;name&gt;-yellow</code> and <code>&lt;name&gt;-red</code>.
	 */
	private static void addThresholds(TriggerBuilder analysis, String name, NumericThresholds thresholds) {
		// The thresholds are passed as strings because the processor stores analysis parameters as
		// String values. The finding analyses receive those strings as they are, in the map.
		addAnalysisParameter(analysis, name + "-yellow", Integer.toString(thresholds.getYellowThreshold()));
		// The suffixes -yellow and -red, together with the field name, make up the key a finding
		// analysis uses to look up its limit.
		addAnalysisParameter(analysis, name + "-red", Integer.toString(thresholds.getRedThreshold()));
	}

	/** Adds an analysis parameter to the trigger. */
	private static void addAnalysisParameter(TriggerBuilder analysis, String name, String value) {
		// The block name "analysis-parameter" and the attributes "name" and "value" match the
		// parameter that SimulinkAnalysisProcessor.addAnalysisParameter declares. That method
		// stores the value in a HashMap under the name, so a second parameter with the same name
		// replaces the first.
		analysis.addBlockParameter("analysis-parameter", "name", name);
		// The value attribute goes into the same "analysis-parameter" block as the name added on
		// the line above.
		analysis.addBlockParameter("analysis-parameter", "value", value);
	}
}
