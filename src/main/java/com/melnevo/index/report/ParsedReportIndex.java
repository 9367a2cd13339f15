package com.melnevo.index.report;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * The index for parsed external analysis imports.
 */
@Index(name = ParsedReportIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ParsedReportIndex extends SerializationBasedValueIndexBase<ExternalAnalysisImportInfos> implements
        IProjectIndex {

    /** The name of the index as registered in the {@link Index} annotation. */
    public static final String INDEX_NAME = "parsed-report-content";

    /** Constructor. */
    public ParsedReportIndex(IStore store) {
        // Stored values are serialized and compressed per branch, keyed by report, as set in the
        // annotation above.
        super(store);
    }
}
