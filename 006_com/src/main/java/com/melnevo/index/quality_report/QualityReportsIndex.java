/*
 * Stores quality reports in a global index with backup and encryption options, and repairs
 * duplicate slide ids whenever reports are read. Both read paths, getById and getAllEntries, pass
 * each loaded report through ensureUniqueSlideIdsInReport, which renames later duplicates in place
 * on the loaded objects.
 */
package com.melnevo.index.quality_report;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index to store a collections of quality reports.
 */
@Index(name = QualityReportsIndex.INDEX_NAME, options = {EStorageOption.BACKUP, EStorageOption.ENCRYPTED})
public class QualityReportsIndex extends QualityArtifactIndexBase<QualityReport> implements IGlobalIndex {

	protected static final String INDEX_NAME = "quality-reports-index";
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor for normal indexing. */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	// Walks slides in order and keeps the first slide with each id; a later duplicate gets "id-N",
	// with one counter for the whole report, skipping names already seen. Example: ids a, a, id-1
	// give a, id-1, id-2, because the third slide now collides with the renamed second one.
	private static QualityReport ensureUniqueSlideIdsInReport(QualityReport report) {
		Set<String> ids = new HashSet<>();
		int idCounter = 1;
		for (ReportSlideBase<?, ?> slide : report.getSlides()) {
			if (ids.contains(slide.getId())) {
				String newId;
				do {
					newId = "id-" + idCounter++;
				} while (ids.contains(newId));

				LOGGER.warn("Found duplicate slide ids in report '" + report.getMetaInfo()
						.getName() + "'. Duplicate slide id '" + slide.getId() + "' will be replaced with '" + newId + "'.");
				// Mutates the slide inside the given report, so the returned report is the same
				// instance.
				slide.setId(newId);
			}
			ids.add(slide.getId());
		}
		return report;
	}

	@Override
	public @Nullable QualityReport getById(String id) throws StorageException {
		QualityReport report = super.getById(id);
		if (report == null) {
			return null;
		}
		// A missing report is returned as null without repair.
		return ensureUniqueSlideIdsInReport(report);
	}

	@Override
	public PairList<String, QualityReport> getAllEntries() throws StorageException {
		PairList<String, QualityReport> reports = super.getAllEntries();
		for (Pair<String, QualityReport> report : reports) {
			// Stores back the same instance, now with unique slide ids.
			report.setSecond(ensureUniqueSlideIdsInReport(report.getSecond()));
		}
		return reports;
	}
}
