/*
 * Builds a semicolon-separated CSV export of findings from the findings index as a debug service.
 * process picks one of two tables from a boolean parameter: taint findings from the
 * "datataint-findings" partition, or findings from the "FailedMethodTaintGraphGenerationFindings"
 * partition. Both table writers walk their partition per uniform path and write a header followed
 * by one row per finding. For each finding they look up a tracked-finding ID by matching location
 * and message. All text is collected in a StringWriter and returned as a single CSV result.
 */
package com.melnevo.service.dataflow;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Optional;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Exports findings of the taint analysis. */
@ASolmeRioService(id = "taint-analysis-findings-export.csv", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Exports findings of the taint analysis. ")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV table with the requested findings.", description = "")
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(name = "t", required = false, description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = "exportFilteredMethods", required = false, description = "Whether the findings for filtered methods should be exported (if true, normal taint findings will not be exported). Defaults to false.")
})
public class TaintAnalysisFindingsExportService extends SolmeRioServiceBase {

	/** Name of the parameter selecting the export of the filtered methods findings. */
	protected static final String EXPORT_FILTERED_METHODS_PARAMETER_NAME = "exportFilteredMethods";

	/** Char used for separating the CSV columns */
	private static final char CSV_SEPARATOR_CHAR = ';';

	/** Findings partition holding the taint analysis findings. */
	private static final String TAINT_ANALYIS_FINDINGS_PARTITION = "datataint-findings";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both indices are opened with the same history option, so the finding IDs are looked up
		// at the same point in time as the findings.
		HistoryAccessOption historyOption = determineHistoryOption(query);

		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyOption);
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);
		// PrintWriter(Writer) adds no buffer, so rows reach stringWriter directly. The IOException
		// comes from closing StringWriter in try-with-resources.
		try (StringWriter stringWriter = new StringWriter();
			 PrintWriter writer = new PrintWriter(stringWriter)) {
			if (query.getBooleanParameter(EXPORT_FILTERED_METHODS_PARAMETER_NAME)) {
				writeFilteredMethodsFindingsTable(findingsIndex, trackedFindingsIndex, writer);
			} else {
				writeTaintFindingsTable(findingsIndex, trackedFindingsIndex, writer);
			}
			// The result is read inside the try, after every row has been written.
			return new HttpResult(EMimeType.CSV, stringWriter.toString());
		} catch (IOException e) {
			// Any IOException is wrapped as an InternalServiceException.
			throw new InternalServiceException("Exception while appending custom check info to latex output", e);
		}
	}

	/** Write the filtered methods findings to the provided {@link PrintWriter}. */
	private static void writeFilteredMethodsFindingsTable(FindingsIndex findingsIndex,
														 TrackedFindingsIndex trackedFindingsIndex, PrintWriter writer)
			throws StorageException {
		// The header comes first and has five columns, in the same order as the fields in
		// writeFilteredMethodFinding.
		writeFilteredMethodFindingsHeader(writer);
		PairList<String, ArrayList<IndexFinding>> findingsIndexEntries = findingsIndex
				.getFindingsInPartition("FailedMethodTaintGraphGenerationFindings");

		// Iterate over all uniform paths and their findings
		for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndexEntries) {
			// Paths with a null or empty finding list are skipped, so they produce no rows.
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}

			// Write all findings of one file to the stream
			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				// The ID is looked up once per finding, so each row costs one tracked-findings
				// index read.
				String findingId = getFindingId(finding, trackedFindingsIndex);
				writeFilteredMethodFinding(findingsIndexEntry.getFirst(), finding, findingId, writer);
			}
		}
	}

	/** Writes one filtered method finding as a CSV row. */
	private static void writeFilteredMethodFinding(String uniformPath, IndexFinding finding, String findingId,
												  PrintWriter writer) {
		writer.append(uniformPath);
		writer.append(CSV_SEPARATOR_CHAR);
		// Every field except the uniform path goes through escapeCsvField.
		writer.append(escapeCsvField(finding.getLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getTypeId()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getMessage()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(findingId));
		// Rows end with a bare line feed, which matches the header.
		writer.append('\n');
	}

	/** Write the header to the output stream. */
	private static void writeFilteredMethodFindingsHeader(PrintWriter writer) {
		writer.append("uniformPath");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("location");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("type");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("message");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("findingId");
		writer.append('\n');
	}

	/** Write the taint analysis findings to the provided {@link PrintWriter}. */
	private static void writeTaintFindingsTable(FindingsIndex findingsIndex,
											   TrackedFindingsIndex trackedFindingsIndex, PrintWriter writer)
			throws StorageException {
		// The header comes first and has eleven columns, matching the field order of
		// writeTaintAnalysisFinding.
		writeTaintAnalysisFindingsHeader(writer);
		PairList<String, ArrayList<IndexFinding>> findingsIndexEntries = findingsIndex
				.getFindingsInPartition(TAINT_ANALYIS_FINDINGS_PARTITION);

		// Iterate over all uniform paths and their findings
		for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndexEntries) {
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}

			// Write all findings of one file to the stream
			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				// Same per-finding ID lookup as the filtered-methods table.
				String findingId = getFindingId(finding, trackedFindingsIndex);
				writeTaintAnalysisFinding(findingsIndexEntry.getFirst(), finding, findingId, writer);
			}
		}
	}

	/**
	 * Looks up the ID of the tracked finding matching the given finding by location
	 * and message, or "unknown" if there is none.
	 */
	private static String getFindingId(IndexFinding finding, TrackedFindingsIndex trackedFindingsIndex)
			throws StorageException {
		// The tracked findings are read for the file named in the finding's own location.
		ArrayList<TrackedFinding> findingsInFile = trackedFindingsIndex.getValue(finding.getLocation().getUniformPath());

		// A match needs both an equal location string and an equal message. If several tracked
		// findings match, the first one found wins.
		Optional<TrackedFinding> optionalTrackedFinding = findingsInFile.stream()
				.filter(trackedFinding -> trackedFinding.getLocationString().equals(finding.getLocationString()) && trackedFinding.getMessage().equals(finding.getMessage()))
				.findFirst();
		if (optionalTrackedFinding.isPresent()) {
			return optionalTrackedFinding.get().getId();
		} else {
			// "unknown" is written as the ID when no tracked finding matches, so the row is still
			// emitted.
			return "unknown";
		}
	}

	/** Writes one taint analysis finding as a CSV row. */
	private static void writeTaintAnalysisFinding(String uniformPath, IndexFinding finding, String findingId,
											  PrintWriter writer) {
		// The statement path must be non-empty: get(0) throws on an empty list. Its first element
		// is treated as the source.
		StatementPathElement source = finding.getStatementPath().get(0);
		// If several sinks exist, whichever element getAny returns is written, so the sink column
		// does not fix a particular one.
		StatementPathElement sink = CollectionUtils.getAny(TaintAnalysisUtils.getSinks(finding.getStatementPath()));
		// Findings without a "Rule name" property are written with "No Rule".
		String findingRuleName = finding.getProperties().getOrDefault("Rule name", "No Rule").toString();
		writer.append(escapeCsvField(uniformPath));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(source.getLocation().toLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(source.getDescription()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(sink.getLocation().toLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(sink.getDescription()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getCategoryName()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(findingRuleName));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getMessage()));
		writer.append(CSV_SEPARATOR_CHAR);
		// pathNodes counts every element of the statement path, repeats included.
		writer.append(escapeCsvField(String.valueOf(finding.getStatementPath().size())));
		writer.append(CSV_SEPARATOR_CHAR);
		// involvedFiles counts distinct uniform paths along the statement path, for example
		// elements in A, B and A give 2.
		writer.append(escapeCsvField(String.valueOf(
				finding.getStatementPath().stream().map(pathElement -> pathElement.getLocation().getUniformPath())
						.distinct().count())));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(findingId));
		writer.append('\n');
	}

	/** Write the header to the output stream. */
	private static void writeTaintAnalysisFindingsHeader(PrintWriter writer) {
		// These eleven column names must stay in the same order as the appends in
		// writeTaintAnalysisFinding.
		writer.append("uniformPath");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("sourceLocation");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("sourceDescription");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("sinkLocation");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("sinkDescription");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("findingCategory");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("findingRule");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("message");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("pathNodes");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("involvedFiles");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("findingId");
		writer.append('\n');
	}

	/** Removes problematic csv content and makes the text safe to include inside the table. */
	private static String escapeCsvField(String field) {
		// The field must be non-null. Quotes are doubled first, so a"b becomes a""b.
		String newField = field.replaceAll("\"", "\"\"");
		// A field containing the separator, a newline or a quote is wrapped in quotes, so x;y
		// becomes "x;y" and a""b becomes "a""b".
		if (StringUtils.containsOneOf(newField, String.valueOf(CSV_SEPARATOR_CHAR), "\n", "\"")) {
			return "\"" + newField + "\"";
		}
		return newField;
	}
}
