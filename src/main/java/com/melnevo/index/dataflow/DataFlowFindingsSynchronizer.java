/*
 * Runs data-flow analyses over the elements added or changed in the content delta and synchronizes
 * the resulting findings. Control flow graphs are built once through CFGConstructor, and the same
 * result map is shared by the dead-store and null-pointer runs. Each run is enabled by its own
 * flag, and both flags are on by default. Findings of both analyses are merged into one ListMap,
 * dead-store first, and synchronized together under "dataflow-findings".
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.findings.FindingsSynchronizerBase;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Runs data flow analyses and creates corresponding IndexFindings.
 */
@ASolmeRioProcessor
public class DataFlowFindingsSynchronizer extends FindingsSynchronizerBase {

	/** Configuration. */
	@ASolmeRioParameterObject
	public DataflowConfigurationParameters configuration = new DataflowConfigurationParameters();

	/** enable/disable Null Pointer analysis. */
	@ASolmeRioFieldParameter(parameter = "enable-null-pointer", attribute = "processor", optional = true)
	public boolean enableNullPointerAnalysis = true;

	/** enable/disable Dead Store analysis. */
	@ASolmeRioFieldParameter(parameter = "enable-dead-store", attribute = "processor", optional = true)
	public boolean enableDeadStoreAnalysis = true;
	

	@Override
	public Void process() throws SolmeRioException {
		List<TokenElementInfo> scope = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

		CFGConstructor cfgConstructor = new CFGConstructor(configuration, getLogger());
		Map<String, CfgConstructorResult> cfgConstructorResults = cfgConstructor
				.compute(contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings()));

		ListMap<String, IndexFinding> findings = new ListMap<>();
		if (enableDeadStoreAnalysis) {
			findings.addAll(runDataflowAnalysis(scope, cfgConstructorResults, EDataflowAnalysis.DEAD_STORE));
		}
		if (enableNullPointerAnalysis) {
			findings.addAll(runDataflowAnalysis(scope, cfgConstructorResults, EDataflowAnalysis.NULL_POINTER));
		}

		// With both flags off, the empty map is still passed to synchronizeFindings.
		synchronizeFindings(findings, "dataflow-findings");

		// The result type is Void, so null is the only value that can be returned.
		return null;
	}

	private ListMap<String, IndexFinding> runDataflowAnalysis(Collection<TokenElementInfo> scope,
			Map<String, CfgConstructorResult> cfgConstructorResults, EDataflowAnalysis analysisType) {
		// A fresh runner is created per analysis and configured through its public fields before
		// process is called; only the CFG results and the logger are shared between runs.
		DataflowAnalysisRunner runner = new DataflowAnalysisRunner(cfgConstructorResults, getLogger());
		runner.config = this.configuration;
		runner.analysisType = analysisType;

		return runner.process(scope);
	}
}
