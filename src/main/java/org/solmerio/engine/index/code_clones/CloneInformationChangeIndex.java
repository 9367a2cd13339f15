package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores which files have changed clone information to filter information from the CloneGraphIndex.
 */
@Index(name = CloneInformationChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CloneInformationChangeIndex extends LongIndex implements IProjectIndex {

	/** Name of the index instance. */
	public static final String INDEX_NAME = "clone-change";

	/** The constructor **/
	public CloneInformationChangeIndex(IStore store) {
		// Keys are uniform paths and values are commit timestamps, stored per branch.
		super(store);
	}

}
