package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.configuration.TaintAnalysisConfiguration;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * The inter-procedural taint analysis: combines the method taint graphs along the method calls (a tainted value passed
 * to a called method reaches the sinks the method's parameter reaches; a value returned by a called method carries
 * the taints of the inputs and sources that reach it in the called method), stores the enriched graphs with the paths
 * from sources to sinks and creates one finding per tainted source and sink. Runs when the graph generation modified
 * the barrier; the files whose graphs changed and the files of their (transitive) callers are analyzed again.
 */
@ASolmeRioProcessor(description = "Creates the taint findings from the method taint graphs.")
public class TaintAnalysisRunner extends SolmeRioProcessorBase {

	/** Findings partition holding the taint analysis findings. */
	public static final String FINDINGS_PARTITION = "datataint-findings";

	/** Category of the taint findings. */
	private static final String FINDINGS_CATEGORY = "Dataflow";

	/** Separates the sink type from the pattern in a sanitizer pattern that applies to one sink type only. */
	private static final char SANITIZER_SINK_TYPE_SEPARATOR = ':';

	/** The most steps of the search for the paths to one sink, so that dense graphs do not take forever. */
	private static final int MAX_SEARCH_STEPS_PER_SINK = 100000;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The most paths reported between a source and a sink. */
	@ASolmeRioFieldParameter(parameter = "path-limit", attribute = "value", optional = true, description = "The maximum number of paths between two statements.")
	public int pathLimit = 5;

	/** The delta of the barrier, modified by each graph generation. */
	@ASolmeRioFieldParameter(parameter = MethodTaintGraphBarrierIndex.INDEX_NAME, attribute = "delta", description = "The delta of the barrier of the graph generation.")
	public KeyDelta barrierDelta;

	/** The calls of each method. */
	@ASolmeRioFieldParameter(parameter = MethodCallIndex.METHOD_CALL_INDEX_NAME, attribute = "r-index", description = "The method call index.")
	public MethodCallIndex callIndex;

	/** The callers of each method. */
	@ASolmeRioFieldParameter(parameter = MethodCallIndex.INVERSE_METHOD_CALL_INDEX_NAME, attribute = "r-index", description = "The inverse method call index.")
	public MethodCallIndex inverseCallIndex;

	/** The enriched graphs written by this analysis. */
	@ASolmeRioFieldParameter(parameter = EnrichedMethodTaintGraphIndex.INDEX_NAME, attribute = "rw-index", description = "The enriched method taint graphs.")
	public EnrichedMethodTaintGraphIndex enrichedGraphIndex;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema index.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The method taint graphs (per file). */
	private MethodTaintGraphIndex graphIndex;

	/** The delta of the method taint graphs (keys are files). */
	private KeyDelta graphDelta;

	/** The options of the analysis. */
	private final EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/** The sanitizer patterns, with the sink type they apply to (null for all). */
	private final List<Pair<ETaintSinkType, Pattern>> sanitizers = new ArrayList<>();

	/** The graphs read so far, per file. */
	private final Map<String, Map<String, MethodTaintGraph>> graphsByFile = new HashMap<>();

	/** The enriched graphs computed so far, by method identifier. */
	private final Map<String, MethodTaintGraphWithPaths> enrichedByMethod = new HashMap<>();

	/** The methods whose enrichment is running (to break recursive calls). */
	private final Set<String> methodsInProgress = new HashSet<>();

	/** Sets the method taint graph index and its delta. */
	@ASolmeRioParameter(name = MethodTaintGraphIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The method taint graphs.")
	public void setGraphIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The method taint graph index.") MethodTaintGraphIndex graphIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta graphDelta) {
		this.graphIndex = graphIndex;
		this.graphDelta = graphDelta;
	}

	/** Adds an option of the taint analysis (a name of {@link ETaintAnalysisOptions}). */
	@ASolmeRioParameter(name = "taint-analysis-option", minOccurrences = 0, maxOccurrences = -1, description = "An option of the taint analysis.")
	public void addOption(@ASolmeRioAttribute(name = "values", description = "The option name.") String option) {
		ETaintAnalysisOptions value = EnumUtils.valueOf(ETaintAnalysisOptions.class, option);
		if (value != null) {
			options.add(value);
		}
	}

	/**
	 * Adds a sanitizer: an ANT pattern of the names of methods that clear the taint of the values they return,
	 * optionally preceded by a sink type and a colon if it only applies to that sink type.
	 */
	@ASolmeRioParameter(name = "sanitizer-patterns", minOccurrences = 0, maxOccurrences = -1, description = "A sanitizer pattern.")
	public void addSanitizerPattern(@ASolmeRioAttribute(name = "values", description = "The pattern.") String pattern) {
		ETaintSinkType sinkType = null;
		String methodPattern = pattern;
		int separator = pattern.indexOf(SANITIZER_SINK_TYPE_SEPARATOR);
		if (separator > 0) {
			sinkType = EnumUtils.valueOfIgnoreCase(ETaintSinkType.class, pattern.substring(0, separator).trim());
			if (sinkType != null) {
				methodPattern = pattern.substring(separator + 1);
			}
		}
		sanitizers.add(new Pair<>(sinkType, AntPatternUtils.convertPattern(methodPattern.trim(), false)));
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		if (barrierDelta.isEmpty() && graphDelta.isEmpty()) {
			return null;
		}

		List<String> deletedFiles = graphDelta.getDeletedKeysAsStrings();
		Set<String> affectedFiles = collectAffectedFiles(graphDelta.getAddedOrChangedKeysAsStrings(), deletedFiles);
		affectedFiles.removeAll(deletedFiles);

		enrichedGraphIndex.removeForUniformPaths(deletedFiles);
		findingsIndex.removeFindings(FINDINGS_PARTITION, deletedFiles);

		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		for (String file : CollectionUtils.sort(affectedFiles)) {
			List<MethodTaintGraphWithPaths> enrichedGraphs = new ArrayList<>();
			ArrayList<IndexFinding> fileFindings = new ArrayList<>();
			for (MethodTaintGraph graph : getGraphsOfFile(file).values()) {
				MethodTaintGraphWithPaths enrichedGraph = enrich(graph);
				enrichedGraphs.add(enrichedGraph);
				createFindings(file, enrichedGraph, fileFindings);
			}
			enrichedGraphIndex.setMethodTaintGraphs(file, enrichedGraphs);
			findings.add(file, fileFindings);
		}
		findingsIndex.setFindings(FINDINGS_PARTITION, findings, findingsSchemaIndex.getFindingsSchema());
		return null;
	}

	/**
	 * Returns the changed files and the files of all methods that (transitively) call a method of a changed or
	 * deleted file, since their enriched graphs depend on the called ones.
	 */
	private Set<String> collectAffectedFiles(List<String> changedFiles, List<String> deletedFiles)
			throws StorageException {
		Set<String> files = new HashSet<>(changedFiles);
		Set<String> methods = new HashSet<>();
		for (String file : changedFiles) {
			methods.addAll(getGraphsOfFile(file).keySet());
		}
		for (String file : deletedFiles) {
			// the graphs are gone, but the enriched graphs still tell the deleted methods
			methods.addAll(enrichedGraphIndex.getMethodTaintGraphs(file).keySet());
		}

		List<String> currentMethods = new ArrayList<>(methods);
		while (!currentMethods.isEmpty()) {
			List<String> callers = new ArrayList<>();
			for (List<String> callersOfMethod : inverseCallIndex.getCalledMethods(currentMethods)) {
				for (String caller : callersOfMethod) {
					if (methods.add(caller)) {
						callers.add(caller);
						files.add(TaintAnalysisUtils.getUniformPathFromMethodIdentifier(caller));
					}
				}
			}
			currentMethods = callers;
		}
		return files;
	}

	/** Returns the method taint graphs of the file by method identifier. */
	private Map<String, MethodTaintGraph> getGraphsOfFile(String file) throws StorageException {
		Map<String, MethodTaintGraph> graphs = graphsByFile.get(file);
		if (graphs == null) {
			graphs = graphIndex.getMethodTaintGraphs(file);
			graphsByFile.put(file, graphs);
		}
		return graphs;
	}

	/**
	 * Returns the graph of the method enriched by the summaries of the called methods, with the paths from the
	 * sources to the sinks. Returns null if the method's enrichment is running already (recursion).
	 */
	private MethodTaintGraphWithPaths enrich(MethodTaintGraph graph) throws StorageException {
		String methodIdentifier = graph.getMethodIdentifier();
		MethodTaintGraphWithPaths enriched = enrichedByMethod.get(methodIdentifier);
		if (enriched != null || !methodsInProgress.add(methodIdentifier)) {
			return enriched;
		}

		HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences = new HashMap<>();
		graph.getInfluenceGraph().forEach((reference, influencing) -> influences.put(reference, new HashSet<>(influencing)));

		Map<MethodCallReference, List<MethodCallInputValueReference>> inputsByCall = new HashMap<>();
		Map<MethodCallReference, List<MethodCallReturnValueReference>> returnsByCall = new HashMap<>();
		collectCallReferences(influences, inputsByCall, returnsByCall);
		Set<MethodCallReference> calls = new HashSet<>(inputsByCall.keySet());
		calls.addAll(returnsByCall.keySet());

		List<String> calledMethods = callIndex.getCalledMethods(Collections.singletonList(methodIdentifier)).get(0);
		for (MethodCallReference call : calls) {
			List<MethodCallInputValueReference> inputs = inputsByCall.getOrDefault(call, Collections.emptyList());
			List<MethodCallReturnValueReference> returns = returnsByCall.getOrDefault(call, Collections.emptyList());
			List<MethodTaintGraphWithPaths> callees = resolveCallees(call, calledMethods);
			if (callees.isEmpty()) {
				if (propagatesThroughUnknownMethod(call)) {
					for (MethodCallReturnValueReference returnValue : returns) {
						influences.computeIfAbsent(returnValue, key -> new HashSet<>()).addAll(inputs);
					}
				}
				continue;
			}
			for (MethodTaintGraphWithPaths callee : callees) {
				applyCalleeSummary(callee, inputs, returns, influences);
			}
		}

		enriched = new MethodTaintGraphWithPaths(methodIdentifier, influences, graph.getCommitTimestamp());
		addSourceToSinkPaths(enriched, influences);
		methodsInProgress.remove(methodIdentifier);
		enrichedByMethod.put(methodIdentifier, enriched);
		return enriched;
	}

	/** Collects the values passed to and returned by the calls of a graph, by call. */
	private static void collectCallReferences(Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences,
			Map<MethodCallReference, List<MethodCallInputValueReference>> inputsByCall,
			Map<MethodCallReference, List<MethodCallReturnValueReference>> returnsByCall) {
		Set<TaintGraphReferenceBase> references = new HashSet<>(influences.keySet());
		influences.values().forEach(references::addAll);
		for (TaintGraphReferenceBase reference : references) {
			if (reference instanceof MethodCallInputValueReference input) {
				inputsByCall.computeIfAbsent(input.getMethodCallReference(), key -> new ArrayList<>()).add(input);
			} else if (reference instanceof MethodCallReturnValueReference returnValue) {
				returnsByCall.computeIfAbsent(returnValue.getMethodCallReference(), key -> new ArrayList<>())
						.add(returnValue);
			}
		}
	}

	/**
	 * Returns the enriched graphs of the methods a call may call: those called methods of the calling method (from the
	 * call index) whose name is the called name.
	 */
	private List<MethodTaintGraphWithPaths> resolveCallees(MethodCallReference call, List<String> calledMethods)
			throws StorageException {
		String calledName = getPlainMethodName(call.getCalledMethodName());
		List<MethodTaintGraphWithPaths> callees = new ArrayList<>();
		for (String calledMethod : calledMethods) {
			if (!MethodIndex.getMethodName(calledMethod).equalsIgnoreCase(calledName)) {
				continue;
			}
			MethodTaintGraph calleeGraph = getGraphsOfFile(
					TaintAnalysisUtils.getUniformPathFromMethodIdentifier(calledMethod)).get(calledMethod);
			if (calleeGraph != null) {
				MethodTaintGraphWithPaths enrichedCallee = enrich(calleeGraph);
				if (enrichedCallee != null) {
					callees.add(enrichedCallee);
				}
			}
		}
		return callees;
	}

	/** Returns the method name of a called name as written at a call (e.g. "cl_a=>run" gives "run"). */
	private static String getPlainMethodName(String calledName) {
		String name = calledName.trim();
		int start = Math.max(Math.max(name.lastIndexOf('>'), name.lastIndexOf('.')), name.lastIndexOf('#'));
		return name.substring(start + 1);
	}

	/**
	 * Returns whether the values returned by a call of a method whose graph is unknown carry the taints of the
	 * values passed to it. They do not if unknown methods are assumed to clear taints, or if the called method is
	 * from the SAP library (outside the customer namespaces Z and Y) and such calls are ignored.
	 */
	private boolean propagatesThroughUnknownMethod(MethodCallReference call) {
		if (options.contains(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS)) {
			return false;
		}
		if (options.contains(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY)) {
			String name = call.getCalledMethodName().trim().toUpperCase();
			return name.startsWith("Z") || name.startsWith("Y") || name.startsWith("/");
		}
		return true;
	}

	/**
	 * Adds the effect of a call of the given (enriched) callee to the influences of the caller: each returned value
	 * is influenced by the passed values of the parameters and by the sources that reach it in the callee, and each
	 * sink of the callee that a parameter reaches is influenced by the value passed to that parameter. The names at
	 * the call are matched to the callee's parameters by {@link MethodTaintGraph#isParameterNamedAtCall}.
	 */
	private static void applyCalleeSummary(MethodTaintGraphWithPaths callee,
			List<MethodCallInputValueReference> inputs, List<MethodCallReturnValueReference> returns,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences) {
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> calleeInfluences = callee.getInfluenceGraph();
		for (MethodCallReturnValueReference returnValue : returns) {
			for (TaintGraphReferenceBase reference : calleeInfluences.keySet()) {
				if (!callee.isParameterNamedAtCall(reference, returnValue.getReferenceName())) {
					continue;
				}
				for (TaintGraphReferenceBase reached : collectReachingReferences(calleeInfluences, reference)) {
					if (reached.getType() == EReferenceType.SOURCE) {
						influences.computeIfAbsent(returnValue, key -> new HashSet<>()).add(reached);
					} else if (reached.getType() == EReferenceType.PARAMETER) {
						for (MethodCallInputValueReference input : inputs) {
							if (callee.isParameterNamedAtCall(reached, input.getReferenceName())) {
								influences.computeIfAbsent(returnValue, key -> new HashSet<>()).add(input);
							}
						}
					}
				}
			}
		}

		for (TaintGraphReferenceBase sink : calleeInfluences.keySet()) {
			if (sink.getType() != EReferenceType.SINK) {
				continue;
			}
			Set<TaintGraphReferenceBase> reaching = collectReachingReferences(calleeInfluences, sink);
			for (MethodCallInputValueReference input : inputs) {
				for (TaintGraphReferenceBase reached : reaching) {
					if (callee.isParameterNamedAtCall(reached, input.getReferenceName())) {
						influences.computeIfAbsent(sink, key -> new HashSet<>()).add(input);
					}
				}
			}
		}
	}

	/** Returns all references whose values flow (directly or indirectly) into the given one. */
	private static Set<TaintGraphReferenceBase> collectReachingReferences(
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences, TaintGraphReferenceBase reference) {
		Set<TaintGraphReferenceBase> reached = new HashSet<>();
		Deque<TaintGraphReferenceBase> stack = new ArrayDeque<>(
				influences.getOrDefault(reference, Collections.emptySet()));
		while (!stack.isEmpty()) {
			TaintGraphReferenceBase influence = stack.pop();
			if (reached.add(influence)) {
				stack.addAll(influences.getOrDefault(influence, Collections.emptySet()));
			}
		}
		return reached;
	}

	/**
	 * Adds to the graph the paths (source first) from the sources to the sinks, at most {@link #pathLimit} per source
	 * and sink. Paths through a sanitizer of the sink's type are left out.
	 */
	private void addSourceToSinkPaths(MethodTaintGraphWithPaths graph,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences) {
		for (TaintGraphReferenceBase reference : influences.keySet()) {
			if (reference instanceof TaintGraphSink sink) {
				new SinkPathSearch(graph, influences, sink).search();
			}
		}
	}

	/** Returns whether the reference is a value returned by a sanitizer that applies to the sink type. */
	private boolean isSanitized(TaintGraphReferenceBase reference, ETaintSinkType sinkType) {
		if (!(reference instanceof MethodCallReturnValueReference returnValue)) {
			return false;
		}
		String calledName = returnValue.getMethodCallReference().getCalledMethodName().trim();
		String plainName = getPlainMethodName(calledName);
		for (Pair<ETaintSinkType, Pattern> sanitizer : sanitizers) {
			if ((sanitizer.getFirst() == null || sanitizer.getFirst() == sinkType)
					&& (sanitizer.getSecond().matcher(calledName).matches()
							|| sanitizer.getSecond().matcher(plainName).matches())) {
				return true;
			}
		}
		return false;
	}

	/** Creates one finding for each source and sink with a path between them, showing the shortest path. */
	private static void createFindings(String file, MethodTaintGraphWithPaths graph, List<IndexFinding> findings) {
		for (Map.Entry<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> entry : graph
				.getTaintPaths().entrySet()) {
			if (entry.getValue().isEmpty()) {
				continue;
			}
			TaintGraphSource source = entry.getKey().getFirst();
			TaintGraphSink sink = entry.getKey().getSecond();
			List<TaintGraphReferenceBase> path = Collections.min(entry.getValue(), Comparator
					.comparingInt((List<TaintGraphReferenceBase> candidate) -> candidate.size())
					.thenComparing(Object::toString));

			IndexFinding finding = new IndexFinding(
					TaintAnalysisConfiguration.getFindingGroupName(sink.getSinkType()), FINDINGS_CATEGORY,
					"Tainted data from '" + source.getDescription() + "' reaches: " + sink.getDescription(),
					determineFindingLocation(file, path));
			List<StatementPathElement> statementPath = finding.getStatementPath();
			for (TaintGraphReferenceBase reference : path) {
				if (reference.getLocation() == null) {
					continue;
				}
				List<Integer> predecessors = new ArrayList<>();
				if (!statementPath.isEmpty()) {
					predecessors.add(statementPath.size() - 1);
				}
				statementPath.add(new StatementPathElement(reference.getLocation(), describe(reference), predecessors));
			}
			findings.add(finding);
		}
	}

	/** Returns the location of the finding: the last step of the path in the analyzed file (else the file). */
	private static ElementLocation determineFindingLocation(String file, List<TaintGraphReferenceBase> path) {
		for (int i = path.size() - 1; i >= 0; i--) {
			ElementLocation location = path.get(i).getLocation();
			if (location != null && file.equals(location.getUniformPath())) {
				return location;
			}
		}
		return new ElementLocation(file, file);
	}

	/** Returns the description of a step of a taint path. */
	private static String describe(TaintGraphReferenceBase reference) {
		if (reference instanceof TaintGraphSource source) {
			return source.getDescription();
		}
		if (reference instanceof TaintGraphSink sink) {
			return sink.getDescription();
		}
		if (reference instanceof MethodCallInputValueReference input) {
			return "Tainted value passed as " + input.getReferenceName() + " to "
					+ input.getMethodCallReference().getCalledMethodName();
		}
		if (reference instanceof MethodCallReturnValueReference returnValue) {
			return "Tainted value returned as " + returnValue.getReferenceName() + " by "
					+ returnValue.getMethodCallReference().getCalledMethodName();
		}
		return "Tainted value flows into " + reference.getReferenceName();
	}

	/** Searches the paths from the sources to one sink, backwards along the influences. */
	private class SinkPathSearch {

		/** The graph to add the paths to. */
		private final MethodTaintGraphWithPaths graph;

		/** The influences of the graph. */
		private final Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences;

		/** The sink. */
		private final TaintGraphSink sink;

		/** The current path, from the sink backwards. */
		private final LinkedHashSet<TaintGraphReferenceBase> currentPath = new LinkedHashSet<>();

		/** The number of paths found per source. */
		private final Map<TaintGraphSource, Integer> pathCounts = new HashMap<>();

		/** The remaining steps of the search. */
		private int remainingSteps = MAX_SEARCH_STEPS_PER_SINK;

		/** Constructor. */
		private SinkPathSearch(MethodTaintGraphWithPaths graph,
				Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences, TaintGraphSink sink) {
			this.graph = graph;
			this.influences = influences;
			this.sink = sink;
		}

		/** Runs the search. */
		private void search() {
			visit(sink);
		}

		/** Extends the current path by the reference and continues with its influences. */
		private void visit(TaintGraphReferenceBase reference) {
			if (remainingSteps-- <= 0 || currentPath.contains(reference)
					|| isSanitized(reference, sink.getSinkType())) {
				return;
			}
			currentPath.add(reference);
			if (reference instanceof TaintGraphSource source) {
				int count = pathCounts.getOrDefault(source, 0);
				if (count < pathLimit) {
					List<TaintGraphReferenceBase> path = new ArrayList<>(currentPath);
					Collections.reverse(path);
					graph.addPathFromTo(source, sink, path);
					pathCounts.put(source, count + 1);
				}
			} else {
				for (TaintGraphReferenceBase influence : influences.getOrDefault(reference, Collections.emptySet())) {
					visit(influence);
				}
			}
			currentPath.remove(reference);
		}
	}
}
