package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Runner class for a data flow analysis. This class takes the given control flow graphs of each element and calls
 * the dataflow analysis for each of them. Stores the findings of the analysis in {@link #findings}.
 */
public class DataflowAnalysisRunner {

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The configuration parameters */
	public DataflowConfigurationParameters config;

	/** The analysis type. */
	public EDataflowAnalysis analysisType;

	/** The control flow graph results stored by their uniform path */
	private final Map<String, CfgConstructorResult> cfgConstructorResults;

	/** The resulting storage of findings */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor. */
	public DataflowAnalysisRunner(Map<String, CfgConstructorResult> cfgConstructorResults) {
		this.cfgConstructorResults = cfgConstructorResults;
	}

	/**
	 * Analyze the given list of {@link TokenElementInfo} elements.
	 *
	 * @return a mapping from file name to findings.
	 */
	public ListMap<String, IndexFinding> process(Collection<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}
		return findings;
	}

	/** Analyze the given element. */
	private void analyzeElement(TokenElementInfo element) {
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			// make sure we have a heuristic for this language
			return;
		}

		// Only DIVISION_BY_ZERO is skipped for C and C++; other analysis types still run.
		if (element.getLanguage().isCppOrC() && analysisType == EDataflowAnalysis.DIVISION_BY_ZERO) {
			// the division by zero analysis is not run for C and C++
			return;
		}

		CfgConstructorResult cfgConstructorResult = cfgConstructorResults.get(element.getUniformPath());
		// A missing result or missing graph list skips the whole element with a warning and no
		// findings.
		if (cfgConstructorResult == null || cfgConstructorResult.getGraphs() == null) {
			LOGGER.warn("Did not find any control flow graphs on element " + element.getUniformPath()
					+ ". Ignoring this element completely.");
			return;
		}

		// Built once per element and shared by all method graphs of that element.
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());
		// Filters depend on analysis type and language and are reused for every graph of this
		// element.
		List<IFalsePositiveFilter> filters = DataflowFalsePositiveFilterFactory
				.createFilters(analysisType, element.getLanguage(), config);

		for (ControlFlowGraph controlFlowGraph : cfgConstructorResult.getGraphs()) {
			try {
				// a failure is logged and the analysis continues with the next method
				IDataflowAnalysis analysis = analysisType.createAnalysis();
				ListMap<String, IndexFinding> findings = analysis
						.analyze(element, controlFlowGraph, filters, cfgConstructorResult.getEntities(),
								rawLineOffsetConverter);
				// The local variable shadows the field; results go into the field through
				// this.findings.
				this.findings.addAll(findings);
			} catch (SolmeRioException | RuntimeException e) {
				LOGGER.error(
						"Data flow analysis " + analysisType + " failed badly in element " + element.getUniformPath()
								+ ", method " + controlFlowGraph.getMethodName(), e);
			}
		}
	}

}
