package com.melnevo.index.audit.analysis.copyrightlicense;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that stores copyright and license comments.
 */
@Index(name = CopyrightLicenseIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CopyrightLicenseIndex extends SerializationBasedValueIndexBase<LicenseInfoElement> implements IProjectIndex {

    /** Index name of this index. */
    public static final String INDEX_NAME = "license";

    /** Constructor. Invoked by the index framework. */
    public CopyrightLicenseIndex(IStore store) {
        // The index name and the compressed, branched storage come from the Index annotation;
        // values are LicenseInfoElement objects stored through serialization.
        super(store);
    }

}
