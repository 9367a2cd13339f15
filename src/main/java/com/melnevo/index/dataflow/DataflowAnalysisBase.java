package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.system.PerformanceMonitor;

/**
 * Base class for fixed point analyses.
 */
public abstract class DataflowAnalysisBase<StateT, DataT, ResultT extends DataflowAnalysisResult<?, ?>> implements
		IDataflowAnalysis {

	/** The default maximum analysis time in milliseconds. */
	private static final int DEFAULT_MAX_ANALYSIS_TIME = 10 * 60 * 1000;

	/** The logger. */
	protected ISolmeRioLogger logger;

	/** Maximum number of iterations for the fixed point analysis. */
	private static final int MAX_ITERATIONS = 200000;

	/**
	 * The element being analyzed; set at the start of each analyze call and reused by findings
	 * creation.
	 */
	protected TokenElementInfo element;

	/** The control flow graph on which this analysis operates */
	protected ControlFlowGraph controlFlowGraph;

	/**
	 * Maps offsets in the filtered text back to the raw text; rebuilt per analyze call from the
	 * element's filter deletions.
	 */
	protected StringOffsetTransformer offsetTransformer;
	/**
	 * Converts raw-text offsets to lines; built from the element's raw text.
	 */
	protected LineOffsetConverter rawLineOffsetConverter;

	/**
	 * The computed data flow graph. This will be populated during {@link #initializeAnalysis}. The current data flow
	 * graph is only valid while performing an analysis.
	 */
	private IDataFlowGraph dataFlowGraph;

	/**
	 * Name of a JVM system property; when it is set to "true", each successful analysis writes a
	 * PNG of the graph.
	 */
	private static final String GENERATE_GRAPHVIZ = "DataflowAnalysis.GENERATE_GRAPHVIZ";

	/**
	 * One pending propagation: the data flowing into a node. The same node may appear several
	 * times with different inputs.
	 */
	public class WorkItem {
		/** a node in the CFG */
		private final ControlFlowNode node;

		/** new values flowing into {@link #node} */
		private final DataT input;

		/** Constructor */
		public WorkItem(ControlFlowNode node, DataT input) {
			this.node = node;
			this.input = input;
		}

		/** Returns the input */
		public DataT getInput() {
			return input;
		}

		/** Returns the node */
		public ControlFlowNode getNode() {
			return node;
		}
	}

	/** Out states for the dataflow analysis */
	private final Map<ControlFlowNode, StateT> outStates = new HashMap<ControlFlowNode, StateT>();


	/** Creates the findings creator. */
	protected abstract IDataflowFindingsCreator<ResultT> createFindingsCreator(List<IFalsePositiveFilter> filters);

	/** Finalize analysis results */
	protected void finalizeAnalysis(ControlFlowGraph cfg, ResultT result) throws StorageException {
		// Intentionally empty
	}

	/**
	 * Runs the worklist to a fixed point, then builds findings. On hitting the iteration or time
	 * limit it returns an empty map, so partial states never yield findings.
	 */
	@Override
	public ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph cfg, List<IFalsePositiveFilter> filters, ISolmeRioLogger logger, List<ShallowEntity> entities) throws SolmeRioException {
		this.logger = logger;
		this.element = element;
		this.offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		this.rawLineOffsetConverter = new LineOffsetConverter(element.getText());

		PerformanceMonitor performance = PerformanceMonitor.create();
		// Must run before the loop: it clears out states from a previous call and builds the data
		// flow graph that successor lookups use.
		Deque<WorkItem> workList = initializeAnalysis(cfg);

		int iteration = 0;
		while (!workList.isEmpty()) {
			// The iteration check uses ">", so up to getMaxIterations() + 1 steps may run before
			// aborting. The time limit is checked only between steps, so a single slow transform
			// can overrun it.
			if (iteration > getMaxIterations()
					|| performance.getMilliseconds() > getMaxAnalysisTime()) {
				abortAnalysis(cfg, outStates);
				statistics(iteration, performance.stop(), false);
				logger.warn("Dataflow analysis " + getClass().getSimpleName()
						+ " took too many iterations for method " + cfg.getMethodName()
						+ " in element " + element.getUniformPath() + ". Aborting.");
				return new ListMap<>();
			}
			++iteration;
			performIterationStep(cfg, workList);
		}

		// Out states are complete only here, after the worklist drained with no abort.
		ResultT result = getResult(cfg, outStates);
		finalizeAnalysis(cfg, result);

		IDataflowFindingsCreator<ResultT> creator = createFindingsCreator(filters);
		ListMap<String, IndexFinding> findings = creator.createFindings(element, result, entities,
				offsetTransformer, rawLineOffsetConverter);
		statistics(iteration, performance.stop(), true);

		// Boolean.getBoolean reads a system property, not an environment variable; an unset or
		// non-"true" value skips graph output.
		if (Boolean.getBoolean(GENERATE_GRAPHVIZ)) {
			generateGraphviz(cfg);
		}

		return findings;
	}

	/** Allows subclasses to override DFG creation */
	protected abstract IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg);

	/** Abort analysis */
	protected void abortAnalysis(ControlFlowGraph cfg, Map<ControlFlowNode, StateT> outStateMap) throws StorageException {
		// Intentionally empty
	}

	/** Hook method for recording resource consumption statistics. */
	protected void statistics(int iterations, long time, boolean success) {
		// Intentionally empty
	}

	/**
	 * Returns the maximum number of number of analysis iterations. Used to prevent endless loops. Overriding methods
	 * should not lower the value unless you really know what you're doing.
	 */
	protected int getMaxIterations() {
		return MAX_ITERATIONS;
	}

	/**
	 * Returns the maximum number of milliseconds to analyze a single method. Used to terminate endlessly running
	 * analyses.
	 */
	protected long getMaxAnalysisTime() {
		return DEFAULT_MAX_ANALYSIS_TIME;
	}

	/** Performs a single iteration step. */
	private void performIterationStep(ControlFlowGraph cfg, Deque<WorkItem> workList) throws SolmeRioException {
		// pop takes from the head while successors are appended at the tail, so the worklist is
		// processed first in, first out.
		WorkItem currentWorkItem = workList.pop();

		// A node visited for the first time must propagate even when joining adds nothing to its
		// default state; otherwise its successors would never be reached.
		boolean newOutStateCreated = false;
		if (!outStates.containsKey(currentWorkItem.node)) {
			outStates.put(currentWorkItem.node, getDefaultState(cfg, currentWorkItem.node));
			newOutStateCreated = true;
		}

		DataT transformationResult = transform(currentWorkItem.node, currentWorkItem.input);

		// Infeasible data is dropped without touching the out state or enqueuing successors.
		if (!isFeasible(transformationResult)) {
			return;
		}

		// do not propagate further if we already reached a fixed point
		if (!addToOutState(transformationResult, outStates.get(currentWorkItem.node), currentWorkItem.node) &&
				!newOutStateCreated) {
			return;
		}

		// Each successor receives the transformed data of this step, not the merged out state.
		for (ControlFlowNode successor : getDataflowSuccessors(currentWorkItem.node)) {
			workList.add(new WorkItem(successor, transformationResult));
		}
	}

	/** Returns true only if the data state is feasible. */
	protected abstract boolean isFeasible(DataT transformationResult);

	/**
	 * Adds the transformation result to the current out state. Returns true if the out state has changed (i.e. is
	 * changed by this operation)
	 */
	protected abstract boolean addToOutState(DataT transformationResult, StateT outState,
			ControlFlowNode currentNode);

	/** Creates in states from out states. */
	protected Map<ControlFlowNode, StateT> computeInStates(ControlFlowGraph cfg) {
		// Only nodes that were reached have out states, so unreached nodes get no in state.
		Map<ControlFlowNode, StateT> inStates = new HashMap<ControlFlowNode, StateT>();
		for (ControlFlowNode block : outStates.keySet()) {
			List<StateT> predecessorOutStates = new ArrayList<StateT>();

			for (ControlFlowNode predecessor : getDataflowPredecessors(block)) {
				StateT predecessorOutState = outStates.get(predecessor);
				// A predecessor that was never reached contributes the default state of the block
				// itself, not of the predecessor.
				if (predecessorOutState == null) {
					predecessorOutState = getDefaultState(cfg, block);
				}
				predecessorOutStates.add(predecessorOutState);
			}
			inStates.put(block, join(predecessorOutStates, block));
		}
		return inStates;
	}

	/** Returns the initial work list. */
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		// Clearing matters because outStates is an instance field and would otherwise carry over
		// between analyze calls on the same instance.
		outStates.clear();
		controlFlowGraph = cfg;
		dataFlowGraph = createDataFlowGraph(this.controlFlowGraph);
		Deque<WorkItem> workList = new ArrayDeque<WorkItem>();
		// Only the start node seeds the worklist; every other node is reached through propagation.
		workList.add(new WorkItem(getStartNode(), getStartingInput(cfg)));
		return workList;
	}

	/** Returns the default state for all nodes except the start nodes. */
	protected abstract StateT getDefaultState(ControlFlowGraph cfg, ControlFlowNode block);

	/** Creates the unmodifiable starting input */
	protected abstract DataT getStartingInput(ControlFlowGraph cfg);

	/** Determines the direction of the dataflow analysis. */
	protected abstract EDirection getDirection();

	/** Computes the dataflow successors according to data flow analysis direction */
	private UnmodifiableList<ControlFlowNode> getDataflowSuccessors(ControlFlowNode block) {
		// For a backward analysis, data flows against the graph's edges, so successors and
		// predecessors swap.
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getSuccessors(block);
		} else {
			return dataFlowGraph.getPredecessors(block);
		}
	}

	/** Computes the dataflow predecessors according to data flow analysis direction */
	private UnmodifiableList<ControlFlowNode> getDataflowPredecessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getPredecessors(block);
		} else {
			return dataFlowGraph.getSuccessors(block);
		}
	}

	/**
	 * Joins a list of predecessors states to a new state for a {@link ControlFlowNode}. The node can be used to decide
	 * the join of {@code predecessorStates}
	 */
	protected abstract StateT join(List<StateT> predecessorStates, ControlFlowNode node);

	/**
	 * Transforms the in state of a block, i.e. adjust the fact model to include the effects of the block.
	 * 
	 * @throws SolmeRioException
	 */
	protected abstract DataT transform(ControlFlowNode block, DataT inState) throws SolmeRioException;

	/** Returns the result with the inState according to the analysis direction */
	protected abstract ResultT getResult(ControlFlowGraph cfg, Map<ControlFlowNode, StateT> outStates);

	/** Returns the node from which to start the dataflow analysis */
	protected ControlFlowNode getStartNode() {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getEntry();
		} else {
			return dataFlowGraph.getExit();
		}
	}

	public TokenElementInfo getElement() {
		return element;
	}

	/** Generates a visualization of the control flow graph using Graphviz. */
	private void generateGraphviz(ControlFlowGraph controlFlowGraph) throws SolmeRioException {
		String graphInDotFormat = GraphDebuggingUtils.getDotString(
				controlFlowGraph.getRoot(),
				node -> {
					return node.getId();
				},
				ControlFlowNode.LAMBDA_WALKER,
				this::getDataflowSuccessors);

		// Non-word characters in the method name become underscores. The file is relative to the
		// working directory, and methods with the same sanitized name overwrite each other's file.
		File pngFile = new File(controlFlowGraph.getMethodName().replaceAll("\\W", "_") + "_analysisGraph.png");
		try {
			FileSystemUtils.ensureParentDirectoryExists(pngFile);
			new GraphvizGenerator().generateFile(graphInDotFormat, pngFile, EGraphvizOutputFormat.PNG);
			logger.log(ELogLevel.INFO, "Generated GraphViz file to " + pngFile.getAbsolutePath());
		} catch (IOException e) {
			// Despite the "Ignoring" wording, both failures are rethrown and end this analyze call
			// after the findings have been computed.
			throw new SolmeRioException("Dot is not available or could not create output file. Ignoring.", e);
		} catch (GraphvizException e) {
			throw new SolmeRioException("Exception during Graphviz execution. Ignoring " + pngFile, e);
		}
	}
}
