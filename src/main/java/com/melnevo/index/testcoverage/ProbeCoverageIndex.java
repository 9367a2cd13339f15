package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** Index for the coverage for each element. */
@Index(name = ProbeCoverageIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ProbeCoverageIndex extends CoverageIndexBase<ProbeCoverageInfo> {

	/** The name used to denote the index. */
	public static final String INDEX_NAME = "probe-coverage";

	/**
	 * Index constructor called by introspection.
	 */
	public ProbeCoverageIndex(IStore store) {
		// The index name and the compressed, branched storage options come from the Index
		// annotation on this class; the constructor only passes the store along.
		super(store);
	}

}
