package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintAnalysisCallHandler;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * The taint graph of a method: for each reference that matters outside the method (parameters,
 * fields, sources, sinks, values passed to and returned by calls) the references whose values flow
 * into it.
 */
public class MethodTaintGraph implements Serializable {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The identifier of the method. */
	private final String methodIdentifier;

	/** Maps each reference to the references that flow into it. */
	private final HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph;

	/** The timestamp of the commit the graph was created for. */
	private final long commitTimestamp;

	/** Constructor. */
	public MethodTaintGraph(String methodIdentifier,
			HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph, long commitTimestamp) {
		this.methodIdentifier = methodIdentifier;
		this.influenceGraph = influenceGraph;
		this.commitTimestamp = commitTimestamp;
	}

	/** Creates a graph from a map of influences (the map is copied). */
	public static MethodTaintGraph fromMap(String methodIdentifier,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences, long commitTimestamp) {
		HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> graph = new HashMap<>();
		influences.forEach((reference, influencing) -> graph.put(reference, new HashSet<>(influencing)));
		return new MethodTaintGraph(methodIdentifier, graph, commitTimestamp);
	}

	/**
	 * Removes the local variables from the influences of a method: each remaining reference (no local
	 * variable) keeps the non-local references that flow into it directly or through local variables.
	 * The current references of the fields and parameters at the end of the method and the values passed
	 * to the given calls remain even if nothing flows into them.
	 */
	public static Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> clearLocalReferences(
			UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences,
			UnmodifiableMap<String, TaintGraphReferenceBase> currentReferences, Set<MethodCallReference> calls) {
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = new HashMap<>();
		for (TaintGraphReferenceBase reference : influences.keySet()) {
			if (isKept(reference, calls)) {
				result.put(reference, collectNonLocalInfluences(reference, influences));
			}
		}
		for (TaintGraphReferenceBase reference : currentReferences.values()) {
			if (reference.getType() == EReferenceType.FIELD || reference.getType() == EReferenceType.PARAMETER) {
				result.computeIfAbsent(reference, key -> collectNonLocalInfluences(key, influences));
			}
		}
		return result;
	}

	/** Returns whether the reference remains when the local references are removed. */
	private static boolean isKept(TaintGraphReferenceBase reference, Set<MethodCallReference> calls) {
		if (reference.getType() == EReferenceType.LOCAL) {
			return false;
		}
		if (reference instanceof MethodCallInputValueReference input) {
			return calls.contains(input.getMethodCallReference());
		}
		return true;
	}

	/** Returns the non-local references that flow into the reference, following local references. */
	private static Set<TaintGraphReferenceBase> collectNonLocalInfluences(TaintGraphReferenceBase reference,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences) {
		Set<TaintGraphReferenceBase> result = new HashSet<>();
		Set<TaintGraphReferenceBase> seen = new HashSet<>();
		Deque<TaintGraphReferenceBase> stack = new ArrayDeque<>(
				influences.getOrDefault(reference, Collections.emptySet()));
		while (!stack.isEmpty()) {
			TaintGraphReferenceBase influence = stack.pop();
			if (!seen.add(influence) || influence.equals(reference)) {
				continue;
			}
			if (influence.getType() == EReferenceType.LOCAL) {
				stack.addAll(influences.getOrDefault(influence, Collections.emptySet()));
			} else {
				result.add(influence);
			}
		}
		return result;
	}

	/** Returns the identifier of the method. */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/** Returns the map from each reference to the references that flow into it. */
	public UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getInfluenceGraph() {
		return CollectionUtils.asUnmodifiable(influenceGraph);
	}

	/** Returns the timestamp of the commit the graph was created for. */
	public long getCommitTimestamp() {
		return commitTimestamp;
	}

	/** Returns the reference of this graph that stands for the given value returned at a call, if any. */
	public Optional<TaintGraphReferenceBase> getLocalReferenceToCallReturnValue(
			MethodCallReturnValueReference returnValue) {
		if (influenceGraph.containsKey(returnValue)) {
			return Optional.of(returnValue);
		}
		for (Set<TaintGraphReferenceBase> influences : influenceGraph.values()) {
			if (influences.contains(returnValue)) {
				return Optional.of(returnValue);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns whether a value passed at a call of this graph's method matches a reference of this graph:
	 * the parameter of the same name, or at the same position for an actual passed without formal name.
	 */
	protected static boolean callInputMatchesLocalReference(MethodCallInputValueReference callInput,
			TaintGraphReferenceBase localReference) {
		return matchesParameterNameOrPosition(localReference, callInput.getReferenceName());
	}

	/**
	 * Returns whether the reference is the parameter of this graph's method that a call names as given: by its name,
	 * by its position (1, 2, ...) for an actual passed without formal name, or, for the value a functional call returns
	 * without naming it ({@link MethodTaintAnalysisCallHandler#RETURN_VALUE_NAME}), as the last parameter (in ABAP the
	 * RETURNING parameter, which is declared last).
	 */
	public boolean isParameterNamedAtCall(TaintGraphReferenceBase reference, String nameAtCall) {
		if (!nameAtCall.equals(MethodTaintAnalysisCallHandler.RETURN_VALUE_NAME)) {
			return matchesParameterNameOrPosition(reference, nameAtCall);
		}
		int position = getParameterPosition(reference);
		return reference.getType() == EReferenceType.PARAMETER && position > 0
				&& influenceGraph.keySet().stream().allMatch(other -> getParameterPosition(other) <= position);
	}

	/** Returns whether the reference is a parameter with the given name or position (1, 2, ...). */
	private static boolean matchesParameterNameOrPosition(TaintGraphReferenceBase reference, String nameOrPosition) {
		return reference.getType() == EReferenceType.PARAMETER
				&& (reference.getReferenceName().equalsIgnoreCase(nameOrPosition)
						|| String.valueOf(getParameterPosition(reference)).equals(nameOrPosition));
	}

	/** Returns the position (1, 2, ...) of a parameter reference in its method's parameter list, or 0 if unknown. */
	private static int getParameterPosition(TaintGraphReferenceBase reference) {
		if (reference instanceof VariableTaintGraphReference variable) {
			return variable.getParameterPosition();
		}
		return 0;
	}

	/** Returns whether the other graph is of the same method and has the same influences (commit time aside). */
	public boolean containsSameDataflowAs(MethodTaintGraph other) {
		return methodIdentifier.equals(other.methodIdentifier) && influenceGraph.equals(other.influenceGraph);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		MethodTaintGraph graph = (MethodTaintGraph) other;
		return methodIdentifier.equals(graph.methodIdentifier) && influenceGraph.equals(graph.influenceGraph);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(methodIdentifier, influenceGraph);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return methodIdentifier + ": " + influenceGraph;
	}
}
