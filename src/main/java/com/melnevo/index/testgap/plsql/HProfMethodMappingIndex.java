package com.melnevo.index.testgap.plsql;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index contains the mapping from a partition + platform specific
 * signatures of methods to {@link SourceLocation}s.
 */
@Index(name = HProfMethodMappingIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class HProfMethodMappingIndex extends SerializationBasedValueIndexBase<SourceLocation>
        implements IProjectIndex {

    /** The name of this index. */
    public static final String INDEX_NAME = "hprof-method-mapping";

    /** Constructor. */
    public HProfMethodMappingIndex(IStore store) {
        // Values are stored serialized and compressed, per branch, as set by the annotation.
        super(store);
    }
}
