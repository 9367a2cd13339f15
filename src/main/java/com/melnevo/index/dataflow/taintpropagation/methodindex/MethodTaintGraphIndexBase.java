package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of the indexes of method taint graphs: stores per uniform path the graphs of all methods
 * of that file, sorted by method identifier.
 */
public abstract class MethodTaintGraphIndexBase<T extends MethodTaintGraph> extends IndexBase implements IProjectIndex {

	/** Constructor. */
	protected MethodTaintGraphIndexBase(IStore store) {
		super(store);
	}

	/** Returns the graphs of the methods of the file by method identifier (empty if there are none). */
	public Map<String, T> getMethodTaintGraphs(String uniformPath) throws StorageException {
		return deserializeToMap(store.getWithString(uniformPath));
	}

	/** Replaces the graphs of the methods of the file (removes the file if there are none). */
	public void setMethodTaintGraphs(String uniformPath, List<T> graphs) throws StorageException {
		if (graphs.isEmpty()) {
			store.removeWithString(uniformPath);
			return;
		}
		store.putWithString(uniformPath, sortAndSerialize(graphs));
	}

	/** Removes the graphs of the files. */
	public void removeForUniformPaths(List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(uniformPaths);
	}

	/** Deserializes the graphs stored for a file into a map by method identifier (empty for null). */
	protected Map<String, T> deserializeToMap(byte[] value) throws StorageException {
		Map<String, T> graphs = new LinkedHashMap<>();
		if (value == null) {
			return graphs;
		}
		List<T> list = StorageUtils.deserialize(value);
		for (T graph : list) {
			graphs.put(graph.getMethodIdentifier(), graph);
		}
		return graphs;
	}

	/** Serializes the graphs of a file, sorted by method identifier. */
	protected byte[] sortAndSerialize(Collection<T> graphs) throws StorageException {
		ArrayList<T> sorted = new ArrayList<>(graphs);
		sorted.sort(Comparator.comparing(MethodTaintGraph::getMethodIdentifier));
		return StorageUtils.serialize(sorted);
	}
}
