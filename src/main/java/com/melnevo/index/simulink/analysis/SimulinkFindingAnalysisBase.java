package com.melnevo.index.simulink.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class of the analyses that create findings for Simulink models. Subclasses are described
 * by a {@link SimulinkFindingAnalysis} annotation and need a public constructor without
 * parameters. For each model, {@link #analyze(String, SimulinkModel)} runs
 * {@link #analyzeModel(SimulinkModel)}, which reports findings with
 * {@link #createFindingForBlock(SimulinkBlock, String)}.
 */
public abstract class SimulinkFindingAnalysisBase {

	/** The findings partition of the Simulink analyses. */
	public static final String SIMULINK_FINDINGS_PARTITION = "Simulink Checks";

	/** The uniform path of the model being analyzed. */
	protected String uniformPath;

	/** The findings of the model being analyzed. */
	private final List<IndexFinding> findings = new ArrayList<>();

	/**
	 * Sets up the analysis from the analysis parameters (by name) of the configuration. The
	 * default takes none.
	 */
	public void initialize(Map<String, String> parameters) throws SolmeRioException {
		// no parameters by default
	}

	/** Analyzes the model with the given uniform path and returns its findings. */
	public List<IndexFinding> analyze(String uniformPath, SimulinkModel model) {
		this.uniformPath = uniformPath;
		findings.clear();
		analyzeModel(model);
		return new ArrayList<>(findings);
	}

	/** Analyzes the model; reports findings with {@link #createFindingForBlock(SimulinkBlock, String)}. */
	protected abstract void analyzeModel(SimulinkModel model);

	/** Returns the findings partition the findings of this analysis are stored in. */
	protected String getFindingIndexPartition() {
		return SIMULINK_FINDINGS_PARTITION;
	}

	/** Creates a finding for the given block (or model) of the model being analyzed. */
	protected IndexFinding createFindingForBlock(SimulinkBlock block, String message) {
		SimulinkFindingAnalysis annotation = getClass().getAnnotation(SimulinkFindingAnalysis.class);
		IndexFinding finding = new IndexFinding(annotation.name(), getFindingIndexPartition(), message,
				new QualifiedNameLocation(block.getId(), uniformPath, uniformPath));
		findings.add(finding);
		return finding;
	}
}
