/*
 * Runs one configured dataflow analysis over every control flow graph of each given element and
 * gathers all findings into one map. For each element it looks up the graphs built earlier by its
 * uniform path, and it skips elements in unsupported languages and elements without graphs. For
 * each graph it obtains an analysis and its false positive filters from analysisType and config. A
 * failure in one graph is logged, and the remaining graphs and elements still run.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioKey;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Runs data flow analyses. Data flow analyses are executed per element per control flow graph.
 */
@ASolmeRioProcessor(description = "Runs a dataflow analysis and creates findings.")
public class DataflowAnalysisRunner {

	/** Finding list key */
	@ASolmeRioKey(description = "The dataflow findings.", type = "org.solmerio.engine.commons.findings.FindingsList")
	public static final String DATA_FLOW_FINDINGS_KEY = "Dataflow Findings";

	/** The dataflow heuristic factory configuration */
	@ASolmeRioFieldParameter(parameter = "config", attribute = "object", description = "The configuration of the dataflow heuristics.", optional = false)
	public DataflowConfigurationParameters config;

	/** The kind of analysis. */
	@ASolmeRioFieldParameter(parameter = "analysis", attribute = "type", description = "The analysis that is being executed.")
	public EDataflowAnalysis analysisType;

	private final Map<String, CfgConstructorResult> cfgConstructorResults;
	private final ISolmeRioLogger logger;
	/**
	 * Shared across all elements and all process calls and never cleared, so a second process call
	 * returns the same map with the earlier findings still in it.
	 */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	public DataflowAnalysisRunner(Map<String, CfgConstructorResult> cfgConstructorResults, ISolmeRioLogger logger) {
		this.cfgConstructorResults = cfgConstructorResults;
		this.logger = logger;
	}

	/**
	 * Iterates the elements and runs an analysis for each control flow graph found for the element's uniform path.
	 */
	public ListMap<String, IndexFinding> process(Collection<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}
		return findings;
	}

	/** Runs an analysis on an element. Creates necessary instances for a single analysis run. */
	private void analyzeElement(TokenElementInfo element) {
		// Unsupported languages are skipped without any log entry, unlike elements without graphs
		// below.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		CfgConstructorResult cfgConstructorResult = cfgConstructorResults.get(element.getUniformPath());

		// A missing entry or a null graph list logs a warning and skips the element; an empty list
		// just loops zero times, with no warning.
		if (cfgConstructorResult == null || cfgConstructorResult.getGraphs() == null) {
			logger.warn("Did not find any control flow graphs on element " + element.getUniformPath() + ". Ignoring this element completely.");
			return;
		}

		for (ControlFlowGraph controlFlowGraph : cfgConstructorResult.getGraphs()) {
			try {
				// The analysis and the filters are requested anew for every graph rather than once
				// per element.
				IDataflowAnalysis analysis = analysisType.createAnalysis();
				List<IFalsePositiveFilter> filters =
						DataflowFalsePositiveFilterFactory.createFilters(
								analysisType, element.getLanguage(), config);

				ListMap<String, IndexFinding> findings =
						analysis.analyze(element, controlFlowGraph, filters, logger,
								cfgConstructorResult.getEntities());
				// The local findings shadows the field, hence this.findings; an aborted analysis
				// returns an empty map, so it adds nothing.
				this.findings.addAll(findings);

			} catch (SolmeRioException | RuntimeException e) {
				// Catching here keeps one failing method from stopping the rest; the failed graph
				// contributes nothing, because addAll only runs after analyze returns.
				logger.error("Data flow analysis " + analysisType + " failed badly in element "
						+ element.getUniformPath() + ", method " + controlFlowGraph.getMethodName(), e);
			}
		}
	}
}
