package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.DataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This dataflow analysis traverses all control flow graphs to create a maximal fixed point dataflow graph for each
 * method. Data flow through each graph is propagated by copying data flow edges so they reach successor blocks. Nodes,
 * that operate on a variable (assignments, ...), are used to determine and set the current predecessor flow to that
 * variable. If there is no predecessor & the variable is a method argument, the variable is flow-ensured at the current
 * node. Nodes, that use a variable create a new flow to that node, which is also added to the dataflow graph.
 * <p>
 * The outStates of all blocks, containing predecessors with their corresponding successors, are unified at the exit
 * block to yield the totality of all data flow. If a variable overrides/changes any other field, a flow edge is also
 * created to utilize the overriden/changed variable.
 */
public class MethodTaintGraphGenerationAnalysis extends DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> {

	private EnumSet<ETaintAnalysisOptions> options;
	private ControlFlowGraph analyzedCfg;

	/**
	 * Stores the analysis results of analyzed CFGs that are initializer code. These results are used when initializing
	 * the analysis of other CFGs.
	 */
	private final Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache;

	/**
	 * Returned by the node handler to mark a node as unreachable; isFeasible compares by identity,
	 * so only this exact instance counts as infeasible, never an equal state.
	 */
	private final MethodTaintGraphGenerationAnalysisState infeasibleState = new MethodTaintGraphGenerationAnalysisState(
			new ControlFlowNode(), "dummyMethodIdentifier");

	private long commitTimestamp;

	/**
	 * Set only when statistics reports an unsuccessful run; it is never reset, so one aborted
	 * method leaves the message on this instance.
	 */
	public Optional<String> analysisAbortMessage = Optional.empty();

	private final List<ControlFlowGraph> allGraphs;

	private MethodTaintGraph resultingTaintGraph;

	/**
	 * Static and shared by all instances, so the flag and map below collect across every analysis
	 * in the process and are never cleared here.
	 */
	public static boolean debugAnalysisWasAborted = false;

	public static HashMap<String, Integer> debugAnalysisIterationPerMethod = new HashMap<>();

	public MethodTaintGraphGenerationAnalysis(long commitTimestamp, EnumSet<ETaintAnalysisOptions> options,
			List<ControlFlowGraph> allGraphs,
			Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache) {
		this.options = options;
		this.commitTimestamp = commitTimestamp;
		this.allGraphs = allGraphs;
		this.cfgResultCache = cfgResultCache;
	}

	@Override
	public EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraph(controlFlowGraph);
	}

	/**
	 * Creates an empty state for the given node, belonging to the currently analyzed method.
	 */
	@Override
	protected MethodTaintGraphGenerationAnalysisState getDefaultState(ControlFlowGraph cfg, ControlFlowNode node) {

		// Relies on analyzedCfg, which is set only in initializeAnalysis, so this must not be
		// called before the analysis of a graph starts.
		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(),
				analyzedCfg.getMethodName());
		return new MethodTaintGraphGenerationAnalysisState(node, methodIdentifier);
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState transform(ControlFlowNode cfgNode,
			MethodTaintGraphGenerationAnalysisState inState) {

		// A fresh creator per transform call restarts the in-statement counter, so SSA names
		// repeat only when the same node is transformed again.
		SSAcreator ssaCreatorForNode = new SSAcreator(cfgNode.getId());

		MethodTaintAnalysisNodeHandler nodeHandler = new MethodTaintAnalysisNodeHandler(options, infeasibleState,
				getElement(), offsetTransformer, rawLineOffsetConverter, ssaCreatorForNode, logger, analyzedCfg);

		MethodTaintGraphGenerationAnalysisState outState = nodeHandler.processNode(cfgNode, inState);

		// debugging output for the built control flow graph and taint graph inStates. Change the debug boolean to true
		// for activation
		boolean debug = false;
		// Kept as a local constant so the printing branch costs nothing unless the flag is flipped
		// by hand.
		if (debug) {
			String location = "no location";
			if (!cfgNode.getTokens().isEmpty()) {
				location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element, offsetTransformer,
						rawLineOffsetConverter).toString();
			}
			System.out.println("transform on CFG Node " + cfgNode.getId() + ": " + cfgNode + "@" + location);
			System.out.println("INPUT State : " + inState);
			System.out.println("OUTPUT State: " + outState);
			System.out.println();
		}
		return outState;
	}

	/**
	 * Converts a set of variable names into TaintGraphReferenceNodes by stepping through the state and checking
	 * reference for reference.
	 */
	public static Set<TaintGraphReferenceBase> getReferences(Set<String> set,
			MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator) {
		Set<TaintGraphReferenceBase> references = new HashSet<>();
		for (String variableName : set) {
			// Each lookup may add a new local reference to the state, so this changes the state as
			// well as reading it.
			references.add(getReference(variableName, state, ssaCreator));
		}
		return references;
	}

	/**
	 * Gets the current reference node for the variable name in the {@link MethodTaintGraphGenerationAnalysisState}.
	 * Otherwise creates a new local variable node with a SSA and stores it in the state.
	 */
	public static TaintGraphReferenceBase getReference(String variableName,
			MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator) {
		// I. Scope: no new in scope variable was created - check current scope for reference and return them
		if (state.containsReferenceFor(variableName)) {
			return state.getReferenceFor(variableName);
		}

		// II. Scope: no in scope reference was found - we will create a new, SSA marked, reference node and use
		// that one
		VariableTaintGraphReference local = new VariableTaintGraphReference(variableName, ssaCreator.getNextSSA(),
				EReferenceType.LOCAL, null, state.getMethodIdentifier());
		state.putReferenceFor(variableName, local);
		return local;
	}

	@Override
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		// Must be set before super.initializeAnalysis, which may build default states that read
		// analyzedCfg.
		analyzedCfg = cfg;

		Deque<WorkItem> initialWorkItemStack = super.initializeAnalysis(cfg);

		Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analyisResultForInitializerMethods = new HashSet<>();
		// Only initializer graphs already analyzed and cached feed the new analysis; ones not yet
		// analyzed give null and are skipped, so the result depends on the order graphs are
		// analyzed in.
		for (ControlFlowGraph fileCFG : allGraphs) {
			if (fileCFG.isInitializerCode()) {
				DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = getCFGAnalyisResult(
						fileCFG);
				if (result != null) {
					analyisResultForInitializerMethods.add(result);
				}
			}
		}
		MethodTaintAnalysisInitializer initializer = new MethodTaintAnalysisInitializer(getElement(), options);
		initialWorkItemStack = initializer.initializeAnalysis(cfg, initialWorkItemStack,
				analyisResultForInitializerMethods);
		return initialWorkItemStack;
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		// This analysis only builds taint graphs, so it never reports findings.
		return IDataflowFindingsCreator.createNoOpFindingCreator();
	}

	@Override
	protected DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getResult(
			ControlFlowGraph cfg,
			Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) {

		Map<ControlFlowNode, Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> finalNodeMap = new HashMap<>();
		// Only the exit node's state is kept; if the exit was never reached, for example after an
		// abort, the fact map stays empty.
		if (outStates.get(cfg.getExitNode()) != null) {
			MethodTaintGraphGenerationAnalysisState finalState = outStates.get(cfg.getExitNode());
			// Local references are stripped here so the stored result holds only the references
			// that matter outside the method.
			finalNodeMap.put(cfg.getExitNode(),
					MethodTaintGraph.clearLocalReferences(finalState.getUnmodifiableInfluenceMap(),
							finalState.getUnmodifiableReferenceMap(), finalState.getMethodCallReferences()));
		}

		return new DataflowAnalysisResult<>(cfg, finalNodeMap);
	}

	@Override
	protected void finalizeAnalysis(ControlFlowGraph cfg,
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {

		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> resultMap = result.getFacts()
				.getSecondMap(cfg.getExitNode());
		// An empty map still yields a taint graph, so getResultingTaintGraph is present whenever
		// finalizeAnalysis ran.
		if (resultMap == null) {
			resultMap = Collections.emptyMap();
		}

		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(),
				cfg.getMethodName());
		resultingTaintGraph = MethodTaintGraph.fromMap(methodIdentifier, resultMap, commitTimestamp);

		// Store the completed graphs TaintGraphFields to the result map for initializer methods
		putCFGAnalyisResult(cfg, result);

	}

	public Optional<MethodTaintGraph> getResultingTaintGraph() {
		return Optional.ofNullable(resultingTaintGraph);
	}

	/**
	 * This helper method is invoked if a dataflow analysis exceeds its allotted time or iterations
	 */
	@Override
	protected void abortAnalysis(ControlFlowGraph cfg,
			Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) throws StorageException {
		// With the option unset no result is finalized, so resultingTaintGraph keeps whatever an
		// earlier graph left, or stays null.
		super.abortAnalysis(cfg, outStates);

		// Depending on taint analysis options, we may still save the partially computed DFG
		if (options.contains(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT)) {
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = getResult(cfg,
					outStates);
			finalizeAnalysis(cfg, result);
		}
	}

	/**
	 * Adds the references and influences of the transformation result to the output state and returns whether new
	 * information was added.
	 */
	@Override
	protected boolean addToOutState(MethodTaintGraphGenerationAnalysisState transformationResult,
			MethodTaintGraphGenerationAnalysisState outputState, ControlFlowNode node) {
		return outputState.addNewReferencesAndInfluences(transformationResult);
	}

	@Override
	protected boolean isFeasible(MethodTaintGraphGenerationAnalysisState transformationResult) {
		return transformationResult != infeasibleState;
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState getStartingInput(ControlFlowGraph cfg) {
		// getStartNode comes from the base class; the starting state is empty, and the initializer
		// fills it in.
		return getDefaultState(cfg, getStartNode());
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states,
			ControlFlowNode node) {

		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(),
				analyzedCfg.getMethodName());

		// With no predecessor states an empty state for this node is returned, because the state
		// class's join gives null for an empty list.
		if (states.isEmpty()) {
			return new MethodTaintGraphGenerationAnalysisState(node, methodIdentifier);
		}
		return MethodTaintGraphGenerationAnalysisState.join(states);
	}

	/**
	 * Simple helper class to handle SSAs for multiple assignments within one CFG node, where we would otherwise fail a
	 * traditional references mapping due to the same references within a statement. For example: "x = y++;".
	 * <p>
	 * The method getNextSSA can be called multiple times, returning SSAs of the form "cfgNodeId-assignment count" after
	 * the first one.
	 */
	class SSAcreator {
		private int cfgNodeId;
		private int inStatementAssignmentCounter = 0;

		/**
		 * Initializes the SSA creation for the given CFG node with a reset inner assignment counter.
		 */
		private SSAcreator(int cfgNodeId) {
			this.cfgNodeId = cfgNodeId;
		}

		/**
		 * Returns the next SSA: the CFG node id for the first call, otherwise the CFG node id followed by "-" and the
		 * assignment count.
		 * <p>
		 * (e.g. SSA could be 3-2 for CFG node 3 and it being the third assignment to be made)
		 */
		String getNextSSA() {
			// if the NO_SSA option was provided, we simply resolve to giving everything the same static SSA "0"
			if (options.contains(ETaintAnalysisOptions.NO_SINGLE_STATIC_ASSIGNMENT)) {
				// With this option every new local gets the same SSA, so references to the same
				// name in different nodes may compare equal and merge.
				return "0";
			}

			// we return the normal cfgNodeId if we have the first (LHS) element, otherwise
			// we return a node-specific SSA of the form x-1, x-2, etc.
			if (inStatementAssignmentCounter == 0) {
				inStatementAssignmentCounter++;
				return String.valueOf(cfgNodeId);
			} else {
				return String.valueOf(cfgNodeId) + "-" + (inStatementAssignmentCounter++);
			}
		}
	}

	@Override
	protected int getMaxIterations() {
		// Beyond these limits the base class aborts, which leads to abortAnalysis; the time limit
		// is 300000 ms, that is five minutes.
		return 600000;
	}

	@Override
	protected long getMaxAnalysisTime() {
		return 300000;
	}

	@Override
	protected void statistics(int iterations, long millis, boolean success) {

		// Seconds left after whole minutes; for example 125000 ms gives "2 min, 5 sec".
		String timeFormatted = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

		// print long running or aborted analyses
		if (millis > 60000 || !success) {
			String optionalAborted = "";
			if (!success) {
				optionalAborted = "(aborted)";
			}

			logger.debug("Long TaintGraphGeneration" + optionalAborted + ": iterations: " + iterations + ", time: "
					+ timeFormatted + ", method: " + analyzedCfg.getMethodName());
		}

		if (!success) {
			debugAnalysisWasAborted = true;
			analysisAbortMessage = Optional.of("TaintGraphGeneration aborted. " + "Time: " + timeFormatted + "; "
					+ (iterations) + " iterations");

		}

		debugAnalysisIterationPerMethod.put(
				TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(), analyzedCfg.getMethodName()),
				iterations);
	}

	/**
	 * Store the completed graphs TaintGraphFields to the result map for initializer methods
	 */
	private void putCFGAnalyisResult(ControlFlowGraph cfg,
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {

		// Only initializer code is cached, since only those results are read when other graphs are
		// initialized.
		if (!cfg.isInitializerCode()) {
			return;
		}

		cfgResultCache.put(cfg, result);
	}

	/**
	 * @see {@link #putCFGAnalyisResult(ControlFlowGraph, DataflowAnalysisResult)}
	 */
	protected DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getCFGAnalyisResult(
			ControlFlowGraph cfg) {
		return cfgResultCache.get(cfg);
	}

}
