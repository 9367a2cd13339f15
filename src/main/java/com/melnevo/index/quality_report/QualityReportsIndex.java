package com.melnevo.index.quality_report;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for all quality reports, stored serialized under their IDs.
 * <p>
 * 
 * The purpose of this index is to read/write report objects to database and
 * also retrieve the IDs of all available reports.
 */
@Index(name = QualityReportsIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class QualityReportsIndex extends IndexBase implements IGlobalIndex {

	/** Name of the Quality Reports index. */
	protected static final String INDEX_NAME = "quality-reports-index";

	/** Constructor. */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/**
	 * @return all quality reports with their associated IDs.
	 */
	public PairList<String, QualityReport> getQualityReports() throws StorageException {
		PairList<String, QualityReport> result = new PairList<>();
		for (Pair<String, byte[]> reportIdAndRawValue : StorageUtils.listStringKeysAndValues(store)) {
			result.add(reportIdAndRawValue.getFirst(), StorageUtils.deserialize(reportIdAndRawValue.getSecond()));
		}

		return result;
	}

	/**
	 * @return quality report with the given ID.
	 * @throws StorageException
	 *             If there is a problem retrieving the Quality Report from
	 *             the store.
	 */
	public QualityReport getQualityReport(String reportId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(reportId));
	}

	/**
	 * Puts a Quality Report in the Quality Report Index store using the ID of
	 * the passed report.
	 */
	public void storeReport(QualityReport qualityReport) throws StorageException {
		store.putWithString(qualityReport.getMetaInfo().getId(), StorageUtils.serialize(qualityReport));
	}

	/**
	 * Removes a Quality Report from the Quality Report Index store.
	 */
	public void removeReport(QualityReport report) throws StorageException {
		store.removeWithString(report.getMetaInfo().getId());
	}

	/**
	 * Generates a new ID for a quality report and makes sure that the Quality Report Index store does not
	 * already contain a report with that ID.
	 */
	public String generateIdForNewReport() throws StorageException {
		int newReportId = 1 + StorageUtils.keyCount(store);
		if (store.getWithString(String.valueOf(newReportId)) == null) {
			return String.valueOf(newReportId);
		}
		
		Set<String> allReportIds = new HashSet<>(StorageUtils.listStringKeys(store));
		while (allReportIds.contains(String.valueOf(newReportId))) {
			newReportId += 1;
		}
		
		return String.valueOf(newReportId);
	}
}
