package com.melnevo.service.testgap.index;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A retriever for test gap data.
 */
public interface ITgaDataRetriever {
	/**
	 * Returns methods with raw timestamps. Assessment into test gap states happens afterwards.
	 */
	UnassessedTestGapData fetchData() throws StorageException;
}
