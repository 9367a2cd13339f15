/*
 * Registers a compressed, branched index named "method-taint-graphs" whose values are
 * MethodTaintGraph objects; all storage behaviour comes from MethodTaintGraphIndexBase, and the
 * constructor only hands the store on.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = MethodTaintGraphIndex.INDEX_NAME, options = {
	EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodTaintGraphIndex extends MethodTaintGraphIndexBase<MethodTaintGraph> {

	public static final String INDEX_NAME = "method-taint-graphs";

	public MethodTaintGraphIndex(IStore store) {
		super(store);
	}

}
