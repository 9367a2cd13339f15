package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index stores for each file the timestamp of the last change of its clone
 * information.
 */
@Index(name = CloneInformationPreChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CloneInformationPreChangeIndex extends LongIndex implements IProjectIndex {

	/** Name of the index instance. */
	public static final String INDEX_NAME = "clone-pre-change";

	/** The constructor **/
	public CloneInformationPreChangeIndex(IStore store) {
		// Keys are uniform paths, values are the commit timestamp of the last clone information
		// change; stored per branch.
		super(store);
	}

}
