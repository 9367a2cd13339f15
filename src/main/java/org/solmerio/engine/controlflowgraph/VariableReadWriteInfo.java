package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The variables a {@link ControlFlowNode} reads, defines (declares), assigns and dereferences.
 * The collections are modifiable so that heuristics can complete them.
 */
public class VariableReadWriteInfo {

	/** The names of the read variables. */
	private final Set<String> reads = new LinkedHashSet<>();

	/** The declarations (including parameters). */
	private final List<VariableWrite> definitions = new ArrayList<>();

	/** The assignments to already declared variables. */
	private final List<VariableWrite> assignments = new ArrayList<>();

	/** The names of the dereferenced variables. */
	private final Set<String> dereferences = new LinkedHashSet<>();

	/** Returns the (modifiable) names of the read variables. */
	public Set<String> getReads() {
		return reads;
	}

	/** Returns the (modifiable) declarations, including parameters. */
	public List<VariableWrite> getDefinitions() {
		return definitions;
	}

	/** Returns the (modifiable) assignments to already declared variables. */
	public List<VariableWrite> getAssignments() {
		return assignments;
	}

	/** Returns the (modifiable) names of the dereferenced variables. */
	public Set<String> getDereferences() {
		return dereferences;
	}

	/** Returns the definitions followed by the assignments. */
	public UnmodifiableList<VariableWrite> getAllWrites() {
		List<VariableWrite> writes = new ArrayList<>(definitions);
		writes.addAll(assignments);
		return CollectionUtils.asUnmodifiable(writes);
	}

	/** Adds all reads, writes and dereferences of the other info to this one. */
	public void addAll(VariableReadWriteInfo other) {
		reads.addAll(other.reads);
		definitions.addAll(other.definitions);
		assignments.addAll(other.assignments);
		dereferences.addAll(other.dereferences);
	}

	/** Returns whether nothing is read, written or dereferenced. */
	public boolean isEmpty() {
		return reads.isEmpty() && definitions.isEmpty() && assignments.isEmpty() && dereferences.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "reads: " + reads + ", definitions: " + definitions + ", assignments: " + assignments
				+ ", dereferences: " + dereferences;
	}
}
