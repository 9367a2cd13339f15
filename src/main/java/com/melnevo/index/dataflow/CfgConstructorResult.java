package com.melnevo.index.dataflow;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/** The control flow graphs of an element together with the shallow entities they were created from. */
public class CfgConstructorResult {

	/** The shallow entities of the element. */
	private final List<ShallowEntity> entities;

	/** The control flow graphs of the element's executables. */
	private final List<ControlFlowGraph> graphs;

	/** Constructor. */
	public CfgConstructorResult(List<ShallowEntity> entities, List<ControlFlowGraph> graphs) {
		this.entities = entities;
		this.graphs = graphs;
	}

	/** Returns the shallow entities of the element. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the control flow graphs of the element's executables. */
	public List<ControlFlowGraph> getGraphs() {
		return graphs;
	}
}
