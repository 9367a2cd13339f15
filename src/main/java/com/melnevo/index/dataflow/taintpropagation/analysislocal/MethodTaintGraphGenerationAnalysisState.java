package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * The transfer entity for the {@link MethodTaintGraphGenerationAnalysis}.
 * <p>
 * It holds two maps: one mapping all current variable names to their corresponding {@link TaintGraphReferenceBase} in
 * the current scope (classical assignment makes a new definition). The influence map is structured containing the
 * {@link TaintGraphReferenceBase}-influenceSet edges, being a HashSet, so we use it to check for the needed
 * deduplication.
 * <p>
 * With the help of this analysis state, we are now able to create new influence edges and create new variable
 * definitions (i.e. for assignments).
 */
public class MethodTaintGraphGenerationAnalysisState {

	/**
	 * Maps each reference to the set of references that flow into it; the sets are changed in
	 * place, so each clone gets its own copies of these sets.
	 */
	private Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap;
	private Map<String, TaintGraphReferenceBase> currentReferences;

	/**
	 * Simple CFG node tracking.
	 */
	private ControlFlowNode node;
	private final String methodIdentifier;

	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	private MethodTaintGraphGenerationAnalysisState(
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap,
			Map<String, TaintGraphReferenceBase> currentReferences, ControlFlowNode node, String methodIdentifer) {
		this.currentReferences = currentReferences;
		this.influenceMap = influenceMap;
		this.node = node;
		this.methodIdentifier = methodIdentifer;
	}

	/**
	 * Creates a new initial analysis state for the given CFG node.
	 */
	public MethodTaintGraphGenerationAnalysisState(ControlFlowNode node, String methodIdentifier) {
		this(new HashMap<>(), new HashMap<>(), node, methodIdentifier);
	}

	/**
	 * Simple clone method.
	 */
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(MethodTaintGraphGenerationAnalysisState other) {
		// The maps and the influence sets inside them are copied, so changes to the clone leave the
		// original untouched.
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMapCopy = new HashMap<>();
		for (Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : other.influenceMap.entrySet()) {
			influenceMapCopy.put(entry.getKey(), new HashSet<>(entry.getValue()));
		}
		return new MethodTaintGraphGenerationAnalysisState(influenceMapCopy,
				new HashMap<>(other.currentReferences), other.node, other.methodIdentifier);
	}

	/**
	 * Clone method with adjusted node.
	 */
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(MethodTaintGraphGenerationAnalysisState other,
			ControlFlowNode node) {
		MethodTaintGraphGenerationAnalysisState newState = cloneFrom(other);
		newState.node = node;
		return newState;
	}

	/**
	 * Joins all given states. The returned object contains all influenceSet and variable entries from the given
	 * states.
	 */
	static MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states) {
		if (states.isEmpty()) {
			// Callers must handle null; the analysis's join checks for an empty list itself first.
			return null;
		}

		// we start from an empty state with the node and method of the first state, into which all states are joined
		MethodTaintGraphGenerationAnalysisState joinedState = new MethodTaintGraphGenerationAnalysisState(
				states.get(0).node, states.get(0).methodIdentifier);
		for (MethodTaintGraphGenerationAnalysisState inState : states) {
			joinedState.addNewReferencesAndInfluences(inState);
		}
		return joinedState;
	}

	/**
	 * Collects all influence References for a given Set of References, which are then joined together with the input
	 * references.
	 * 
	 * @see {@link #getInfluencesRecursiveOn(TaintGraphReferenceBase)}
	 */
	public Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(Set<TaintGraphReferenceBase> references) {
		Set<TaintGraphReferenceBase> influences = new HashSet<>();

		for (TaintGraphReferenceBase reference : references) {
			// Only one level of influences is followed per reference, not their influences in
			// turn, despite the method name.
			influences.addAll(getInfluencesRecursiveOn(reference));
		}

		// the input references are part of the result as well
		influences.addAll(references);
		
		return influences;
	}

	/**
	 * Collects the given reference together with the influences stored for it in the influence map.
	 * <p>
	 * The method always returns at least the initial reference (me on me).
	 * 
	 * @param reference
	 *            gives the initial reference to create an influence set
	 * @return set of the reference and its stored influences
	 */
	public Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(TaintGraphReferenceBase reference) {
		Set<TaintGraphReferenceBase> influences = new HashSet<>();
		influences.add(reference);

		influences.addAll(influenceMap.getOrDefault(reference, Collections.emptySet()));
		return influences;
	}

	/**
	 * Adds all new influence (edges) and variable (nodes) definitions from a given method-scoped taint analysis state.
	 * 
	 * @param inState
	 *            the new potential inState
	 * @return whether new information was added to this state
	 */
	public boolean addNewReferencesAndInfluences(MethodTaintGraphGenerationAnalysisState inState) {
		// Influences are merged before references, so joinReferencesWith sees the inState's edges
		// already in this state.
		boolean newInfo = addInfluencesFrom(inState);

		for (Entry<String, TaintGraphReferenceBase> inStateReferenceEntry : inState.currentReferences.entrySet()) {
			TaintGraphReferenceBase inStateCurrentReference = inStateReferenceEntry.getValue();

			// if we don't have the reference currently, we add it
			if (!this.containsReferenceFor(inStateReferenceEntry.getKey())) {
				newInfo = true;
				this.putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
				continue;
			}

			// Test if the join is already part of that set
			newInfo |= joinReferencesWith(inState, inStateReferenceEntry, inStateCurrentReference);
		}
		return newInfo;
	}

	/**
	 * Joins/loops the references of this local scope with the other one. This works in general by setting the already
	 * part-of set as the new locale scope entries set for the given key. For this multiple methods are used to redirect
	 * influence edges.
	 * 
	 * @return whether new information was added to this state
	 */
	private boolean joinReferencesWith(MethodTaintGraphGenerationAnalysisState inState,
			Entry<String, TaintGraphReferenceBase> inStateReferenceEntry,
			TaintGraphReferenceBase inStateCurrentReference) {
		boolean newInfoFromInState = false;

		// Both states have this reference - so we have to handle a probable control flow join. If the reference
		// is different, it is different in one of the states. If they are not connected and have no ancestors
		// connected, they were overwritten in one of the states (!!)
		TaintGraphReferenceBase currentReference = this.getReferenceFor(inStateReferenceEntry.getKey());

		// 1. first, check if the inState has influences on its reference. If it has none, we just add
		// the inState's reference to the influences of our current reference (if it has influences)
		if (!inState.containsInfluenceOn(inStateCurrentReference)) {
			if (this.containsInfluenceOn(currentReference)) {
				this.getInfluencesOn(currentReference).add(inStateCurrentReference);
			}

		} else {
			// either the reference is same in all states (then we can skip) or we need to
			// join the reference, by creating a new edge, we create a new node. We test, if the other
			// reference is an ancestor (if all of it's references are part or have at least ONE ancestor
			// of the current reference, then we can skip and use and leave the current reference as
			// it is)
			if (!currentReference.equals(inStateCurrentReference)
					&& !isInfluencedByAll(currentReference, inState.getInfluencesOn(inStateCurrentReference))) {
				newInfoFromInState = true;

				// A join node is made for references of the same class, or for two field or field
				// return value references; otherwise no new node is created.
				if (currentReference.getClass().equals(inStateCurrentReference.getClass())
						|| (TaintAnalysisUtils.isFieldOrReturnValueForField(currentReference)
								&& TaintAnalysisUtils.isFieldOrReturnValueForField(inStateCurrentReference))) {

					// both field entries for a field (either the RHS of a field write or a field read with a
					// return value) should be joined together via influence edges
					// note, either both are field writes or a field write is joined with a field read
					// in both cases we have an RHS and a LHS, RHS is assigned to field on LHS

					// An RHS can be a field or any other kind of reference
					// A LHS can only be a field
					// A join for two field-entries is defined such that the inState RHS is joined to the currently
					// handled RHS reference

					// we create a new reference node for our joined reference
					TaintGraphReferenceBase newReference = currentReference.cloneWithNewSSA(node.getId() + "_join",
							null);

					// we calculate the new influences via all in designated influences...
					Set<TaintGraphReferenceBase> currentRefInfluences = influenceMap.getOrDefault(currentReference,
							Collections.emptySet());
					// A parameter with no stored influences adds itself, so the join still keeps a
					// link to the parameter's incoming value.
					if (currentRefInfluences.isEmpty()
							&& currentReference.getType() == EReferenceType.PARAMETER) {
						currentRefInfluences = Collections.singleton(currentReference);
					}

					Set<TaintGraphReferenceBase> influenceSet = CollectionUtils.unionSet(currentRefInfluences,
							inState.influenceMap.getOrDefault(inStateCurrentReference, Collections.emptySet()),
							influenceMap.getOrDefault(newReference, Collections.emptySet()));

					// we put all influences with our joinedRef into the current state!
					this.putInfluenceOn(newReference, influenceSet);

					// we reuse the old key to have the reference set to the joined and so keeping the entry we
					// have checked via the loop this method was called in
					this.putReferenceFor(inStateReferenceEntry.getKey(), newReference);

				} else {
					// if they are not of the same type, we do not create a join-variable
					if (inStateCurrentReference.getType() == EReferenceType.LOCAL) {
						// => we use the inState's local reference instead of our current reference.
						this.putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
					}
				}

			}
		}
		return newInfoFromInState;
	}

	/**
	 * Copies and adds all influence entries from the given state to this state.
	 * 
	 * @return whether new information was added to this state
	 */
	private boolean addInfluencesFrom(MethodTaintGraphGenerationAnalysisState inState) {
		boolean newInfo = false;
		for (Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> inStateInfluenceEntry : inState.influenceMap
				.entrySet()) {
			// May be null; it is replaced below before use whenever the key is missing.
			Set<TaintGraphReferenceBase> influenceEntry = this.getInfluencesOn(inStateInfluenceEntry.getKey());

			// if we did not have the entry, we add it
			if (!this.containsInfluenceOn(inStateInfluenceEntry.getKey())) {
				newInfo = true;

				influenceEntry = new HashSet<>();
				this.putInfluenceOn(inStateInfluenceEntry.getKey(), influenceEntry);
			}

			// check if our influenceSet is already part of that set
			newInfo |= influenceEntry.addAll(inStateInfluenceEntry.getValue());
		}

		return newInfo;
	}

	private boolean containsInfluenceOn(TaintGraphReferenceBase reference) {
		return this.influenceMap.containsKey(reference);
	}

	/**
	 * Checks whether all given potential influences are stored as influences of the given reference.
	 */
	private boolean isInfluencedByAll(TaintGraphReferenceBase reference,
			Set<TaintGraphReferenceBase> potentialInfluences) {
		// With no stored influences the result is false, so the caller takes this as a need to
		// join.
		if (!containsInfluenceOn(reference)) {
			// if no influence is set, we know that is is NOT influenced by ALL, but we'd still work with it.
			return false;
		}

		// we need to check if ALL potential influences are in the current list of influences
		Set<TaintGraphReferenceBase> influences = getInfluencesOn(reference);
		return influences.containsAll(potentialInfluences);
	}

	private Set<TaintGraphReferenceBase> getInfluencesOn(TaintGraphReferenceBase reference) {
		// Returns the stored set itself, or null; callers change it in place.
		return influenceMap.get(reference);
	}

	public UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getUnmodifiableInfluenceMap() {
		return CollectionUtils.asUnmodifiable(influenceMap);
	}

	public void putInfluenceOn(TaintGraphReferenceBase reference, Set<TaintGraphReferenceBase> influences) {
		this.influenceMap.put(reference, influences);
	}

	public UnmodifiableMap<String, TaintGraphReferenceBase> getUnmodifiableReferenceMap() {
		return CollectionUtils.asUnmodifiable(currentReferences);
	}

	public void putReferenceFor(String referenceName, TaintGraphReferenceBase reference) {
		currentReferences.put(referenceName, reference);
	}

	public boolean containsReferenceFor(String referenceName) {
		return currentReferences.containsKey(referenceName);
	}

	public TaintGraphReferenceBase getReferenceFor(String referenceName) {
		return currentReferences.get(referenceName);
	}

	public Set<TaintGraphField> getFieldReferences() {
		return currentReferences.entrySet().stream().map(entry -> entry.getValue())
				.filter(reference -> reference.getType() == EReferenceType.FIELD)
				.map(entry -> (TaintGraphField) entry)
				.collect(Collectors.toSet());
	}

	/**
	 * DEBUGGING: Prints the current scope variables and current influenceSet.
	 */
	@Override
	public String toString() {
		return currentReferences + "\n" + influenceMap;
	}

	/**
	 * Returns the sum hashcode from the node, the private scope variables and influences.
	 */
	@Override
	public int hashCode() {
		// Must match equals, which compares node, references and influences; as the maps change in
		// place, states must not stay in hashed collections across updates.
		return (node.hashCode() + currentReferences.hashCode() + influenceMap.hashCode());
	}

	/**
	 * creates equals based on the node, the scope variables and current influences.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MethodTaintGraphGenerationAnalysisState)) {
			return false;
		}
		MethodTaintGraphGenerationAnalysisState other = (MethodTaintGraphGenerationAnalysisState) obj;

		return (this.node.equals(other.node) && this.currentReferences.equals(other.currentReferences)
				&& this.influenceMap.equals(other.influenceMap));
	}

	public Set<MethodCallReference> getMethodCallReferences() {
		return influenceMap.keySet().stream()
				.filter(key -> key.getType() == EReferenceType.METHOD_CALL_INPUT)
				.map(key -> (MethodCallInputValueReference) key)
				.map(ref -> ref.getMethodCallReference())
				.collect(Collectors.toSet());
	}

	public int getCFGNodeId() {
		return node.getId();
	}

}
