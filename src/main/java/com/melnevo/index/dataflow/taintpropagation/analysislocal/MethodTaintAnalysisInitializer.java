package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Fills the starting state of the taint graph generation for a method: its parameters (the
 * definitions of the graph's root node, with their positions in the parameter list, by which calls
 * that name no formal parameter are matched to them) and the fields of its file. A field initialized by
 * initializer code (already analyzed) starts with the reference and taint that the initializer left
 * it with; other fields start untainted. Unless the option
 * {@link ETaintAnalysisOptions#SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS} is set, only the fields that the
 * method reads or writes are added, so that changes of other fields by called methods are not
 * tracked.
 */
public class MethodTaintAnalysisInitializer {

	/** The single static assignment index of the references the analysis starts with. */
	private static final String INITIAL_SSA = "0";

	/** The analyzed element. */
	private final TokenElementInfo element;

	/** The options of the analysis. */
	private final EnumSet<ETaintAnalysisOptions> options;

	/** Constructor. */
	public MethodTaintAnalysisInitializer(TokenElementInfo element, EnumSet<ETaintAnalysisOptions> options) {
		this.element = element;
		this.options = options;
	}

	/**
	 * Adds the parameters and fields to the inputs of the initial work items and returns the work
	 * items.
	 */
	public Deque<MethodTaintGraphGenerationAnalysis.WorkItem> initializeAnalysis(ControlFlowGraph cfg,
			Deque<MethodTaintGraphGenerationAnalysis.WorkItem> initialWorkItems,
			Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> initializerResults) {
		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(element.getUniformPath(),
				cfg.getMethodName());
		Map<String, TaintGraphField> initializedFields = new HashMap<>();
		Map<TaintGraphField, Set<TaintGraphReferenceBase>> fieldInfluences = new HashMap<>();
		Set<String> fieldNames = new LinkedHashSet<>();
		collectFields(initializerResults, initializedFields, fieldInfluences, fieldNames);
		if (!options.contains(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS)) {
			fieldNames.retainAll(getUsedVariables(cfg));
		}

		for (MethodTaintGraphGenerationAnalysis.WorkItem workItem : initialWorkItems) {
			MethodTaintGraphGenerationAnalysisState state = workItem.getInput();
			for (String fieldName : fieldNames) {
				TaintGraphField field = initializedFields.get(fieldName);
				if (field == null) {
					field = new TaintGraphField(element.getUniformPath(), fieldName, null, INITIAL_SSA,
							methodIdentifier);
				} else {
					state.putInfluenceOn(field,
							new HashSet<>(fieldInfluences.getOrDefault(field, Collections.emptySet())));
				}
				state.putReferenceFor(fieldName, field);
			}
			List<VariableWrite> parameters = cfg.getRoot().getReadWriteInfo().getDefinitions();
			for (int i = 0; i < parameters.size(); i++) {
				String name = parameters.get(i).getChangedVariable();
				state.putReferenceFor(name, new VariableTaintGraphReference(name, INITIAL_SSA,
						EReferenceType.PARAMETER, null, methodIdentifier, i + 1));
			}
		}
		return initialWorkItems;
	}

	/**
	 * Collects the fields of the file: the global variables of the initializer code and the fields in
	 * the results of the initializers, with their references and influences at the initializers' end.
	 */
	private static void collectFields(
			Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> initializerResults,
			Map<String, TaintGraphField> initializedFields,
			Map<TaintGraphField, Set<TaintGraphReferenceBase>> fieldInfluences, Set<String> fieldNames) {
		for (DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result : initializerResults) {
			ControlFlowGraph initializer = result.getControlFlowGraph();
			for (VariableWrite global : initializer.getDefinedGlobalVariables()) {
				fieldNames.add(global.getChangedVariable());
			}
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> facts = result.getFacts()
					.getSecondMap(initializer.getExitNode());
			if (facts == null) {
				continue;
			}
			for (Map.Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> fact : facts.entrySet()) {
				if (fact.getKey().getType() == EReferenceType.FIELD) {
					TaintGraphField field = (TaintGraphField) fact.getKey();
					fieldNames.add(field.getSimpleFieldName());
					initializedFields.put(field.getSimpleFieldName(), field);
					fieldInfluences.computeIfAbsent(field, key -> new HashSet<>()).addAll(fact.getValue());
				}
			}
		}
	}

	/** Returns the variables that the nodes of the graph read or write. */
	private static Set<String> getUsedVariables(ControlFlowGraph cfg) {
		Set<String> used = new HashSet<>();
		for (ControlFlowNode node : cfg.listDepthFirst()) {
			VariableReadWriteInfo info = node.getReadWriteInfo();
			used.addAll(info.getReads());
			for (VariableWrite write : info.getAllWrites()) {
				used.add(write.getChangedVariable());
			}
		}
		return used;
	}
}
