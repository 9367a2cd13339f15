package com.melnevo.index.audit.analysis.redundantliterals;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Index for the Redundant Literal analysis.
 */
@Index(name = RedundantLiteralIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class RedundantLiteralIndex extends SerializationBasedValueIndexBase<CounterSet<String>> implements IProjectIndex {

    /** Index name of this index. */
    public static final String INDEX_NAME = "redundantliterals";

    /** Constructor. Invoked by the index framework. */
    public RedundantLiteralIndex(IStore store) {
        // Values are string counters per entry, stored compressed and per branch as set in the
        // Index annotation under the name "redundantliterals".
        super(store);
    }

}
