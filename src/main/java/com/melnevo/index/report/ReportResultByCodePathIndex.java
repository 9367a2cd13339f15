package com.melnevo.index.report;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * The index for external analysis imports
 * sorted by code path
 */
@Index(name = ReportResultByCodePathIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ReportResultByCodePathIndex extends SerializationBasedValueIndexBase<ExternalAnalysisImportInfos>
		implements IProjectIndex {

	/** The name of the index as registered in the {@link Index} annotation. */
	public static final String INDEX_NAME = "parsed-report-by-path";
	
	/** Constructor. */
	public ReportResultByCodePathIndex(IStore store) {
		// Keys are uniform code paths rather than report keys, so one entry collects infos from
		// every report that mentions that path.
		super(store);
	}

}
