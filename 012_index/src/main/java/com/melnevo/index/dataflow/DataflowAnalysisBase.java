package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.regex.Patterns;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.PerformanceMonitor;

/**
 * Base class to implement a dataflow analysis which conforms to the definition of a monotone dataflow analyses as
 * defined in the literature:
 *
 * <p>Let V be the domain of input values at each SplitBlock or Block.
 * <p>The user defines:
 * <p>1) An initial input I and end/start value L (whether forward or backward analysis is performed)
 * <p>2) A transformation function phi: {@link ControlFlowNode} x V -> V for all blocks which
 * transforms the input value of a block to the output value computed for this block. This
 * transformation function is monotone, i.e. for all b, b’ ⊑ implies phi(b,v) ⊑' phi(b,v’)
 * <p> The V domain is a lattice with partial order ⊑ and binary join operator ⊔ (e.g. with union, intersection)
 * <p> The bottom of the domain is the default state (i.e. state where no output value has been computed so far)
 * <p>
 * <p>This class then computes for all blocks the minimal IN and OUT values, i.e. the values for a greatest fixpoint.
 * This is done by initializing the entry (or exit for backward analysis) of the CFG as a start block.
 * <p> For this block an output value is computed using the transformation function phi, but only if the
 * MonotoneTransferFunction computed an input which is useful, i.e. requires us to do any analysis at all.<br>
 * If no useful input was computed by transform, the successors of this block are not processed. This can be used to
 * perform pruning if the transfer function can determine that results will always be ignored in
 * {@link IDataflowFindingsCreator#createFindings}.
 * <p> If a useful input was created, the result gets compared to the current value of OUT.
 * If the new value is equal or higher than the old value OUT is not changed, otherwise, the OUT value gets
 * overwritten and all successors are added to a work list. As long as this work list is not empty,
 * the next successor is popped and the same analysis steps (transformation, comparison of OUT values) are performed,
 * followed by adding all of its successors to the worklist (if a change in its OUT value was detected).
 */
public abstract class DataflowAnalysisBase<StateT, DataT,
		ResultT extends DataflowAnalysisResult<?, ?>> implements IDataflowAnalysis {

	/**
	 * The analysis instance holds per-run mutable state (outStates, element, graph), so a single
	 * instance must not analyze two graphs at once.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum time for the analysis of a method in milliseconds */
	private static final int DEFAULT_MAX_ANALYSIS_TIME = 600000;

	/** Maximum number of iterations for analyzing a control flow graph. */
	private static final int MAX_ITERATIONS = 200000;

	/**
	 * Map which stores the output states for all blocks. if a block is not present in this
	 * map it's out state is actually the default state.
	 */
	private final Map<ControlFlowNode, StateT> outStates = new HashMap<>();

	/** Token element for which findings should be produced */
	protected TokenElementInfo element;

	/** Control Flow Graph being processed */
	protected ControlFlowGraph controlFlowGraph;
	/**
	 * Built from the element's filter deletions so that offsets in the filtered text can be mapped
	 * back to the raw file.
	 */
	protected StringOffsetTransformer offsetTransformer;

	/** Converter for mapping raw offsets in the input file to line numbers. */
	protected LineOffsetConverter rawLineOffsetConverter;

	/** Graph to follow for propagating data flow */
	private IDataFlowGraph dataFlowGraph;

	/** Flag to enable Graphviz dot, which has to be set via {@code -DDataflowAnalysis.GENERATE_GRAPHVIZ=true}. */
	private static final String GENERATE_GRAPHVIZ = "DataflowAnalysis.GENERATE_GRAPHVIZ";

	/**
	 * Entry on the work-list. Every entry contains a block and the input computed for the first predecessor of this
	 * block.
	 */
	public class WorkItem {

		/** Current block for processing */
		private final ControlFlowNode node;

		/** The input computed for the first predecessor */
		private final DataT input;

		/**
		 * Constructor
		 */
		public WorkItem(ControlFlowNode node, DataT input) {
			this.node = node;
			this.input = input;
		}

		/** Get input computed for the first predecessor */
		public DataT getInput() {
			return input;
		}

		/** Get current block for processing */
		public ControlFlowNode getNode() {
			return node;
		}
	}

	/**
	 * This method allows the analysis to do some finalization work after the computing the fixpoint.
	 * By default this method is empty an can be overridden by subclasses to add some post-processing after executing
	 * the analysis.
	 *
	 * @param cfg    the analyzed control flow graph
	 * @param result the result of the analysis
	 */
	protected void finalizeAnalysis(ControlFlowGraph cfg, ResultT result) throws StorageException {
		// intentionally empty. Subclasses overwrite this method to add some post-processing after the analysis.
	}

	/**
	 * Runs the worklist fixpoint on one graph. If the iteration or time limit is hit, it calls
	 * abortAnalysis and returns empty findings, dropping any partial results.
	 */
	@Override
	public ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> filters, List<ShallowEntity> fileEntities,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		this.element = element;
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		this.offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		var performanceMonitor = PerformanceMonitor.create();
		Deque<WorkItem> workList = initializeAnalysis(controlFlowGraph);
		int iterations = 0;
		while (!workList.isEmpty()) {
			// The limits are checked before each step. Because iterations must exceed the maximum,
			// up to getMaxIterations()+1 steps can run, for example 200001 with the default.
			if (iterations > getMaxIterations() || performanceMonitor.getMilliseconds() > getMaxAnalysisTime()) {
				abortAnalysis(controlFlowGraph, outStates);
				statistics(iterations, performanceMonitor.stop(), false);
				// log this with WARN, so it is printed to the console
				// abort analysis if it exceeds a certain number of iterations
				LOGGER.warn("Dataflow analysis " + this.getClass()
						.getSimpleName() + " took too many iterations for method " + controlFlowGraph.getMethodName() +
							" in element " + element.getUniformPath() + ". Aborting.");
				// Aborts yield no findings at all rather than findings from a partial fixpoint,
				// which would not be sound.
				return new ListMap<>();
			}
			iterations++;
			performIterationStep(workList);
		}
		// The result is computed only after the worklist is empty, meaning the out states have
		// reached the fixpoint.
		ResultT result = getResult(controlFlowGraph, outStates);
		finalizeAnalysis(controlFlowGraph, result);
		IDataflowFindingsCreator<ResultT> creator = createFindingsCreator(filters);
		ListMap<String, IndexFinding> findings =
				creator.createFindings(element, result, fileEntities, offsetTransformer, rawLineOffsetConverter);
		statistics(iterations, performanceMonitor.stop(), true);

		// The debug output is opt-in through a JVM system property and runs only for analyses that
		// complete.
		if (Boolean.getBoolean(GENERATE_GRAPHVIZ)) {
			generateGraphviz(controlFlowGraph);
		}

		return findings;
	}

	/** Creates the {@link IDataFlowGraph} to be used in iterations. */
	protected abstract IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg);

	/** Subclasses can override this method to do some clean up before the analysis is aborted */
	protected void abortAnalysis(ControlFlowGraph cfg, Map<ControlFlowNode, StateT> outStates) throws StorageException {
		// empty default implementation (overwrite in subclass if needed)
	}

	/**
	 * Hook to implement statistics like analysis duration.
	 *
	 * @param iterations Number of performed iterations.
	 * @param millis     How long the analysis took in milliseconds.
	 * @param success    True, when the analysis finished normally. False, if it was aborted due to time or iteration
	 *                   constraints
	 */
	protected void statistics(int iterations, long millis, boolean success) {
		// empty implementation for overriding
	}

	/** Used to detect and abort analysis in case of an infinite loop */
	protected int getMaxIterations() {
		return MAX_ITERATIONS;
	}

	/** Used to detect and abort analysis in case of excessive run-times */
	protected long getMaxAnalysisTime() {
		return DEFAULT_MAX_ANALYSIS_TIME;
	}

	/**
	 * Does a single step in the analysis. I.e. pops an entry off the work-list, adds a block an initializes
	 * it's out-state with the default value (i.e. is like the placeholder for the output we can modify or compare
	 * against monotonically).
	 */
	private void performIterationStep(Deque<WorkItem> workList) throws SolmeRioException {
		// pop takes from the head while successors are appended at the tail, so the worklist is
		// processed breadth-first in FIFO order.
		WorkItem item = workList.pop();

		// Initialize block with default value if there are none already
		boolean firstVisit = false;
		// Recording a first visit makes sure that successors are explored once even when the
		// transformed data does not change the default state.
		if (!outStates.containsKey(item.node)) {
			outStates.put(item.node, getDefaultState(item.node));
			firstVisit = true;
		}

		// transform (remove / add facts)
		DataT transformationResult = transform(item.node, item.input);

		// An infeasible result prunes this path. The node's default out state stays recorded, but
		// its successors are not reached from here.
		if (!isFeasible(transformationResult)) {
			// the analyses can return false to indicate that no results will ever be produced with the current
			// transformation result. In this case the successors of this node are not processed.
			return;
		}

		// compare against out value (add facts)
		if (!addToOutState(transformationResult, outStates.get(item.node), item.node) && !firstVisit) {
			// out state did not change, skip successors
			return;
		}

		// if the state actually changed or this was the first visit, add all successors to the worklist
		for (ControlFlowNode successor : getDataflowSuccessors(item.node)) {
			// Every successor receives this node's transformed data directly as input; merging
			// happens through addToOutState at the successor, not through join.
			workList.add(new WorkItem(successor, transformationResult));
		}
	}

	/**
	 * Determines whether the dataflow analysis for the currently analyzed element should be aborted, because we know
	 * that no results will be produced.
	 *
	 * @param result The currently computed out result.
	 * @return True when analysis should be run for more iterations, false when it should stop.
	 */
	protected abstract boolean isFeasible(DataT result);

	/**
	 * Adds all entries of the given dataT to the stateT.
	 * (Union each subclass would do in this case is just implemented in this method)
	 * Adds returns true when state was changed
	 *
	 * @param dataT  data to fold into the state
	 * @param stateT state to insert into
	 * @param node   node from the CFG representing the current block
	 * @return true if the state was changed
	 */
	protected abstract boolean addToOutState(DataT dataT, StateT stateT, ControlFlowNode node);

	/**
	 * Joins the out-stateT from the predecessor blocks to get the in-stateT for successor blocks
	 * Join each subclass would do in this case is just implemented in this method.
	 */
	protected Map<ControlFlowNode, StateT> computeInStates() {
		// In states are computed afterwards and only for visited nodes, meaning nodes with an out
		// state. Unvisited nodes have no entry.
		Map<ControlFlowNode, StateT> inStates = new HashMap<>();

		for (ControlFlowNode node : outStates.keySet()) {
			// compute in states by joining all predecessors
			List<StateT> states = new ArrayList<>();

			for (ControlFlowNode predecessor : getDataflowPredecessors(node)) {
				StateT state = outStates.get(predecessor);

				if (state == null) {
					// hasn't been visited yet, so add default
					state = getDefaultState(node);
				}
				states.add(state);
			}
			inStates.put(node, join(states, node));
		}
		return inStates;
	}

	/**
	 * Creates the findings creator for the result of this analysis.
	 */
	protected abstract IDataflowFindingsCreator<ResultT> createFindingsCreator(List<IFalsePositiveFilter> filters);

	/**
	 * Initialize analysis
	 *
	 * @throws SolmeRioException
	 */
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		// Clearing out states lets one instance be reused for consecutive graphs; leftover states
		// would otherwise suppress the first visits.
		outStates.clear();
		controlFlowGraph = cfg;
		dataFlowGraph = createDataFlowGraph(cfg);

		// add start node
		Deque<WorkItem> queue = new ArrayDeque<>();
		// The worklist starts with a single item at the entry for forward analyses, or at the exit
		// for backward ones.
		queue.add(new WorkItem(getStartNode(), getStartingInput(cfg)));
		return queue;
	}

	/**
	 * Compute the default MonotoneTransferFunction state (i. e. out value) at a given block
	 * the block is passed to be able to compute the states differently for different kinds
	 * of blocks
	 */
	protected abstract StateT getDefaultState(ControlFlowNode node);

	/**
	 * Starting value as input for a given graph (e.g. bits set for all findings for must analysis)
	 */
	protected abstract DataT getStartingInput(ControlFlowGraph cfg);

	/** Whether this is a backward or forward analysis */
	protected abstract EDirection getDirection();

	/** Get's the successor nodes of the given node in dataflow direction */
	private UnmodifiableList<ControlFlowNode> getDataflowSuccessors(ControlFlowNode block) {
		// Backward analyses flow against the edges, so successors in dataflow direction are the
		// graph's predecessors.
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getSuccessors(block);
		} else /* Backwards */ {
			return dataFlowGraph.getPredecessors(block);
		}
	}

	/** Get's the predecessor nodes of the given node in dataflow direction */
	private UnmodifiableList<ControlFlowNode> getDataflowPredecessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getPredecessors(block);
		} else {
			return dataFlowGraph.getSuccessors(block);
		}
	}

	/**
	 * Computes the join operation of all out-values of predecessors for the new in-state
	 *
	 * @param collection out-values used to calculate the state at c
	 * @param node       the current element c
	 * @return The result of the join operation
	 */
	protected abstract StateT join(List<StateT> collection, ControlFlowNode node);

	/**
	 * Applies a transformation phi for the current CFG node to the given input value.
	 *
	 * @param c     CFG node to transform.
	 * @param facts facts which should be added or removed.
	 * @return map containing the result for each step of iteration
	 * @throws SolmeRioException
	 */
	protected abstract DataT transform(ControlFlowNode c, DataT facts) throws SolmeRioException;

	protected abstract ResultT getResult(ControlFlowGraph cfg, Map<ControlFlowNode, StateT> outStates);

	/**
	 * Analysis starts at entry node or at exit node depending on the EDirection of the flow
	 */
	protected ControlFlowNode getStartNode() {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getEntry();
		} else /* Backwards */ {
			return dataFlowGraph.getExit();
		}
	}

	/** Get method to access token element information to query method body attributes */
	public TokenElementInfo getElement() {
		return element;
	}

	private void generateGraphviz(ControlFlowGraph controlFlowGraph) throws SolmeRioException {
		String graphInDotFormat = GraphDebuggingUtils.getDotString(controlFlowGraph.getRoot(),
				ControlFlowNode::getId, ControlFlowNode.LAMBDA_WALKER, this::getDataflowSuccessors);

		// Non-word characters in the method name are replaced with underscores to form a relative
		// file name in the working directory; methods with the same sanitized name overwrite each
		// other's file.
		File pngFile = new File(
				StringUtils.replaceAll(controlFlowGraph.getMethodName(), Patterns.SINGLE_NON_WORD_CHARACTER, "_") +
				"_analysisGraph.png");

		try {
			FileSystemUtils.ensureParentDirectoryExists(pngFile);
			new GraphvizGenerator().generateFile(graphInDotFormat, pngFile, EGraphvizOutputFormat.PNG);
			LOGGER.log(Level.INFO, "Generated GraphViz file to " + pngFile.getAbsolutePath());
		} catch (IOException e) {
			// The message says "Ignoring", but the exception still propagates out of analyze after
			// the findings have been computed.
			throw new SolmeRioException("Dot is not available or could not create output file. Ignoring.", e);
		} catch (GraphvizException e) {
			throw new SolmeRioException("Exception during Graphviz execution. Ignoring " + pngFile, e);
		}
	}
}
