package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Handles a call in a node of the taint graph generation. The call becomes a
 * {@link MethodCallReference} of the calling method: the values passed to the called code (exporting
 * and changing actuals, and the fields of the state, which the called code may read) become
 * {@link MethodCallInputValueReference}s influenced by the taint of the passed variables; the values
 * coming back (importing and changing actuals, the returned value and the fields, which the called
 * code may change) become {@link MethodCallReturnValueReference}s that influence new references of the
 * receiving variables. Which taint flows from the inputs to the returned values is only known with
 * the called code, so it is left to the analysis across methods; a field or changing actual keeps its
 * taint from before the call as well.
 */
public class MethodTaintAnalysisCallHandler {

	/** Name of the reference of a returned value that is received without formal parameter name. */
	public static final String RETURN_VALUE_NAME = "%return%";

	/** The call. */
	private final AbapMethodCallRecognizer.MethodCallInfo methodCallInfo;

	/** The state that is changed by the call. */
	private final MethodTaintGraphGenerationAnalysisState outState;

	/** The node of the call. */
	private final ControlFlowNode cfgNode;

	/** Creates the single static assignments of the node. */
	private final MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator;

	/** The location of the call. */
	private final TextRegionLocation location;

	/** The reference of the call. */
	private final MethodCallReference callReference;

	/** Constructor. */
	public MethodTaintAnalysisCallHandler(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo,
			MethodTaintGraphGenerationAnalysisState outState, ControlFlowNode cfgNode, ControlFlowGraph currentCFG,
			TokenElementInfo element, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter, MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator) {
		this.methodCallInfo = methodCallInfo;
		this.outState = outState;
		this.cfgNode = cfgNode;
		this.ssaCreator = ssaCreator;
		this.location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element, offsetTransformer,
				rawLineOffsetConverter);
		String callerIdentifier = TaintAnalysisUtils.buildMethodIdentifier(element.getUniformPath(),
				currentCFG.getMethodName());
		this.callReference = new MethodCallReference(methodCallInfo.getMethodName(), callerIdentifier,
				String.valueOf(cfgNode.getId()));
	}

	/** Adds the references of the call's inputs and returned values to the state. */
	public void processMethodCall() {
		// the fields as they are before the call; their updates below must not change this list
		List<TaintGraphField> fields = new ArrayList<>(outState.getFieldReferences());

		addInputs(methodCallInfo.getExportingParameters());
		addInputs(methodCallInfo.getChangingParameters());
		for (TaintGraphField field : fields) {
			addInput(field.getReferenceName(), outState.getInfluencesRecursiveOn(field));
		}

		addReturnedValues(methodCallInfo.getImportingParameters(), false);
		addReturnedValues(methodCallInfo.getChangingParameters(), true);
		if (methodCallInfo.getAssignee() != null) {
			String returnName = methodCallInfo.getReceivingParameterName();
			if (returnName == null) {
				returnName = RETURN_VALUE_NAME;
			}
			addReturnedValue(returnName, methodCallInfo.getAssignee(), new HashSet<>());
		}
		for (TaintGraphField field : fields) {
			// the called code may leave the field unchanged, so its earlier taint remains
			addReturnedValue(field.getReferenceName(), field.getSimpleFieldName(),
					outState.getInfluencesRecursiveOn(MethodTaintGraphGenerationAnalysis
							.getReference(field.getSimpleFieldName(), outState, ssaCreator)));
		}
	}

	/** Adds an input for each actual that reads variables. */
	private void addInputs(Map<String, String> actuals) {
		Set<String> reads = cfgNode.getReadWriteInfo().getReads();
		for (Map.Entry<String, String> actual : actuals.entrySet()) {
			Set<TaintGraphReferenceBase> passed = new HashSet<>();
			for (String variable : getVariables(actual.getValue(), reads)) {
				passed.add(MethodTaintGraphGenerationAnalysis.getReference(variable, outState, ssaCreator));
			}
			addInput(actual.getKey(), outState.getInfluencesRecursiveOn(passed));
		}
	}

	/** Adds the input for the formal parameter with the given influences. */
	private void addInput(String formalParameter, Set<TaintGraphReferenceBase> influences) {
		MethodCallInputValueReference input = new MethodCallInputValueReference(callReference, formalParameter,
				location);
		outState.putInfluenceOn(input, influences);
	}

	/**
	 * Adds a returned value for each actual that names a variable written by the node; a changing actual keeps
	 * its earlier taint, since the called code may leave it unchanged.
	 */
	private void addReturnedValues(Map<String, String> actuals, boolean changing) {
		Set<String> writes = getWrittenVariables();
		for (Map.Entry<String, String> actual : actuals.entrySet()) {
			for (String variable : getVariables(actual.getValue(), writes)) {
				Set<TaintGraphReferenceBase> earlier = new HashSet<>();
				if (changing) {
					earlier = outState.getInfluencesRecursiveOn(
							MethodTaintGraphGenerationAnalysis.getReference(variable, outState, ssaCreator));
				}
				addReturnedValue(actual.getKey(), variable, earlier);
			}
		}
	}

	/**
	 * Gives the receiving variable a new reference that is influenced by the value returned for the
	 * formal parameter and by the given further influences.
	 */
	private void addReturnedValue(String formalParameter, String variable, Set<TaintGraphReferenceBase> influences) {
		MethodCallReturnValueReference returnedValue = new MethodCallReturnValueReference(callReference,
				formalParameter, location);
		TaintGraphReferenceBase newReference = TaintSourceRecognizer.createReferenceForWrite(variable, outState,
				ssaCreator, location);
		Set<TaintGraphReferenceBase> newInfluences = new HashSet<>(influences);
		newInfluences.add(returnedValue);
		outState.putInfluenceOn(newReference, newInfluences);
	}

	/** Returns the words of the actual (lower case) that are among the given variables. */
	private static Set<String> getVariables(String actual, Set<String> variables) {
		Set<String> result = new LinkedHashSet<>();
		for (String word : actual.toLowerCase(Locale.ROOT).split(" ")) {
			if (variables.contains(word)) {
				result.add(word);
			}
		}
		return result;
	}

	/** Returns the variables defined or assigned by the node. */
	private Set<String> getWrittenVariables() {
		Set<String> written = new HashSet<>();
		for (VariableWrite write : cfgNode.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable() != null) {
				written.add(write.getChangedVariable());
			}
		}
		return written;
	}
}
