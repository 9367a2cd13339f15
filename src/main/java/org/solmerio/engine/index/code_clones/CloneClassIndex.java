package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** A value index for clone classes. */
@Index(name = CloneClassIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CloneClassIndex extends SerializationBasedValueIndexBase<CloneClassInfo> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "clone-classes";

	/**
	 * Creates a {@link CloneClassIndex} backed by the given {@link IStore}.
	 */
	public CloneClassIndex(IStore store) {
		// Entries are keyed by clone class ID and stored branched and compressed, as the Index
		// annotation declares.
		super(store);
	}

}
