package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.Pair;

/**
 * An implementation of a method taint graph that also stores the paths between references in the graph.
 */
public class MethodTaintGraphWithPaths extends MethodTaintGraph {

	/** Serial ID */
	private static final long serialVersionUID = 1L;

	/**
	 * Maps each (from, to) reference pair to the distinct paths stored between them.
	 */
	private final Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> paths;

	public MethodTaintGraphWithPaths(String methodId,
			HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> taintGraph,
			Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> paths,
			long commitTimestamp) {
		super(methodId, taintGraph, commitTimestamp);
		// The given path map is copied so later additions here do not change the caller's map; the
		// contained path sets are shared.
		this.paths = new HashMap<>(paths);
	}

	public MethodTaintGraphWithPaths(String methodId,
			HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> taintGraph, long commitTimestamp) {
		super(methodId, taintGraph, commitTimestamp);
		paths = new HashMap<>();
	}

	public Set<List<TaintGraphReferenceBase>> getPathsFromTo(TaintGraphReferenceBase from,
			TaintGraphReferenceBase to) {
		return paths.getOrDefault(new Pair<>(from, to), Collections.emptySet());
	}

	public Boolean containsPath(TaintGraphReferenceBase from, TaintGraphReferenceBase to) {
		return paths.containsKey(new Pair<>(from, to));
	}

	public void addPathFromTo(TaintGraphReferenceBase from, TaintGraphReferenceBase to,
			List<TaintGraphReferenceBase> path) {
		// Creates the set for a new pair on first use so repeated calls accumulate paths instead
		// of overwriting them.
		paths.putIfAbsent(new Pair<>(from, to), new HashSet<>());
		paths.get(new Pair<>(from, to)).add(path);
	}

	public Set<List<TaintGraphReferenceBase>> getSinkPathsDirectlyInfluencedBy(
			MethodCallInputValueReference callInputReference) {
		Set<TaintGraphSink> allSinks = getInfluenceGraph().keySet().stream()
				.filter(key -> key.getType() == EReferenceType.SINK).map(key -> (TaintGraphSink) key)
				.collect(Collectors.toSet());

		Set<List<TaintGraphReferenceBase>> influencedSinkPaths = new HashSet<>();

		for (TaintGraphSink sink : allSinks) {
			ArrayList<TaintGraphReferenceBase> matchingInfluences = new ArrayList<>();
			for (TaintGraphReferenceBase influence : getInfluenceGraph().get(sink)) {
				// Only influences of a sink that match the given call input are considered.
				if (callInputMatchesLocalReference(callInputReference, influence)) {
					matchingInfluences.add(influence);
				}
			}

			for (TaintGraphReferenceBase influence : matchingInfluences) {
				if (containsPath(influence, sink)) {
					influencedSinkPaths.addAll(getPathsFromTo(influence, sink));
				} else {
					// Without a stored path, a path consisting only of the sink stands for the
					// direct influence.
					influencedSinkPaths.add(Collections.singletonList(sink));
				}
			}
		}

		return influencedSinkPaths;
	}

	/**
	 * This function will return the taint graph comprised of source sink pairs and the corresponding paths through the
	 * graph.
	 * 
	 * @return The map between source sink pairs and their graph paths.
	 */
	public Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> getTaintPaths() {
		HashMap<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPaths = new HashMap<>();
		for (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> key : paths.keySet()) {
			// Only pairs running from a source to a sink are taint paths; other stored pairs are
			// intermediate paths.
			if (key.getFirst().getType() == EReferenceType.SOURCE && key.getSecond().getType() == EReferenceType.SINK) {
				Pair<TaintGraphSource, TaintGraphSink> castKey = new Pair<>((TaintGraphSource) key.getFirst(),
						(TaintGraphSink) key.getSecond());
				taintPaths.put(castKey, paths.get(key));
			}
		}
		return taintPaths;
	}

	/**
	 * Computes the stored paths from all influences of the local reference to the given call return value up to that
	 * reference. Returns an empty set if the call return value is not present in this method or if it has no
	 * influences.
	 */
	public Set<List<TaintGraphReferenceBase>> getPathsToCallReturnValue(MethodCallReturnValueReference returnValue) {

		Optional<TaintGraphReferenceBase> localReference = getLocalReferenceToCallReturnValue(returnValue);
		if (!localReference.isPresent()) {
			return Collections.emptySet();
		}
		Set<TaintGraphReferenceBase> influences = getInfluenceGraph().get(localReference.get());
		if (influences == null) {
			return Collections.emptySet();
		}

		Set<List<TaintGraphReferenceBase>> influcencePaths = new HashSet<>();
		for (TaintGraphReferenceBase influence : influences) {
			Set<List<TaintGraphReferenceBase>> storedInfluencePaths = paths.getOrDefault(
					new Pair<>(influence, localReference.get()), Collections.emptySet());
			for (List<TaintGraphReferenceBase> path : storedInfluencePaths) {
				// Paths are copied so callers may change the returned lists without altering the
				// stored ones.
				influcencePaths.add(new ArrayList<>(path));
			}
		}
		return influcencePaths;
	}

	/**
	 * @return The uniform paths of all sinks that end a stored path.
	 */
	public Set<? extends String> getUniformPathsOfSinks() {
		// Only pairs ending in a sink are considered, whatever their start.
		return this.paths.keySet().stream()
				.filter(fromTo -> fromTo.getSecond().getType() == EReferenceType.SINK)
				.map(fromTo -> fromTo.getSecond().getLocation().getUniformPath()).collect(Collectors.toSet());
	}
}
