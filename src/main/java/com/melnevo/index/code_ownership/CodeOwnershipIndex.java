package com.melnevo.index.code_ownership;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Used to record {@link CodeOwnershipData}.
 */
@Index(name = CodeOwnershipIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CodeOwnershipIndex extends SerializationBasedValueIndexBase<CodeOwnershipData>
		implements IProjectIndex {

	/** Unique name used for this index. */
	public static final String INDEX_NAME = "code-ownership";

	/** Constructor. */
	public CodeOwnershipIndex(IStore store) {
		// Storage options come from the Index annotation: entries are kept per branch and stored
		// compressed.
		super(store);
	}

}
