package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index stores which clones of which clone class are contained in which element.
 */
@Index(name = CloneListIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CloneListIndex extends SerializationBasedValueIndexBase<ArrayList<CloneInfo>>
		implements IProjectIndex {

	/** Name of the index instance. */
	public static final String INDEX_NAME = "clone-list";

	/** The constructor **/
	public CloneListIndex(IStore store) {
		// Values are stored per element as a compressed serialized list, per branch.
		super(store);
	}

}
