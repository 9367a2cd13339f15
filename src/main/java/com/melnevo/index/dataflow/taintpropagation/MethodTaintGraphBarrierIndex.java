package com.melnevo.index.dataflow.taintpropagation;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Barrier between the generation of the method taint graphs and the taint analysis: the graph
 * generation modifies it once all changed files of a commit have their graphs, so its delta starts
 * the taint analysis on complete graphs.
 */
@Index(name = MethodTaintGraphBarrierIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MethodTaintGraphBarrierIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "method-taint-graph-barrier";

	/** The single key of the index. */
	private static final String LAST_GENERATION_KEY = "last-generation";

	/** Constructor. */
	public MethodTaintGraphBarrierIndex(IStore store) {
		super(store);
	}

	/** Records that the graphs were generated for the given commit, which changes the index. */
	public void modifyIndex(CommitDescriptor commit) throws StorageException {
		store.putWithString(LAST_GENERATION_KEY, StringUtils.stringToBytes(commit.toString()));
	}
}
