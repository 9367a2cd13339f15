package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Handles data-flow propagation for a single CFGNode
 */
public class MethodTaintAnalysisNodeHandler {

	private EnumSet<ETaintAnalysisOptions> options;
	private final MethodTaintGraphGenerationAnalysisState infeasibleState;
	private TokenElementInfo element;
	private StringOffsetTransformer offsetTransformer;
	private LineOffsetConverter rawLineOffsetConverter;
	private MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode;
	private ISolmeRioLogger logger;
	private ControlFlowGraph currentCFG;

	public MethodTaintAnalysisNodeHandler(EnumSet<ETaintAnalysisOptions> options,
										  MethodTaintGraphGenerationAnalysisState infeasibleState,
										  TokenElementInfo element,
										  StringOffsetTransformer offsetTransformer,
										  LineOffsetConverter rawLineOffsetConverter,
										  MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode,
										  ISolmeRioLogger logger,
										  ControlFlowGraph currentCFG) {
		this.options = options;
		this.infeasibleState = infeasibleState;
		this.element = element;
		this.offsetTransformer = offsetTransformer;
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		this.ssaCreatorForNode = ssaCreatorForNode;
		this.logger = logger;
		this.currentCFG = currentCFG;
	}

	MethodTaintGraphGenerationAnalysisState processNode(ControlFlowNode cfgNode,
														MethodTaintGraphGenerationAnalysisState inState) {
		// The in-state is cloned first so that every update below touches only this node's
		// out-state and the predecessor's state stays as it was.
		MethodTaintGraphGenerationAnalysisState outState = MethodTaintGraphGenerationAnalysisState.cloneFrom(inState,
				cfgNode);

		// assume, synthetic and empty nodes can be ignored
		if (cfgNode.isAssumeNode() || cfgNode.isSynthetic() || cfgNode.getTokens().isEmpty()) {
			return outState;
		}

		// ignore all nodes that represent a condition for a return edge in a loop
		if (options.contains(ETaintAnalysisOptions.IGNORE_LOOP_RETURN_EDGES) && cfgNode.continuesWithLoopReturnEdge()) {
			// Returning the shared infeasible state instead of a clone drops everything learned on
			// the path through this node, so the loop's return edge adds nothing to later merges.
			return infeasibleState;
		}

		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelationsInNode = TaintSourceRecognizer
				.getSourceRelations(cfgNode, outState, ssaCreatorForNode, getElement(),
						offsetTransformer, rawLineOffsetConverter);

		sourceRelationsInNode.forEach((source, influencedRef) -> outState
				.putInfluenceOn(influencedRef, CollectionUtils.asHashSet(source)));

		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelationsInNode = TaintSinkRecognizer
				.getSinkRelations(cfgNode, outState, getElement(), logger,
						offsetTransformer, rawLineOffsetConverter);
		// The sink takes the transitive influences of the reference, so a sink fed by a variable
		// that was tainted several assignments earlier still gets the original sources.
		sinkRelationsInNode
				.forEach((influenceRef, sink) -> outState.putInfluenceOn(sink, outState.getInfluencesRecursiveOn(influenceRef)));

		Optional<AbapMethodCallRecognizer.MethodCallInfo> methodInvocationDetails = AbapMethodCallRecognizer
				.parse(cfgNode.getTokens());

		// Calls, DATA, CLEAR and plain statements are only handled when the node holds no
		// recognized source or sink; otherwise the source and sink relations above are the node's
		// whole effect on the state.
		if(sourceRelationsInNode.isEmpty() && sinkRelationsInNode.isEmpty()){
			if (methodInvocationDetails.isPresent()) {
				if (options.contains(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY) &&
						isCallToSapLibrary(methodInvocationDetails.get())) {
					// The library call is not followed; its result is assumed to carry no taint
					// from the arguments.
					clearTaintOnAssignee(methodInvocationDetails.get(), outState);
				} else {
					new MethodTaintAnalysisCallHandler(methodInvocationDetails.get(), outState, cfgNode,
							currentCFG, element, offsetTransformer, rawLineOffsetConverter, ssaCreatorForNode)
							.processMethodCall();
				}
			} else if(cfgNode.getTokens().get(0).getType() == ETokenType.DATA) {
				processVariableInitialization(cfgNode, outState);
			} else if(cfgNode.getTokens().get(0).getType() == ETokenType.CLEAR) {
				processVariableCleaning(cfgNode, outState);
			} else {
				processOtherStatement(cfgNode, outState);
			}
		}

		return outState;
	}

	/**
	 * CLEAR <var> sets the variable content to its initialization value.
	 * Overwrite all method-local references for the variable and create a new reference without taintGraphEdges to this reference.
	 */
	private void processVariableCleaning(ControlFlowNode cfgNode,
										 MethodTaintGraphGenerationAnalysisState outState) {
		List<IToken> tokens = cfgNode.getTokens();
		CCSMAssert.isTrue(tokens.get(0).getType() == ETokenType.CLEAR, "Only call this function with statements starting with 'CLEAR'.");

		// A bare CLEAR with no operand changes nothing.
		if(tokens.size() < 2) {
			// just ignore in that case
			return;
		}

		String variableName = tokens.get(1).getText();
		if (outState.containsReferenceFor(variableName)) {
			// With an existing reference, this call stores a clone with a new SSA, and the call
			// below then stores yet another one that replaces it; the first call only matters for
			// the SSA numbering.
			clearTaintOnReference(outState, variableName, outState.getReferenceFor(variableName));
		}

		// also insert the local modification that refers to an empty graphEdge set
		// since this could be the first assignment, if the variable is declared with a CLEAR statement
		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(),
				currentCFG.getMethodName());
		// A variable declared by CLEAR has no reference yet, so this call is the one that creates
		// its first, untainted reference.
		clearTaintOnReference(
				outState,
				variableName,
				new VariableTaintGraphReference(variableName, ssaCreatorForNode.getNextSSA(),
						TaintGraphReferenceBase.EReferenceType.LOCAL, null, methodIdentifier)
		);
	}

	public TokenElementInfo getElement() {
		return element;
	}

	private static boolean isCallToSapLibrary(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo) {
		// Instance calls leave the container name null and so are never counted as library calls.
		String containerTypeName = null;
		if (methodCallInfo.isStaticCall()) {
			containerTypeName = methodCallInfo.getMethodContainerName();
		}
		if (containerTypeName == null || containerTypeName.isEmpty())
			return false;

		// The first character is upper-cased before the range check, so "cl_abap" and "CL_ABAP"
		// are treated alike; a name starting with Y, Z or a non-letter is never counted as a
		// library call.
		char firstLetter = containerTypeName.toUpperCase().charAt(0);
		// static calls on containers whose name starts with a letter from A to X are treated as SAP library calls
		return 'A' <= firstLetter && firstLetter <= 'X';
	}

	/**
	 * Clears the taint on the method call's assignee, if the call has one.
	 */
	private void clearTaintOnAssignee(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo,
									  MethodTaintGraphGenerationAnalysisState outState) {
		String assignee = methodCallInfo.getAssignee();
		if (assignee == null || assignee.isEmpty())
			return;

		TaintGraphReferenceBase assigneeReference = MethodTaintGraphGenerationAnalysis
				.getReference(assignee, outState, ssaCreatorForNode);
		clearTaintOnReference(outState, assignee, assigneeReference);
	}


	/**
	 * Stores the given reference for the variable without any influences. If a reference for the variable already
	 * exists, the given reference is cloned with a new SSA first.
	 */
	private void clearTaintOnReference(MethodTaintGraphGenerationAnalysisState outState,
											 String variableName,
									   				TaintGraphReferenceBase variableReference) {
		// Storing a fresh SSA when the variable already has a reference keeps the earlier SSA
		// reference and its influences intact for paths that saw it before this node.
		boolean needToClone = outState.containsReferenceFor(variableName);
		if(needToClone) {
			variableReference = variableReference.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), null);
		}
		outState.putReferenceFor(variableName, variableReference);
		// An empty influence set marks the reference as untainted rather than unknown.
		outState.putInfluenceOn(variableReference, new HashSet<>());
	}

	private void processVariableInitialization(ControlFlowNode cfgNode,
											   MethodTaintGraphGenerationAnalysisState outState) {
		VariableReadWriteInfo rwInfo = cfgNode.getReadWriteInfo();
		// Reads are resolved to their transitive influences once, and every declared variable in
		// the statement gets the same set, e.g. "DATA a TYPE i VALUE b." makes a depend on
		// whatever b depends on.
		Set<TaintGraphReferenceBase> readReferences = outState
				.getInfluencesRecursiveOn(
						MethodTaintGraphGenerationAnalysis.getReferences(rwInfo.getReads(), outState, ssaCreatorForNode));

		Set<String> writtenVariables = rwInfo.getAllWrites()
				.stream()
				.map(VariableWrite::getChangedVariable)
				.collect(Collectors.toSet());

		for(String declaredVariableName : writtenVariables) {
			// A second declaration of the same name replaces the earlier reference instead of
			// stopping the analysis.
			if(outState.containsReferenceFor(declaredVariableName)) {
				// only log a warning here, the existing reference is replaced below
				logger.warn("duplicate variable declaration? " + declaredVariableName
						+ " in " + currentCFG.getMethodName());
			}

			// create a new reference for the local variable initialization
			TaintGraphReferenceBase variableReference;
			// Statements under START-OF-SELECTION live outside any method, so their variables are
			// modeled as fields of the program and other methods can see their taint.
			if(currentCFG.getMethodName().endsWith("START-OF-SELECTION")) {
				// handle initialization of program variables outside of any method as field initialization
				TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(),
						getElement(), offsetTransformer, rawLineOffsetConverter);
				variableReference = new TaintGraphField(getElement().getUniformPath(), declaredVariableName,
						location, ssaCreatorForNode.getNextSSA(), outState.getMethodIdentifier());
			} else {
				// handle initialization of method local variables..
				variableReference = new VariableTaintGraphReference(declaredVariableName,
						ssaCreatorForNode.getNextSSA(), TaintGraphReferenceBase.EReferenceType.LOCAL,
						null, outState.getMethodIdentifier());
			}
			outState.putReferenceFor(declaredVariableName, variableReference);
			outState.putInfluenceOn(variableReference, readReferences);
		}
	}

	/**
	 * Creates possibly multiple new local references for writes in this CFG node. These local references however do not
	 * create additional direct influences with the other written fields (they are not part of the graphEdges).
	 */
	private void processOtherStatement(ControlFlowNode cfgNode,
									   MethodTaintGraphGenerationAnalysisState outState) {
		VariableReadWriteInfo rwInfo = cfgNode.getReadWriteInfo();
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(),
				element, offsetTransformer, rawLineOffsetConverter);
		Set<TaintGraphReferenceBase> writtenReferences = MethodTaintGraphGenerationAnalysis
				.getReferences(
						rwInfo.getAllWrites()
								.stream()
								.map(assignment -> assignment.getChangedVariable())
								.filter(variable -> variable != null)
								.collect(Collectors.toSet()),
						outState,
						ssaCreatorForNode);

		Set<TaintGraphReferenceBase> readReferences = outState.getInfluencesRecursiveOn(
				MethodTaintGraphGenerationAnalysis.getReferences(rwInfo.getReads(), outState, ssaCreatorForNode));

		// Every written reference gets its own new SSA, and all of them depend on the same read
		// influences, not on each other.
		for (TaintGraphReferenceBase reference : writtenReferences) {
			TaintGraphReferenceBase newSSA = reference.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
			// A field write is stored under its simple field name, so later lookups by that name
			// find the new version.
			if(reference.getType() == TaintGraphReferenceBase.EReferenceType.FIELD) {
				// if the change is on the field, because the assignment is like <var>->FIELD = ...
				outState.putReferenceFor(((TaintGraphField)reference).getSimpleFieldName(), newSSA);
			} else {
				outState.putReferenceFor(reference.getReferenceName(), newSSA);
			}
			// The written value fully replaces the old one, so the new SSA depends only on this
			// statement's reads, not on the variable's previous taint.
			outState.putInfluenceOn(newSSA, readReferences);
		}
	}
}
