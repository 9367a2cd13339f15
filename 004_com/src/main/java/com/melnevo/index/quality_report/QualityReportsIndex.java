/*
 * Persists quality reports as serialized byte values in a global index store, keyed by the id
 * string of each report's meta info. Storing, fetching and removing all go through that id, and
 * listing deserializes every stored value.
 */
package com.melnevo.index.quality_report;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Persistence implementation of quality reports. Reports are stored by the id of their meta info.
 */
@Index(name = QualityReportsIndex.INDEX_NAME)
public class QualityReportsIndex extends IndexBase implements IGlobalIndex {

	protected static final String INDEX_NAME = "quality-reports-index";

	public QualityReportsIndex(IStore store) {
		super(store);
	}

	public PairList<String, QualityReport> getQualityReports() throws StorageException {
		PairList<String, QualityReport> result = new PairList<>();

		// Each stored value is deserialized as it is read and returned with its key, in the order
		// the listing yields them.
		for (Pair<String, byte[]> reportIdAndRawValue : StorageUtils.listStringKeysAndValues(store)) {
			result.add(reportIdAndRawValue.getFirst(),
					StorageUtils.deserialize(reportIdAndRawValue.getSecond()));
		}

		return result;
	}

	public QualityReport getQualityReport(String reportId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(reportId));
	}

	public void storeReport(QualityReport report) throws StorageException {
		store.putWithString(report.getMetaInfo().id, StorageUtils.serialize(report));
	}

	/**
	 * Only the meta info id is used, so whatever report is stored under that id is removed,
	 * regardless of its contents.
	 */
	public void removeReport(QualityReport report) throws StorageException {
		store.removeWithString(report.getMetaInfo().id);
	}
}
