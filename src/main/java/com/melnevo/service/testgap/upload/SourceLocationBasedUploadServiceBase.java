package com.melnevo.service.testgap.upload;

import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class for services that upload reports that reference content via line/column-based {@link SourceLocation}s.
 * Subclasses only need to provide a way to parse the report content and to map the parsed entries to uniform path
 * based line coverage.
 */
public abstract class SourceLocationBasedUploadServiceBase<T> extends ExternalReportUploadServiceBase {

	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {
		// Collecting into a set merges duplicate entries across all uploaded reports, so each one
		// is mapped only once.
		Set<T> ids = new HashSet<>();

		// Every multipart part named "report" is parsed; a request with no such part yields an
		// empty set.
		for (LazyMultiPartContent part : query.getMultiPartData("report")) {
			ids.addAll(parseReport(part));
		}

		// Unlike the source map upload, this access reads at the commit timestamp, so mapping uses
		// the content as it was at that commit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		return doMappingAndCreateImportInfos(historyAccessOption, ids);
	}

	/** Internally parses a single uploaded report. */
	private Set<T> parseReport(LazyMultiPartContent part) throws InternalServiceException {
		// The stream is closed even when reading fails. Reports are decoded as UTF-8 regardless of
		// their declared encoding.
		try (InputStream stream = part.asStream()) {
			return parseContent(FileSystemUtils.readStreamUTF8(stream), part.getFilename());
		} catch (IOException e) {
			// An unreadable part aborts the whole upload, and reports parsed before it are
			// discarded.
			throw new InternalServiceException("Could not access uploaded report " + part.getFilename(), e);
		}
	}

	protected abstract Set<T> parseContent(String content, String fileName);

	/**
	 * Maps the given source locations, typically via the given {@link HistoryAccessOption} to Melnevo content and
	 * builds import infos.
	 */
	protected abstract ExternalAnalysisImportInfos doMappingAndCreateImportInfos(
			HistoryAccessOption historyAccessOption, Set<T> ids) throws StorageException, ServiceException;

	/**
	 * Factory method for creating line coverage import info for a list of source locations that are all located in the
	 * same uniform path.
	 */
	protected static ExternalAnalysisImportInfoLineCoverage createImportInfo(long timestamp, String uniformPath,
			List<SourceLocation> locations) {
		// Each location region is treated as an inclusive line range. For example, a region from 5
		// to 7 marks lines 5, 6 and 7.
		LineCoverageInfo coverageInfo = new LineCoverageInfo(timestamp, true);
		for (SourceLocation location : locations) {
			for (int i = location.getRegion().getStart(); i <= location.getRegion().getEnd(); i++) {
				// Lines are always recorded as partially covered, since a location does not show
				// whether every statement on the line ran. Overlapping regions mark the same line
				// again with the same value.
				coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
			}

		}
		return new ExternalAnalysisImportInfoLineCoverage(uniformPath, coverageInfo);
	}
}
